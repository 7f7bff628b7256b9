/*
 * Shows a captured picture or a recorded video and lets the user save it to a public folder or
 * send it to other apps. onCreate reads the file path from an intent extra and sizes the preview.
 * It also works out the MIME type and hides buttons for apps that are not installed. mPath, mMime
 * and mIsShareImage are set there once and then read by every click handler. A targeted send goes
 * to one package through postOnService, other sends go through the system chooser, and leaving
 * with back deletes the source file.
 */
package com.velvavan.hourface;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.velvavan.utils.AssetsUtils;
import com.velvavan.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class ShareActivity extends AppCompatActivity {
    private static final String TAG = "ShareActivity";
    /**
     * MIME type guessed from mPath's file extension and used as the type of every send intent; it
     * is null when the extension is not known.
     */
    private String mMime;
    /**
     * The video extra is read after the image extra, so when both are present the video path wins.
     */
    private String mPath;
    private MediaController mMediaController;
    private ImageView mImageView;
    private VideoView mVideoView;
    /**
     * Chooses the export folder, whether the video-only button is shown, and whether the pause and
     * resume handlers touch the video.
     */
    private boolean mIsShareImage = true;
    /**
     * Playback position in milliseconds, saved in onPause and sought back to in onResume.
     */
    private int mVideoStopPosition;
    /**
     * Slide-up panel of share targets, toggled by the share button; its visibility is the toggle
     * state.
     */
    ViewGroup mShareMenuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if not initialized in HomeActivity -> restart from the launcher activity and finish
        if (HomeActivity.sInitialized == false) {
            Log.e(TAG, "onCreate: was called by changing permissions");
            Intent intent = getBaseContext().getPackageManager().
                    getLaunchIntentForPackage(getBaseContext().getPackageName());
            // CLEAR_TOP drops any activities above an existing launcher instance instead of
            // stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // Returning here matters, since no layout has been set and every findViewById below
            // would return null.
            return;
        }

        setContentView(R.layout.activity_share);

        // share menu is hidden initially
        mShareMenuView = findViewById(R.id.shareMenuView);
        mShareMenuView.setVisibility(View.INVISIBLE);

        // check ImageView
        mImageView = findViewById(R.id.imgView);
        String imagePath = getIntent().getStringExtra("CAPTURE_FILE_PATH");
        if (imagePath != null) {
            mImageView.setVisibility(View.VISIBLE);
            mPath = imagePath;
            mIsShareImage = true;
            // decodeFile returns null for a missing or unreadable file, and the image view then
            // stays empty.
            Bitmap bmp = BitmapFactory.decodeFile(mPath);
            if (bmp != null) {
                mImageView.setImageBitmap(bmp);
            }
        } else {
            mImageView.setVisibility(View.INVISIBLE);
        }

        // check VideoView
        mVideoView = findViewById(R.id.videoView);
        String moviePath = getIntent().getStringExtra("VIDEO_OUTPUT_PATH");
        if (moviePath != null) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int w = size.x;
            // Height left for the preview once the bottom and top bars are taken off. Example:
            // 2000 - 300 - 200 = 1500.
            int h = size.y - getResources().getDimensionPixelSize(R.dimen.share_bottom_view_h) - getResources().getDimensionPixelSize(R.dimen.main_top_view_h);
            // With no aspect extra the preview is fitted as a square.
            float videoAspect = getIntent().getFloatExtra("VIDEO_ASPECT_RATIO", 1.0f);

            // adjust preview video size as the same aspect as output video
            int videoW = w;
            int videoH = h;
            // Fit the video inside w x h keeping its aspect. Example: a 1080x1500 area has the
            // ratio 0.72, below the aspect 1.0, so videoH becomes 1080 and the width stays 1080.
            if (w / (float)h > videoAspect) {
                videoW = (int)(h * videoAspect);
            } else {
                videoH = (int)(w / videoAspect);
            }

            // set margins of video view
            int marginLR = (w - videoW) / 2;
            int marginTB = (h - videoH) / 2;
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mVideoView.getLayoutParams();
            lp.leftMargin = marginLR;
            lp.rightMargin = marginLR;
            lp.topMargin = marginTB;
            lp.bottomMargin = marginTB;
            mVideoView.setLayoutParams(lp);

            mPath = moviePath;
            mIsShareImage = false;
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoPath(mPath);
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                    mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                            // The controller is attached only once the player reports a video
                            // size, and a new one is made on each size callback.
                            mMediaController = new MediaController(ShareActivity.this);
                            mVideoView.setMediaController(mMediaController);
                            mMediaController.setAnchorView(mVideoView);
                        }
                    });
                }
            });
            // VideoView allows start before preparation finishes and begins playback once the
            // player is prepared.
            mVideoView.start();
        } else {
            mVideoView.setVisibility(View.INVISIBLE);
        }

        // find mime type of the file
        String extension
                = MimeTypeMap.getFileExtensionFromUrl(mPath);
        // getFileExtensionFromUrl takes the text after the last dot, so ".../clip.mp4" gives "mp4"
        // and then "video/mp4".
        mMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // check installed app
        if (mIsShareImage) {
            // The video-hosting button is only for videos.
            findViewById(R.id.youtubeBtn).setVisibility(View.GONE);
        }

        // Each service button stays visible only when hasApp finds its package installed and
        // enabled.
        if (!hasApp("com.google.android.gm")) {
            findViewById(R.id.mail_btn).setVisibility(View.GONE);
        }

        if (!hasApp("com.facebook.katana")) {
            findViewById(R.id.facebookBtn).setVisibility(View.GONE);
        }

        if (!hasApp("com.twitter.android")) {
            findViewById(R.id.twitterBtn).setVisibility(View.GONE);
        }

        if (!hasApp("com.instagram.android")) {
            findViewById(R.id.instagramBtn).setVisibility(View.GONE);
        }

        if (!hasApp("com.google.android.youtube")) {
            findViewById(R.id.youtubeBtn).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mIsShareImage) {
            // The position is stored before pausing so that onResume can seek back to it.
            mVideoStopPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mIsShareImage) {
            mVideoView.seekTo(mVideoStopPosition);
            mVideoView.start();
        }
    }

    @Override
    public void onBackPressed() {
        // The captured file is removed when leaving this screen; only a copy made by Save
        // survives. The result is set before super.onBackPressed finishes the screen.
        FileUtils.delete(mPath);
        // The result carries no data, only RESULT_OK.
        Intent it = new Intent();
        setResult(RESULT_OK, it);
        super.onBackPressed();
        finish();
    }

    private void showShareMenu(boolean show) {
        // The slide distance is the bottom bar height plus the menu height, so the menu starts
        // fully below the bar. Example: 150 + 400 = 550, so showing animates the y offset from 550
        // to 0.
        int bottomNavigationHeight = findViewById(R.id.bottomView).getLayoutParams().height;
        int h = bottomNavigationHeight + mShareMenuView.getLayoutParams().height;
        if (show) {
            Animation animation = new TranslateAnimation(0, 0, h, 0);
            animation.setDuration(300);
            mShareMenuView.startAnimation(animation);
            // Showing sets the panel visible at once so the slide is drawn, while hiding waits for
            // the animation to end.
            mShareMenuView.setVisibility(View.VISIBLE);
        } else {
            Animation animation = new TranslateAnimation(0, 0, 0, h);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // If the panel were made invisible before the slide, the hide animation would
                    // not be seen.
                    mShareMenuView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mShareMenuView.startAnimation(animation);

        }
    }

    //region :: @onClickListener
    public void onClickSaveBtn(View view) {
        // The public target path depends on the media type, and a NoSpaceLeft from AssetsUtils
        // stops the save with a message.
        String cachePath;
        try {
            if (mIsShareImage) {
                cachePath = AssetsUtils.getPublicExportPicturePath();
            } else {
                cachePath = AssetsUtils.getPublicExportMoviePath();
            }
        } catch (AssetsUtils.NoSpaceLeft e) {
            Toast.makeText(this,getString(R.string.NoSpaceLeft), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The file is copied rather than moved, so mPath stays available for sharing, and the
            // copy outlives the delete on back.
            FileUtils.copy(mPath, cachePath);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.SaveFailed), Toast.LENGTH_LONG).show();
            return;
        }
        // A media scan makes the new file appear to gallery apps.
        publishScan(cachePath);
        Toast.makeText(this, getString(R.string.Saved), Toast.LENGTH_LONG).show();
    }

    public void onClickMailBtn(View view) {
        postOnService("com.google.android.gm");
    }

    public void onClickShareBtn(View view) {

        Button shareBtn = findViewById(R.id.share_btn);
        // The panel's current visibility decides the direction, and the button's selected state
        // follows it.
        if (mShareMenuView.getVisibility() == View.VISIBLE) {
            showShareMenu(false);
            shareBtn.setSelected(false);
        } else {
            showShareMenu(true);
            shareBtn.setSelected(true);
        }
    }

    public void onClickShareItemBtn(View view) {
        // Tags "0" to "3" are set on the share items and map to fixed packages; any other tag
        // opens the system chooser.
        String viewTag = (String) view.getTag();
        switch (viewTag) {
            case "0":
                postOnService("com.facebook.katana");
                break;
            case "1":
                postOnService("com.twitter.android");
                break;
            case "2":
                postOnService("com.instagram.android");
                break;
            case "3":
                postOnService("com.google.android.youtube");
                break;
            default:
                shareOthers();
                break;
        }
        // The panel is closed after any choice so it is not left open on return.
        if (mShareMenuView.getVisibility() == View.VISIBLE) {
            Button shareBtn = findViewById(R.id.share_btn);
            showShareMenu(false);
            shareBtn.setSelected(false);
        }
    }

    //endregion

    private boolean hasApp(String bundleID) {
        try {
            // An installed but disabled app counts as absent; a missing package throws
            // NameNotFoundException, which gives false.
            ApplicationInfo info = getPackageManager().getApplicationInfo(bundleID, 0 );
            return info.enabled;
        } catch( PackageManager.NameNotFoundException e ){
            Log.d(TAG, "can not find application with bundleId " + bundleID);
            return false;
        }
    }

    void publishScan(String cachePath) {
        MediaScannerConnection.scanFile(this, new String[] { cachePath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "onScanCompleted: " + path);
                    }
                });
    }

    private void postOnService(String bundleID) {
        // FileProvider gives a content URI so the receiving app can read the private file through
        // the read grant. getUriForFile throws IllegalArgumentException when the file lies outside
        // the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(this,
                "com.velvavan.fileprovider", new File(mPath));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.ByVelvaVan));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(mMime);
        // setPackage limits the intent to one app; if it has no matching activity, startActivity
        // throws and the catch shows a message.
        shareIntent.setPackage(bundleID);
        // NEW_TASK opens the target app in its own task.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.startActivity(shareIntent);
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.CanNotShare), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    private void shareOthers() {
        Uri uri = FileProvider.getUriForFile(this,
                "com.velvavan.fileprovider", new File(mPath));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mMime);
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.ByVelvaVan));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser lists every app that accepts this MIME type, with no package restriction and
        // no catch around the start.
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }
}
