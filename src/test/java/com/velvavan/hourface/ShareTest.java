/*
 * Robolectric tests for ShareActivity. Each test opens the share screen with an intent extra that
 * names a picture or video path, taps its buttons through Host.tap, and then checks what the
 * activity saved, started or showed. Before each test, setUp writes a fresh 32×32 image from
 * Photos.jpeg into the app's external pictures folder as mp_export.png. The share buttons that
 * appear depend on which packages the shadow package manager reports as installed, so tests add
 * those packages with install first.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.velvavan.utils.AssetsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Path returned by Photos.write. It is rebuilt before every test because two tests delete the
     * file.
     */
    private String snapshot;

    @Before
    public void setUp() throws Exception {
        HomeActivity.sInitialized = true;
        Host.registerStorage(500);
        // The FileProvider URI checked later ends in pictures/mp_export.png, so this folder and
        // this file name must stay in step with that assertion.
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        snapshot = Photos.write(pictures + "/mp_export.png", Photos.jpeg(32, 32));
    }

    /**
     * Registers an enabled package with the shadow PackageManager. A package that was never
     * installed keeps its button GONE, as the second test checks.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The extra key picks the kind of media, either CAPTURE_FILE_PATH or VIDEO_OUTPUT_PATH.
     * setup() runs the activity through create, start and resume, so its views are laid out before
     * any assertion.
     */
    private ShareActivity open(String extra, String path) {
        return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra(extra, path)).setup().get();
    }

    @Test
    public void aSnapshotIsSavedToPicturesAndSharedThroughTheFileProvider() throws Exception {
        install("com.facebook.katana");
        ShareActivity share = open("CAPTURE_FILE_PATH", snapshot);
        assertEquals(View.VISIBLE, share.findViewById(R.id.imgView).getVisibility());

        Host.tap(share, share.getString(R.string.Save));
        // The shadow media scanner records each path it is asked to scan. The first recorded path
        // is taken as the saved copy.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved, saved.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        // Equal lengths show that the whole file was copied, not just its start.
        assertEquals(new File(snapshot).length(), new File(saved).length());
        assertEquals(share.getString(R.string.Saved), ShadowToast.getTextOfLatestToast());

        Host.tap(share, share.getString(R.string.Share));
        assertEquals(View.VISIBLE, share.findViewById(R.id.shareMenuView).getVisibility());
        Host.tap(share, share.getString(R.string.Facebook));
        Intent post = shadowOf(share).getNextStartedActivity();
        assertEquals("com.facebook.katana", post.getPackage());
        assertEquals("image/png", post.getType());
        Uri stream = post.getParcelableExtra(Intent.EXTRA_STREAM);
        // The name at the end matches the file setUp wrote under the pictures folder.
        assertEquals("content://com.velvavan.fileprovider/pictures/mp_export.png", stream.toString());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((post.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Share is tapped again before Others, just as it was before the first target.
        Host.tap(share, share.getString(R.string.Share));
        Host.tap(share, share.getString(R.string.Others));
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT, and that intent must point at
        // the same URI.
        Intent others = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, others.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void onlyInstalledAppsGetAButtonAndYouTubeOnlyForVideos() {
        // Two packages are installed and the image screen shows only one of their buttons. The
        // video-only button stays hidden even though its package is installed.
        install("com.twitter.android");
        install("com.google.android.youtube");
        ShareActivity image = open("CAPTURE_FILE_PATH", snapshot);
        assertEquals(View.VISIBLE, image.findViewById(R.id.twitterBtn).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.youtubeBtn).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.facebookBtn).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.instagramBtn).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.mail_btn).getVisibility());

        // The movie file is never written, so this part checks only which views and buttons the
        // video extra turns on. The image view goes INVISIBLE, not GONE.
        String movie = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/mp_export.mp4";
        ShareActivity video = open("VIDEO_OUTPUT_PATH", movie);
        assertEquals(View.VISIBLE, video.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.imgView).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.youtubeBtn).getVisibility());
    }

    @Test
    public void aSaveWhoseCopyFailsIsNotReportedAsSaved() {
        ShareActivity share = open("CAPTURE_FILE_PATH", snapshot);
        // The snapshot is deleted after the screen opens, so Save has nothing to copy. The test
        // expects the failure toast and no path handed to the media scanner.
        assertTrue(new File(snapshot).delete());

        Host.tap(share, share.getString(R.string.Save));
        assertEquals(share.getString(R.string.SaveFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void aTemporaryPublicPathKeepsTheFileName() {
        String documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
        // A leading slash does not double up: both "clip.wav" and "/clip.wav" give the Documents
        // folder followed by "/clip.wav".
        assertEquals(documents + "/clip.wav", AssetsUtils.getPublicTmpPath("clip.wav"));
        assertEquals(documents + "/clip.wav", AssetsUtils.getPublicTmpPath("/clip.wav"));
    }

    @Test
    public void backDeletesTheTemporaryFile() {
        ShareActivity share = open("CAPTURE_FILE_PATH", snapshot);
        // Back must finish with RESULT_OK and remove the snapshot that the screen was opened with.
        share.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertFalse(new File(snapshot).exists());
    }
}
