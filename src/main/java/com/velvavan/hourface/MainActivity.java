/*
 * Shows an avatar face drawn by the native MpFaceJNI layer in an MPSurfaceView and lets the user
 * dress it with hair, glasses and beard items, age it with a seek bar, take a snapshot or record a
 * short video, and save the result. onCreate builds the three item adapters and the views, then
 * either loads an existing model picked by index from DataManager or starts a new one and opens
 * EditActivity once the GL context is ready. mNewModel collects the pending item choices while
 * mCurModel, null for a new avatar, keeps the stored state to compare against and update. Native
 * work is queued onto the surface after background threads poll every 30 ms until the context and
 * face are ready. Leaving through back or home asks to save when anything changed, and the save
 * runs on a worker thread.
 */
package com.velvavan.hourface;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velvavan.customView.MPAlertDialog;
import com.velvavan.customView.MPProgressDialog;
import com.velvavan.glView.MPRender;
import com.velvavan.glView.MPSurfaceView;
import com.velvavan.hourface.Adapter.MPItemAdapter;
import com.velvavan.hourface.CustomView.HorizontalSpaceItemDecoration;
import com.velvavan.hourface.Model.AvatarModel;
import com.velvavan.hourface.Model.DataManager;
import com.velvavan.hourface.Model.MPItem;
import com.velvavan.hourface.Util.AdUtils;
import com.velvavan.hourface.Util.MPAdListener;
import com.velvavan.hourface.Util.MPUtils;
import com.velvavan.mpLib.MpFaceJNI;
import com.velvavan.mpLib.MpVideoRecorder2;
import com.velvavan.utils.AssetsUtils;
import com.velvavan.utils.FileUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements MPItemAdapter.OnClickMPItemListener {
    private static final String TAG = "MainActivity";
    /**
     * Request codes for the storage permission; after a grant only the video code retries its
     * action on its own.
     */
    private static final short REQUEST_WRITE_STORAGE_PHOTO = 112;
    private static final short REQUEST_WRITE_STORAGE_VIDEO = 113;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int EDIT_FACE_REQUEST_CODE = 222;
    private static final int SHARE_REQUEST_CODE = 333;

    /**
     * Limits in seconds of recorder presentation time: the record button cannot stop a clip before
     * MIN_RECORD_TIME, and the timer stops it itself at MAX_RECORD_TIME.
     */
    private static final int MIN_RECORD_TIME = 3;
    private static final int MAX_RECORD_TIME = 15;

    /**
     * Alpha used for buttons while they are disabled; 1.0 restores them.
     */
    private static final float DISABLED_STATE_ALPHA = 0.3f;

    /**
     * Base folder under the app's files dir that holds the item lists and the aging expression
     * data.
     */
    private String mAppDataPath;
    /**
     * Folder passed to EditActivity and to loadAgingMask: the model's own folder for an existing
     * avatar, or DataManager's temp folder for a new one.
     */
    private String mFaceFolder;

    private ViewGroup mBottomView;
    private ViewGroup mSubMenuView, mRecordTimerView;
    private RecyclerView mItemsRecyclerView;

    private MPProgressDialog mProgressDialog;
    private Button mPlussBtn;
    private Button mSnapShotBtn, mRecordBtn;
    private Button mWigBtn, mGlassesBtn, mBeardBtn;
    private TextView mRecordTimerTxtView;
    private MPSurfaceView mSurfaceView;

    private MpVideoRecorder2 mVideoRecorder;
    private Timer mRecordTimer;
    private int mRecordTimeSeconds;

    /**
     * Stored model, or null when a new avatar is being created; null chooses the save-or-update
     * title and the branch taken in saveModel.
     */
    private AvatarModel mCurModel;
    /**
     * Working model whose item list is rebuilt after every item click; saveModel writes it out or
     * copies its items into mCurModel.
     */
    private AvatarModel mNewModel;
    /**
     * Set when a recording completes and cleared when ShareActivity returns, so record taps in
     * between are ignored and the share screen opens only once.
     */
    private boolean mTempVideoGuardFlag;

    /**
     * RGBA background colours, white for the default model and black otherwise.
     */
    private float colorWhite[] = {1.0f, 1.0f, 1.0f, 1.0f};
    private float colorBlack[] = {0.0f, 0.0f, 0.0f, 1.0f};

    private SeekBar mAgingSeekBar;
    MPItemAdapter mHairAdapter;
    MPItemAdapter mGlassesAdapter;
    MPItemAdapter mBeardAdapter;

    /**
     * Set once EditActivity returns RESULT_OK; it alone makes isModelChanged true and makes
     * saveModel rewrite the face data.
     */
    private boolean mIsFaceEdited = false;

//----------------------------------------------------------------------------
//------- View Life Cycle ----------------------------------------------------
//----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the app was not initialized through HomeActivity, the launch activity is restarted
        // and this method returns before setContentView, so views and fields stay null; onPause
        // and onResume check mSurfaceView for that reason.
        super.onCreate(savedInstanceState);

        if (!HomeActivity.sInitialized) {
            //  Perhaps, onCreate was called by changing permissions
            Log.e(TAG, "onCreate: was called by changing permissions");
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return;
        }

        // loadData has to run before loadView, because loadView puts the hair adapter into the
        // list, and both have to run before loadMpItem, which uses the adapters and the surface.
        setContentView(R.layout.activity_main);
        // The item_order.txt lists and the aging data are read from here.
        mAppDataPath = getFilesDir().toString() + "/res";

        // The parent folder for new models, which saveModel creates timestamped folders under.
        if (!FileUtils.isExisted(getFilesDir() + "/mpdata")) {
            FileUtils.mkDir(getFilesDir() + "/mpdata");
        }

        loadData();
        loadView();

        // The dialog is shown now and dismissed by the polling thread from loadView; its UI-thread
        // runnable is posted while onCreate is still running, so it only runs after this
        // assignment.
        mProgressDialog = new MPProgressDialog(this);
        mProgressDialog.show();

        MpFaceJNI.setEnabledClearAlpha(false);

        Intent intent = getIntent();
        // A missing extra gives -1; whenever getModel returns null the activity treats this as a
        // new avatar.
        int modelIndex = intent.getIntExtra("AVATAR_MODEL_INDEX",  -1);
        mCurModel = DataManager.getInstance().getModel(modelIndex);
        if (mCurModel != null) {
            mFaceFolder = mCurModel.getFaceFolderPath();
            // A separate model for the same folder, given the stored items, so item clicks change
            // mNewModel while mCurModel stays as it was until saveModel.
            mNewModel = new AvatarModel(mFaceFolder);
            mNewModel.cloneMpItems(mCurModel.getMPItems());
            loadMpItem(mNewModel);
            loadAgingMask(mFaceFolder);
            // The default model cannot have its face edited, so its edit button is disabled and
            // dimmed.
            if (mNewModel.isDefaultModel()) {
                Button editBtn = findViewById(R.id.editBtn);
                editBtn.setEnabled(false);
                editBtn.setAlpha(DISABLED_STATE_ALPHA);
            }
        } else {
            // A new avatar gets a folder named from the current time as six underscore-joined
            // fields from year to second, while editing happens in the temp folder and saveModel
            // moves it there later.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            Date date = new Date();
            String faceFolder = getFilesDir() + "/mpdata/" + sdf.format(date);
            mNewModel = new AvatarModel(faceFolder);
            mFaceFolder = DataManager.getInstance().getFaceTmpFolder(this);
        }

        // The background colour is picked by model kind after drawing of the background image is
        // switched off.
        MpFaceJNI.setEnabledDrawBackground(false);
        if (mNewModel.isDefaultModel()) {
            MpFaceJNI.setBackgroundColor(colorWhite);
        } else {
            MpFaceJNI.setBackgroundColor(colorBlack);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the native face state before the activity goes away.
        MpFaceJNI.release();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // backToTop false makes navigateBack fall through to the framework's back handling.
        int titleId = mCurModel == null ? R.string.SaveAvatar : R.string.UpdateAvatar;
        showSaveMessage(getString(titleId), false);
    }

    @Override
    protected void onPause() {
        // A recording in progress is cancelled when the activity leaves the foreground, and the
        // snapshot and record buttons are reset here as well as in the recorder's onCanceled
        // callback.
        if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
            mVideoRecorder.cancel();
            stopRecordTimer();
            mSnapShotBtn.setEnabled(true);
            mSnapShotBtn.setAlpha(1.0f);
            mRecordBtn.setSelected(false);
        }
        // The surface is paused and resumed with the activity; the null check covers the early
        // return in onCreate.
        if (mSurfaceView != null) {
            mSurfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSurfaceView != null) {
            mSurfaceView.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Whatever the result, the surface is made visible again, since a new avatar keeps it
            // hidden until the editor returns.
            case EDIT_FACE_REQUEST_CODE: {
                mSurfaceView.setAlpha(1.0f);
                // After an edit the face is reloaded: the seek bar goes back to the middle (50 of
                // 100, aging 0.5 if the maximum is 100) and the items and aging mask are applied
                // again to the new face.
                if (resultCode == Activity.RESULT_OK) {
                    mIsFaceEdited = true;
                    mAgingSeekBar.setProgress(50);
                    loadMpItem(mNewModel);
                    loadAgingMask(mFaceFolder);
                }
                break;
            }

            // Recording is allowed again once the share screen returns.
            case SHARE_REQUEST_CODE: {
                mTempVideoGuardFlag = false;
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PHOTO:
            case REQUEST_WRITE_STORAGE_VIDEO:
                // An empty result array, as when the request is interrupted, is treated like a
                // denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission was denied.
                    Toast.makeText(this, getText(R.string.PermissionDenied), Toast.LENGTH_LONG).show();
                } else if (requestCode == REQUEST_WRITE_STORAGE_VIDEO) {
                    // Only video retries by itself after a grant; a snapshot needs another tap.
                    onClickRecordVideo(null);
                }
                break;
        }
    }

//----------------------------------------------------------------------------
//------- Load views and resource --------------------------------------------
//----------------------------------------------------------------------------
    private void loadData() {
        // Builds the three item lists from the line order of each type's item_order.txt, where
        // each line names an item folder.
        mItemsRecyclerView = findViewById(R.id.itemsRecyclerView);
        // Cells are square and sized from the list's layout height minus 16 px, so a fixed height
        // in the layout is assumed; for example 96 px gives 80 x 80 cells.
        int cellHeight = mItemsRecyclerView.getLayoutParams().height - 16; // minus vertical margins
        // For a line "h1" the thumbnail is res/items/hair/h1/icon.png and the item path
        // items/hair/h1; an empty file gives an empty list.
        ArrayList<String> strHairs = FileUtils.parseLines(mAppDataPath + "/items/hair/item_order.txt");
        MPItem[] mpItems = new MPItem[strHairs.size()];
        for (int i = 0; i < strHairs.size(); i++) {
            mpItems[i] = new MPItem();
            mpItems[i].mThumbPath = "res/items/hair/" + strHairs.get(i) + "/icon.png";
            mpItems[i].mItemPath = "items/hair/" + strHairs.get(i);
            mpItems[i].mItemType = MPItem.MPItemType.HAIR;
        }
        mHairAdapter = new MPItemAdapter(this, true);
        mHairAdapter.setOnMpItemClickListener(this);
        mHairAdapter.setData(mpItems);
        mHairAdapter.setSize(cellHeight, cellHeight);
//---------------------------------------------------------------------------
        ArrayList<String> strGlasses = FileUtils.parseLines(mAppDataPath + "/items/glasses/item_order.txt");
        mpItems = new MPItem[strGlasses.size()];
        for (int i = 0; i < strGlasses.size(); i++) {
            mpItems[i] = new MPItem();
            mpItems[i].mThumbPath = "res/items/glasses/" + strGlasses.get(i) + "/icon.png";
            mpItems[i].mItemPath = "items/glasses/" + strGlasses.get(i);
            mpItems[i].mItemType = MPItem.MPItemType.GLASSES;
        }
        mGlassesAdapter = new MPItemAdapter(this, true);
        mGlassesAdapter.setOnMpItemClickListener(this);
        mGlassesAdapter.setData(mpItems);
        mGlassesAdapter.setSize(cellHeight, cellHeight);
//---------------------------------------------------------------------------
        ArrayList<String> strBeards = FileUtils.parseLines(mAppDataPath + "/items/beard/item_order.txt");
        mpItems = new MPItem[strBeards.size()];
        for (int i = 0; i < strBeards.size(); i++) {
            mpItems[i] = new MPItem();
            mpItems[i].mThumbPath = "res/items/beard/" + strBeards.get(i) + "/icon.png";
            mpItems[i].mItemPath = "items/beard/" + strBeards.get(i);
            mpItems[i].mItemType = MPItem.MPItemType.BEARD;
        }
        mBeardAdapter = new MPItemAdapter(this, true);
        mBeardAdapter.setOnMpItemClickListener(this);
        mBeardAdapter.setData(mpItems);
        mBeardAdapter.setSize(cellHeight, cellHeight);
    }

    private void loadView() {
        AdView adView = findViewById(R.id.adsBar);
        // The ad bar is loaded only when the network is ready at creation time and is otherwise
        // removed from the layout.
        if (MPUtils.isNetworkReady(this)) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = AdUtils.createAdRequest();
            adView.loadAd(adRequest);

            adView.setAdListener(new MPAdListener());
        } else {
            adView.setVisibility(View.GONE);
        }

        mSurfaceView = findViewById(R.id.mpSurfaceView);
        mSurfaceView.initEgl(2);
        // Each frame is drawn by the native renderer at the surface's current size.
        mSurfaceView.setRenderDelegate(new MPRender.MPRenderDelegate() {
            @Override
            public void onDraw(int width, int height) {
                MpFaceJNI.mpRender(width, height);
            }
        });
        // Touches go to the native layer for it to handle; a new touch also closes the item
        // sub-menu.
        mSurfaceView.setOnTouchListener(new MPSurfaceView.OnMpTouchListener() {
            @Override
            public void touchBegin(float x, float y) {
                MpFaceJNI.touchBegin(x, y);
                hideSubMenu();
            }

            @Override
            public void touchMove(float x, float y) {
                MpFaceJNI.touchMove(x, y);
            }

            @Override
            public void touchEnd(float x, float y) {
                MpFaceJNI.touchEnd(x, y);
            }
        });
        // Hidden until the GL context exists; a new avatar stays hidden until the editor returns.
        mSurfaceView.setAlpha(0.0f);

        // Polls every 30 ms until the GL context is ready, then on the UI thread closes the
        // progress dialog and either opens the editor for a new avatar or shows the existing one.
        // An interrupted sleep is only logged and the loop goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mSurfaceView.isContextReady()) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        if (mCurModel == null) {
                            Intent intent = new Intent(MainActivity.this, EditActivity.class);
                            intent.putExtra("FACE_FOLDER", mFaceFolder);
                            startActivityForResult(intent, EDIT_FACE_REQUEST_CODE);
                        } else {
                            mSurfaceView.setAlpha(1.0f);
                        }
                    }
                });
            }
        }).start();

        // One recorder per activity, drawing from the surface's renderer; onClickRecordVideo
        // starts and finishes it.
        mVideoRecorder = new MpVideoRecorder2(mSurfaceView.getRenderer());

        mPlussBtn = findViewById(R.id.pluss_btn);
        mSnapShotBtn = findViewById(R.id.snapshot_btn);
        mRecordBtn = findViewById(R.id.record_btn);
        mBottomView = findViewById(R.id.bottomView);
        mSubMenuView = findViewById(R.id.subMenuView);
        mSubMenuView.setVisibility(View.INVISIBLE);
        // The sub-menu consumes every touch, so taps on its empty parts do not pass through to
        // views below it.
        mSubMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // intercept event
            }
        });
        mWigBtn = findViewById(R.id.wig_btn);
        mGlassesBtn = findViewById(R.id.glasses_btn);
        mBeardBtn = findViewById(R.id.beard_btn);

        // The hair list is shown first, and the wig button is selected to match.
        mItemsRecyclerView = findViewById(R.id.itemsRecyclerView);
        mItemsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mItemsRecyclerView.setLayoutManager(layoutManager);
        mItemsRecyclerView.setAdapter(mHairAdapter);
        mWigBtn.setSelected(true);

        mItemsRecyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(16, 8));

        mRecordTimerView = findViewById(R.id.recordTimerView);
        mRecordTimerView.setVisibility(View.GONE);
        mRecordTimerTxtView = findViewById(R.id.recordTimerTxtView);

        mAgingSeekBar = findViewById(R.id.agingSeekBar);
        mAgingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is divided by 100, so with the default maximum of 100 the aging value
                // runs from 0.0 to 1.0, e.g. 25 gives 0.25.
                float delta = progress / 100.0f;
                MpFaceJNI.updateAging(delta);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

//----------------------------------------------------------------------------
//------- Involved onClick event ---------------------------------------------
//----------------------------------------------------------------------------
    public void onClickHomeBtn(View v) {
        // Home asks the same save question as back, but afterwards returns to HomeActivity.
        int titleId = mCurModel == null ? R.string.SaveAvatar : R.string.UpdateAvatar;
        showSaveMessage(getString(titleId), true);
    }

    public void onClickEditBtn(View v) {
        // Reopens the editor on the current face folder; the result comes back through
        // EDIT_FACE_REQUEST_CODE.
        Intent intent = new Intent(MainActivity.this, EditActivity.class);
        intent.putExtra("FACE_FOLDER", mFaceFolder);
        startActivityForResult(intent, EDIT_FACE_REQUEST_CODE);
    }

    public void onClickPlussBtn(View v) {
        // Toggles the sub-menu and keeps the plus button's selected state in step with it.
        if (mSubMenuView.getVisibility() == View.VISIBLE) {
            showSubMenu(false);
            mPlussBtn.setSelected(false);
        } else {
            showSubMenu(true);
            mPlussBtn.setSelected(true);
        }
    }

    public void onClickTakeSnapshot(View v) {
        // Without the permission this requests it and returns; the user has to tap again after
        // granting.
        if (!checkStoragePermission(REQUEST_WRITE_STORAGE_PHOTO)) {
            return;
        }

        mProgressDialog.show();
        hideSubMenu();

        final String captureFilePath;
        // When AssetsUtils reports no space, the toast is shown and the dialog closed before
        // anything is captured.
        try {
            captureFilePath = AssetsUtils.getExportPicturePath(getApplicationContext());
        } catch (AssetsUtils.NoSpaceLeft noSpaceLeft) {
            Toast.makeText(getApplicationContext(), "No space left", Toast.LENGTH_LONG).show();
            mProgressDialog.dismiss();
            return;
        }

        // The capture callback moves to the UI thread before it touches views; on success the
        // picture path goes to ShareActivity, which is not started for a result and so leaves the
        // video guard alone.
        mSurfaceView.startCapture(captureFilePath, new MPRender.OnMPCaptureListener() {
            @Override
            public void onCompleted(boolean isSucceeded) {
                if (isSucceeded) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getBaseContext(), ShareActivity.class);
                            intent.putExtra("CAPTURE_FILE_PATH", captureFilePath);
                            startActivity(intent);

                            mProgressDialog.dismiss();
                        }
                    });
                } else {
                    Log.d(TAG, "mpCaptureAvatarJNI failed");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Snapshot failed", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Toggles recording: a call while idle starts a clip, and a call while recording finishes it;
     * the timer also calls this with null at the time limit. Taps are ignored while the progress
     * dialog shows (for example while a clip is being finished) and while mTempVideoGuardFlag is
     * set.
     */
    public void onClickRecordVideo(View v) {
        if (!checkStoragePermission(REQUEST_WRITE_STORAGE_VIDEO)) {
            return;
        }

        Log.d(TAG, "check space in MB: internal = " + AssetsUtils.getAvailableSizeInMB());
        // Starting a recording needs at least 30 MB free; stopping one is always allowed.
        if (!mVideoRecorder.isRecording() && AssetsUtils.getAvailableSizeInMB() < 30) {
            MPAlertDialog.showOkMessage(this, "", this.getString(R.string.NoSpaceLeft), null);
            return;
        }

        if (mProgressDialog.isShowing()) {
            return;
        }

        if (mTempVideoGuardFlag) {
            return;
        }
        if (!mVideoRecorder.isRecording()) {
            final String output;
            try {
                output = AssetsUtils.getExportMoviePath(getApplicationContext());
            } catch (AssetsUtils.NoSpaceLeft noSpaceLeft) {
                // The path comes first, so the screen stays as it was when there is no space.
                Toast.makeText(this, "no space left", Toast.LENGTH_LONG).show();
                return;
            }

            // Both buttons are dimmed; the timer enables the record button again after
            // MIN_RECORD_TIME, so a clip cannot be stopped sooner, and the snapshot button comes
            // back only through the recorder callbacks or onPause.
            mSnapShotBtn.setEnabled(false);
            mSnapShotBtn.setAlpha(DISABLED_STATE_ALPHA);
            mRecordBtn.setEnabled(false);
            mRecordBtn.setAlpha(DISABLED_STATE_ALPHA);

            hideSubMenu();
            startRecordTimer();
            mRecordTimerView.setVisibility(View.VISIBLE);
            // The countdown starts at the maximum length and the timer lowers it.
            mRecordTimerTxtView.setText(Integer.toString(MAX_RECORD_TIME));

            // Sizes are rounded down to multiples of 16: a 1080 x 1794 surface records at 1072 x
            // 1792, and that ratio is passed on to ShareActivity.
            final int videoW = mSurfaceView.getWidth() / 16 * 16;
            final int videoH = mSurfaceView.getHeight() / 16 * 16;

            mVideoRecorder.start(output, videoW, videoH);
            // The listener is set after start(). Both callbacks come from the recorder's worker
            // thread, so they touch the views on the UI thread.
            mVideoRecorder.setOnVideoRecordingListener(new MpVideoRecorder2.OnVideoRecordingListener() {
                @Override
                public void onCompleted(final String videoPath) {
                    // The flag is set on the callback's thread before the UI hop, so a tap that
                    // comes in between is ignored.
                    mTempVideoGuardFlag = true; // prevent to open sharing dialogue twice

                    runOnUiThread(new Runnable() {
                        public void run() {
                            mSnapShotBtn.setEnabled(true);
                            mSnapShotBtn.setAlpha(1.0f);
                            mRecordBtn.setSelected(false);

                            mProgressDialog.dismiss();

                            Intent intent = new Intent(MainActivity.this, ShareActivity.class);
                            intent.putExtra("VIDEO_OUTPUT_PATH", videoPath);
                            intent.putExtra("VIDEO_ASPECT_RATIO", (float) videoW / (float) videoH);

                            startActivityForResult(intent, SHARE_REQUEST_CODE);
                        }
                    });
                }

                @Override
                public void onCanceled() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mSnapShotBtn.setEnabled(true);
                            mSnapShotBtn.setAlpha(1.0f);
                            mRecordBtn.setSelected(false);

                            mProgressDialog.dismiss();
                        }
                    });
                }
            });

        } else { // video recording was started
            // Stopping: the timer is cancelled first, then the dialog shows and blocks further
            // taps until onCompleted dismisses it and opens the share screen.
            stopRecordTimer();
            mProgressDialog.show();
            mVideoRecorder.finish();
        }
    }

    public void onClickSubMenuBtn(View v) {
        // Swaps the item list to the type whose button was tapped, with only that button left
        // selected; an unknown id ends with no type button selected and the list unchanged.
        Button btn = (Button)v;
        if (btn == null) {
            return;
        }

        mWigBtn.setSelected(false);
        mGlassesBtn.setSelected(false);
        mBeardBtn.setSelected(false);
        btn.setSelected(true);

        switch (btn.getId()) {
            case R.id.wig_btn:
                mItemsRecyclerView.setAdapter(mHairAdapter);
                mItemsRecyclerView.getAdapter().notifyDataSetChanged();
                break;

            case R.id.glasses_btn:
                mItemsRecyclerView.setAdapter(mGlassesAdapter);
                mItemsRecyclerView.getAdapter().notifyDataSetChanged();
                break;

            case R.id.beard_btn:
                mItemsRecyclerView.setAdapter(mBeardAdapter);
                mItemsRecyclerView.getAdapter().notifyDataSetChanged();
                break;

            default:
                btn.setSelected(false);
                break;
        }
    }

//----------------------------------------------------------------------------
//------- Implement MPItemAdapter.OnClickMPItemListener ----------------------
//----------------------------------------------------------------------------
    @Override
    public void onMpItemClick(View view, final MPItem item, final int position) {
        // Refreshes the visible list so it shows the new selection, then queues the native change
        // on the surface.
        mItemsRecyclerView.getAdapter().notifyDataSetChanged();

        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                switch (item.mItemType) {
                    case HAIR:
                        // A non-negative position puts that item on, and a negative one takes off
                        // the whole item type.
                        if (position >= 0) {
                            MpFaceJNI.putHair(item.mItemPath);
                        } else {
                            MpFaceJNI.putOffHair();
                        }
                        break;

                    case BEARD:
                        if (position >= 0) {
                            MpFaceJNI.putBeard(item.mItemPath);
                        } else {
                            MpFaceJNI.putOffBeard();
                        }
                        break;

                    case GLASSES:
                        if (position >= 0) {
                            MpFaceJNI.putGlasses(item.mItemPath);
                        } else {
                            MpFaceJNI.putOffGlasses();
                        }
                        break;
                }

                // After the native change, mNewModel's item list is rebuilt from the adapters'
                // current selections.
                updateNewModelItems();
            }
        });
    }

//----------------------------------------------------------------------------
//------- Private functions --------------------------------------------------
//----------------------------------------------------------------------------
    private void showSubMenu(boolean show) {
        // The slide distance is the sub-menu height plus the bottom bar height, e.g. 120 + 80 px
        // gives a 200 px slide from below.
        int height = mSubMenuView.getLayoutParams().height + mBottomView.getLayoutParams().height;
        if (show) {
            Animation anim = new TranslateAnimation(0.0f, 0.0f, height, 0.0f);
            anim.setDuration(300);
            mSubMenuView.startAnimation(anim);
            // When showing, the menu turns visible at once while it slides up.
            mSubMenuView.setVisibility(View.VISIBLE);
        } else {
            Animation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, height);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    // When hiding, the menu stays VISIBLE until the slide ends, so visibility
                    // checks made during the animation still see it as shown.
                    mSubMenuView.setVisibility(View.INVISIBLE);
                }
            });
            mSubMenuView.startAnimation(anim);
        }
    }

    private void hideSubMenu() {
        // Does nothing unless the menu is visible; it also clears the plus button's selection.
        if (mSubMenuView.getVisibility() == View.VISIBLE) {
            showSubMenu(false);
            mPlussBtn.setSelected(false);
        }
    }

    /**
     * Asks for a context update, waits on a background thread until both the native face and the
     * GL context are ready, then queues on the surface the selection of face 0, the aging
     * expression data and the mask from faceFolder.
     */
    private void loadAgingMask(final String faceFolder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSurfaceView.needUpdateContext();
                while (!MpFaceJNI.isFaceReady() || !mSurfaceView.isContextReady()) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        MpFaceJNI.setCurFace(0);
                        MpFaceJNI.setExprData(mAppDataPath + "/aging/faceanim_HourFace.txt");
                        MpFaceJNI.loadAgingMask(faceFolder);
                    }
                });
            }
        }).start();
    }

    /**
     * Applies the model's items in two parts: the native put calls are queued once the face and
     * context are ready, while the adapter selections are set at once on the calling thread.
     */
    private void loadMpItem(final AvatarModel model) {
        Log.d(TAG, "loadMpItem: " + model.numMPItems());

        new Thread(new Runnable() {
            @Override
            public void run() {
                mSurfaceView.needUpdateContext();
                while (!MpFaceJNI.isFaceReady() || !mSurfaceView.isContextReady()) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Items are put in list order; if two items share a type the later one is
                        // applied last.
                        for (MPItem item : model.getMPItems()) {
                            switch (item.mItemType) {
                                case HAIR:
                                    MpFaceJNI.putHair(item.mItemPath);
                                    break;

                                case BEARD:
                                    MpFaceJNI.putBeard(item.mItemPath);
                                    break;

                                case GLASSES:
                                    MpFaceJNI.putGlasses(item.mItemPath);
                                    break;
                            }
                        }
                    }
                });
            }
        }).start();

        // Marks each stored item as selected in its type's adapter so the lists and
        // updateNewModelItems match what is drawn.
        for (MPItem item : model.getMPItems()) {
            switch (item.mItemType) {
                case HAIR:
                    mHairAdapter.setSelectedItem(item);
                    break;

                case BEARD:
                    mBeardAdapter.setSelectedItem(item);
                    break;

                case GLASSES:
                    mGlassesAdapter.setSelectedItem(item);
                    break;
            }
        }
        // Only the list being shown is refreshed here; the others are refreshed when
        // onClickSubMenuBtn switches to them.
        RecyclerView.Adapter adapter = mItemsRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the worker thread started from showSaveMessage. A new avatar gets its folder, native
     * face data and thumbnail, then receives the temp folder's contents, is added to DataManager
     * and saved; an existing one takes mNewModel's items and, only when the face was edited, gets
     * new face data and the temp folder. A failed move is only logged and the data is still saved.
     */
    private void saveModel() {
        if (mCurModel == null) {
            FileUtils.mkDir(mNewModel.getFaceFolderPath());

            MpFaceJNI.storeFaceBin(mNewModel.getFacePath());
            MpFaceJNI.storeFaceThumb(mNewModel.getIconPath());

            try {
                FileUtils.moveDir(DataManager.getInstance().getFaceTmpFolder(this), mNewModel.getFaceFolderPath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            DataManager.getInstance().addModel(mNewModel);
            DataManager.getInstance().saveData(this);
        } else {
            mCurModel.updateMPItems(mNewModel.getMPItems());
            if (mIsFaceEdited) {
                MpFaceJNI.storeFaceBin(mNewModel.getFacePath());
                try {
                    FileUtils.moveDir(DataManager.getInstance().getFaceTmpFolder(this), mNewModel.getFaceFolderPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            DataManager.getInstance().saveData(this);
        }
    }

    /**
     * Rebuilds mNewModel's items in the order hair, glasses, beard, with at most one per type,
     * from what each adapter has selected; a null selection adds nothing.
     */
    private void updateNewModelItems() {
        mNewModel.removeAllMPItem();
        MPItem item1 = mHairAdapter.getSelectedItem();
        MPItem item2 = mGlassesAdapter.getSelectedItem();
        MPItem item3 = mBeardAdapter.getSelectedItem();

        if (item1 != null) {
            mNewModel.addMPItem(item1);
        }
        if (item2 != null) {
            mNewModel.addMPItem(item2);
        }
        if (item3 != null) {
            mNewModel.addMPItem(item3);
        }
    }

    private boolean isModelChanged() {
        // An edited face always counts as a change; otherwise the item lists of the two models are
        // compared.
        if (mIsFaceEdited) {
            return true;
        } else {
            return mNewModel.isDifferent(mCurModel);
        }
    }

    private void showSaveMessage(String title, final boolean backToTop) {
        // With no changes the screen is left at once, with no question asked.
        if (!isModelChanged()) {
            navigateBack(backToTop);
            return;
        }

        MPAlertDialog.showYesNoMessage(this, null, title, new MPAlertDialog.OnClickMPAlertDialog() {

            @Override
            public void onClickPositiveButton() {
                // Yes: any recording is cancelled and its buttons reset, then the model is saved
                // off the UI thread and the dialog is closed and the screen left back on the UI
                // thread.
                mProgressDialog.show();
                if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
                    stopRecordTimer();
                    mSnapShotBtn.setEnabled(true);
                    mSnapShotBtn.setAlpha(1.0f);
                    mRecordBtn.setSelected(false);
                    mVideoRecorder.cancel();
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        saveModel();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();

                                navigateBack(backToTop);
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onClickNegativeButton() {
                // No: any recording is cancelled and the screen is left without saving.
                if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
                    mVideoRecorder.cancel();
                }
                navigateBack(backToTop);
            }
        });
    }

    private void navigateBack(boolean backToTop) {
        if (backToTop) {
            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // super.onBackPressed is called directly, skipping this class's onBackPressed, which
            // would show the save question again.
            super.onBackPressed();
        }
    }

    private void startRecordTimer() {
        // Ticks every 500 ms from the start on a non-daemon thread and does its work on the UI
        // thread. Each tick flips the record button's selected state, so it alternates twice a
        // second, and updates the countdown from the recorder's presentation time.
        mRecordTimeSeconds = 0;
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         // The check uses the seconds read on the previous tick, so the button
                         // comes back within half a second after the minimum is reached.
                         if (!mRecordBtn.isEnabled() && mRecordTimeSeconds >= MIN_RECORD_TIME) {
                             mRecordBtn.setAlpha(1.0f);
                             mRecordBtn.setEnabled(true);
                         }
                         mRecordBtn.setSelected(!mRecordBtn.isSelected());

                         if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
                             mRecordTimeSeconds = mVideoRecorder.getCurrentPresentationSeconds();
                             // At the limit the countdown shows 0 and onClickRecordVideo takes its
                             // stop branch; before that it shows the seconds left, e.g. 15 - 7 =
                             // 8.
                             if (mRecordTimeSeconds >= MAX_RECORD_TIME) {
                                 mRecordTimerTxtView.setText("0");
                                 onClickRecordVideo(null);
                             } else {
                                 mRecordTimerTxtView.setText("" + (MAX_RECORD_TIME - mRecordTimeSeconds));
                             }
                         }
                     }
                });
            }
        };

        mRecordTimer = new Timer(false);
        // run every 0.5 sec.
        mRecordTimer.schedule(task, 0, 500);
    }

    private void stopRecordTimer() {
        // The timer cannot be reused once cancelled, so startRecordTimer makes a new one; the
        // timer view becomes INVISIBLE rather than GONE.
        mRecordTimer.cancel();
        mRecordTimer = null;
        mRecordTimerView.setVisibility(View.INVISIBLE);
    }

    private boolean checkStoragePermission(final int requestCode) {
        // Returns true only when the write permission is already granted. Otherwise it asks, first
        // through an explanation dialog when the system suggests one, and returns false, with the
        // answer arriving in onRequestPermissionsResult; choosing cancel in the dialog does
        // nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                MPAlertDialog.showOkCancelMessage(this, null, getString(R.string.NeedAccessExternalStorage),
                        new MPAlertDialog.OnClickMPAlertDialog() {

                            @Override
                            public void onClickPositiveButton() {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            }

                            @Override public void onClickNegativeButton() {}
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return false;
        }
        return true;
    }
}
