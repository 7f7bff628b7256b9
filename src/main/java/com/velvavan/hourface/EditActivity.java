/*
 * Hosts the native face-point editor: an MPSurfaceView draws through MpFaceJNI.renderEditFP and
 * passes touch begin, move and end to the native editor. A background thread waits for the view's
 * context and then queues native setup with the drawable size: screen height minus the top bar and
 * OK bar dimensions. A one-second timer polls the native eye-edit selection, sliding the eye-edit
 * panel in or out and fading the OK menu the opposite way. Done queues avatar and aging-mask
 * generation and then returns RESULT_OK. The timer must be stopped before leaving, and native
 * editor state is released in onDestroy.
 */
package com.velvavan.hourface;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velvavan.customView.MPAlertDialog;
import com.velvavan.customView.MPProgressDialog;
import com.velvavan.glView.MPRender;
import com.velvavan.glView.MPSurfaceView;
import com.velvavan.hourface.Model.DataManager;
import com.velvavan.mpLib.MpFaceJNI;

import java.util.Timer;
import java.util.TimerTask;

public class EditActivity extends AppCompatActivity{
    private static final String TAG = "EditActivity";

    MPSurfaceView mSurfaceView;
    RelativeLayout mEyeEditView;
    ViewGroup mOkMenuView;
    Timer mTimer;
    /**
     * Mirrors whether the eye-edit panel is shown, so the timer animates only when the native
     * selection changes.
     */
    private boolean mIsShowingEyeEditView;
    /**
     * Folder path from the "FACE_FOLDER" extra, passed to genAgingMask when editing is done.
     */
    private String mFaceFolder;
    private MPProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the process was recreated, for example after a permission change, the app state set
        // up by HomeActivity is missing. The app is restarted from its launch intent and this
        // activity finishes without building views.
        if(!HomeActivity.sInitialized){
            Log.e(TAG, "onCreate: was called by changing permissions");
            Intent intent =
                    getBaseContext()
                            .getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_edit);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int surfaceW = metrics.widthPixels;
        // The drawable height leaves out the top view and the OK bar, for example 2340 minus both
        // dimension values.
        int surfaceH = metrics.heightPixels - getResources().getDimensionPixelSize(R.dimen.main_top_view_h) - getResources().getDimensionPixelSize(R.dimen.edit_eye_ok_view_h);

        mFaceFolder = getIntent().getStringExtra("FACE_FOLDER");

        mSurfaceView = findViewById(R.id.mpSurfaceView);
        mSurfaceView.initEgl(1);
        mSurfaceView.setRenderDelegate(new MPRender.MPRenderDelegate() {
            @Override
            public void onDraw(int width, int height) {
                MpFaceJNI.renderEditFP();
            }
        });
        mSurfaceView.setOnTouchListener(new MPSurfaceView.OnMpTouchListener(){

            @Override
            public void touchBegin(float x, float y) {
                MpFaceJNI.touchBeginEditFp(x, y);
            }

            @Override
            public void touchMove(float x, float y) {
                MpFaceJNI.touchMoveEditFp(x, y);
            }

            @Override
            public void touchEnd(float x, float y) {
                MpFaceJNI.touchEndEditFp(x, y);
            }
        });

        // This polls every 100 ms off the UI thread until the context is ready. It then queues
        // setCurFace(0) followed by initEditFP, in that order, onto the surface view's event queue
        // rather than calling them from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSurfaceView.needUpdateContext();
                while (!mSurfaceView.isContextReady()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        MpFaceJNI.setCurFace(0);
                        MpFaceJNI.initEditFP(surfaceW, surfaceH);
                    }
                });
            }
        }).start();


        mEyeEditView = findViewById(R.id.eyeEditView);
        mEyeEditView.setVisibility(View.INVISIBLE);
        mIsShowingEyeEditView =  false;

        mOkMenuView = findViewById(R.id.okMenuView);

        mProgressDialog = new MPProgressDialog(this);

        startTimer();
    }

    @Override
    protected void onPause() {
        // The surface view is paused before the activity's own pause handling and resumed after
        // it.
        mSurfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSurfaceView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Native editor state and the polling timer are released when the activity is destroyed,
        // including after it finishes through Done or back.
        stopTimer();
        MpFaceJNI.releaseEditFP();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; the negative button does nothing, so the editor stays
        // open.
        MPAlertDialog.showYesNoMessage(this, null, getString(R.string.CancelEdit), new MPAlertDialog.OnClickMPAlertDialog() {
            @Override
            public void onClickPositiveButton() {
                // The timer and rendering stop before leaving so the panel does not animate during
                // the transition.
                stopTimer();
                mSurfaceView.onPause();

                // no face is ready yet: go back to the home screen
                if(!MpFaceJNI.isFaceReady()){
                    // With no finished face, HomeActivity is brought to the front with CLEAR_TOP
                    // instead of finishing here.
                    Intent intent = new Intent(EditActivity.this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onClickNegativeButton() {
            }
        });
    }

    /********************************************************************************
     ******************************      EyeEdit      *******************************
     ********************************************************************************/

    private void startTimer(){
        // The task runs on the Timer's thread and posts to the UI thread, because it changes
        // views. It runs at once and then every second, so the panel can lag a selection by up to
        // about a second.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(MpFaceJNI.isSelectedEyeEdit() && !mIsShowingEyeEditView){
                            mIsShowingEyeEditView = true;
                            showEyeEdit(mIsShowingEyeEditView);
                        }else if(!MpFaceJNI.isSelectedEyeEdit() && mIsShowingEyeEditView){
                            mIsShowingEyeEditView = false;
                            showEyeEdit(mIsShowingEyeEditView);
                        }
                    }
                });
            }
        };

        // A non-daemon timer keeps running until stopTimer is called, from the Done and back
        // paths or at the latest in onDestroy.
        mTimer = new Timer(false);
        mTimer.schedule(task, 0, 1000);
    }

    private void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void onClickDoneBtn(View view) {

        stopTimer();
        mProgressDialog.show();

        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                DataManager.getInstance().createFaceTmpFolder(EditActivity.this);
                MpFaceJNI.finishEditFP();
                // These steps run in order on the surface view's queue: temp folder, finish
                // editing, fill-margin parameter 1, avatar, then aging mask. Only after all of
                // them does the UI thread finish with RESULT_OK and dismiss the progress dialog.
                MpFaceJNI.setSynthParamFillMargin(1);
                MpFaceJNI.createAvatar();
                MpFaceJNI.genAgingMask(mFaceFolder);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSurfaceView.onPause();
                        setResult(RESULT_OK);
                        finish();
                        mProgressDialog.dismiss();
                    }
                });
            }
        });

    }

    public void onClickEyeEditItemBtn(View view) {
        // The view tag must be an integer string, or parseInt throws. For example, "3" queues
        // eyeEdit(3), while "6" or "-1" is ignored.
        int tag = Integer.parseInt(view.getTag().toString());

        if(tag >= 0 && tag < 6){
            mSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    MpFaceJNI.eyeEdit(tag);
                }
            });
        }
    }

    private void showEyeEdit(boolean isShow){
        ViewGroup.LayoutParams params = mEyeEditView.getLayoutParams();
        // The slide distance is the panel's layout height, which must be an explicit pixel value
        // for the panel to travel fully off-screen.
        int h = params.height;

        if(isShow) {
            Animation animation = new TranslateAnimation(0.f, 0.f, h, 0.f);
            animation.setDuration(300);
            mEyeEditView.startAnimation(animation);
            // When showing, the panel becomes visible at once while the OK menu fades out. When
            // hiding, it becomes invisible only at the end of the slide, and then the OK menu
            // fades back in, so the two never overlap.
            mEyeEditView.setVisibility(View.VISIBLE);
            showOkMenu(false);
        }else{
            Animation animation = new TranslateAnimation(0.f, 0.f, 0.f, h);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mEyeEditView.setVisibility(View.INVISIBLE);
                    showOkMenu(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mEyeEditView.startAnimation(animation);
        }
    }

    private void showOkMenu(boolean isShow){

        if(isShow) {
            Animation animation = new AlphaAnimation(0.f, 1.f);
            animation.setDuration(200);
            // The fade-in makes the menu visible before animating. The fade-out sets INVISIBLE
            // only when it ends, because the animation itself leaves the visibility unchanged.
            mOkMenuView.setVisibility(View.VISIBLE);
            mOkMenuView.startAnimation(animation);
        }else{
            Animation animation = new AlphaAnimation(1.f, 0.f);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mOkMenuView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mOkMenuView.startAnimation(animation);
        }
    }

}
