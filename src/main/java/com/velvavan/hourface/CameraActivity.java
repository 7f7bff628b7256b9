/*
 * Takes a photo with the android.hardware.Camera API in a full-screen SurfaceView, shows it for
 * confirmation and writes it as a JPEG to the path in the "OUTPUT_IMAGE" intent extra. The surface
 * callbacks drive the camera's lifetime: surfaceCreated opens it through startCamera, and
 * surfaceDestroyed releases it. startCamera sets the display orientation and the preview and
 * picture sizes before the preview starts. An orientation listener keeps mDeviceRotation current,
 * and together with cameraRotation from setOrientation it sets how the captured bitmap is rotated.
 * The retake and use-photo buttons act on mBmResult, which holds the one current result bitmap.
 */
package com.velvavan.hourface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback{
    private static final String TAG = "CamerActivity";

    private ViewGroup      mPreviewLayout;
    private ImageView mPreviewImg;
    private Button mCameraBtn;
    private Button mSwitchBtn;
    private Bitmap              mBmResult;

    private OrientationEventListener mOrientationEventListener;
    /**
     * Device rotation snapped to 0, 90, 180 or 270 degrees by the orientation listener; read when
     * a picture is taken.
     */
    private int                      mDeviceRotation;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Rotation set by setOrientation: the display orientation for the back camera, and that value
     * minus 180 (so -180 to 179) for the front camera.
     */
    private int    cameraRotation;
    /**
     * Holds a CameraInfo facing constant, and the same value is passed to Camera.open and
     * Camera.getCameraInfo as the camera id.
     */
    private int    mCameraPosition;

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

        setContentView(R.layout.activity_camera);

        mSurfaceView = findViewById(R.id.surfaceView);
        // The activity starts on the front-facing constant; startCamera overrides this when the
        // device has a single camera.
        mCameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);

        mPreviewLayout = findViewById(R.id.previewLayout);
        mPreviewImg = findViewById(R.id.imgPreview);
        // The result overlay stays hidden until a picture has been taken.
        mPreviewLayout.setVisibility(View.INVISIBLE);

        mCameraBtn = findViewById(R.id.cameraBtn);
        mSwitchBtn = findViewById(R.id.switchBtn);

        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Sensor angles of exactly 0, of 316 to 359, and ORIENTATION_UNKNOWN (-1) match no
                // branch and so count as 0. For example, 200 falls in (135, 225] and gives 180.
                int newDeviceRot = 0;
                if (orientation > 0 && orientation <= 45){
                    newDeviceRot = 0;
                }else if (orientation > 45 && orientation <= 135){
                    newDeviceRot = 90;
                }else if (orientation > 135 && orientation <= 225){
                    newDeviceRot = 180;
                }else if (orientation > 225 && orientation <= 315){
                    newDeviceRot = 270;
                }
                if (mDeviceRotation != newDeviceRot){
                    mDeviceRotation = newDeviceRot;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOrientationEventListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOrientationEventListener.disable();
    }

    public void onCameraClick(View view) {
        // The button stays disabled until the picture callback runs, so a second takePicture
        // cannot be issued while one is still pending.
        mCameraBtn.setEnabled(false);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The previous result is recycled before a new one is decoded, so only one decoded
                // photo is kept.
                if (mBmResult!=null){
                    mBmResult.recycle();
                }
                mBmResult = BitmapFactory.decodeByteArray(data, 0, data.length);

                Matrix retMatrix = new Matrix();
                // The back camera adds the device rotation and the front camera subtracts it. For
                // example, a back camera with cameraRotation 90 and the device held at 90 rotates
                // the bitmap by 180.
                if(mCameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK){
                    retMatrix.postRotate(cameraRotation + mDeviceRotation);
                }else {
                    retMatrix.postRotate(cameraRotation - mDeviceRotation);
                }
                mBmResult = Bitmap.createBitmap(mBmResult, 0, 0, mBmResult.getWidth(), mBmResult.getHeight(), retMatrix, true);


                mPreviewLayout.setVisibility(View.VISIBLE);
                mPreviewImg.setImageBitmap(mBmResult);
                mCameraBtn.setVisibility(View.INVISIBLE);
                mSwitchBtn.setVisibility(View.INVISIBLE);

                // The preview stays frozen behind the result overlay until onClickRetakeBtn
                // restarts it.
                mCamera.stopPreview();

                mCameraBtn.setEnabled(true);
            }
        });
    }

    public void onClickSwitchCamera(View view) {

        int numberOfCameras = Camera.getNumberOfCameras();
        // With at least one camera the facing constant is toggled, and startCamera forces the back
        // camera if the device has only one.
        if(numberOfCameras < 1) return;

        if(Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraPosition){
            mCameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
        }else{
            mCameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        startCamera(mCameraPosition);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera(mCameraPosition);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mHolder.getSurface()== null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        mCamera.stopPreview();

        // restart preview display
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released so it can be opened again, and cleared so that startCamera does
        // not release it a second time.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }
    /********************************************
     *******************  Camera   **************
     ********************************************/

    private void startCamera(int cameraPosition) {

        // On a single-camera device the back id is forced and also stored in mCameraPosition,
        // because setOrientation reads that field rather than the parameter.
        if(Camera.getNumberOfCameras() == 1){
            mCameraPosition = cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        // stop camera if open
        if(null != mCamera){
            // Any camera this activity already holds is released first, because it must be freed
            // before it can be reopened, for example when switching cameras.
            mCamera.stopPreview();
            mCamera.release();
        }

        // Try to open camera and register callback object.
        mCamera = Camera.open(cameraPosition);

        // start preview display
        try {
            // The order matters: orientation and sizes are set before startPreview, because the
            // preview size should not change while the preview runs. An IOException here skips all
            // three later steps.
            mCamera.setPreviewDisplay(mHolder);

            setOrientation();
            adjustCamera();

            mCamera.startPreview();

        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    private void setOrientation(){
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // Display rotation constants 0 to 3 become 0 to 270 degrees.
        int degrees = rotation * 90;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraPosition, info);
        int result;
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            // Front camera: the angle is mirrored. For example, sensor orientation 270 at display
            // rotation 0 gives (270+0)%360 = 270, then (360-270)%360 = 90 for the display, and
            // cameraRotation becomes -90.
            result = ( info.orientation + degrees) % 360;
            result = ( 360 - result) % 360;
            cameraRotation = result-180;
        } else {
            // Back camera: for example, sensor orientation 90 at display rotation 90 gives
            // (90-90+360)%360 = 0.
            result = ( info.orientation - degrees + 360) % 360;
            cameraRotation = result;
        }
        mCamera.setDisplayOrientation(result);

    }

    private void adjustCamera(){
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // The screen ratio is height over width, so it is above 1 in portrait. Camera sizes are
        // landscape, so they are compared as width over height.
        float screenRatio = (float)screenSize.y/(float)screenSize.x;

        Camera.Parameters camParams = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizeList = camParams.getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureSizeList = camParams.getSupportedPictureSizes();
        // The preview size is matched to the screen. The picture size is then matched to the
        // preview with its sides swapped, so it gets the same aspect and a height close to the
        // preview height.
        Camera.Size previewSize = getBestSize(supportedPreviewSizeList, screenSize.x, screenSize.y);
        Camera.Size pictureSize = getBestSize(supportedPictureSizeList, previewSize.height, previewSize.width);
        camParams.setPreviewSize(previewSize.width, previewSize.height);
        camParams.setPictureSize(pictureSize.width, pictureSize.height);
        // Continuous picture focus is used only if the camera lists it; otherwise the default
        // focus mode stays.
        List<String> focusModes = mCamera.getParameters().getSupportedFocusModes();
        if((focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(camParams);

        float CameraRatio = (float)previewSize.width / (float)previewSize.height;

        Log.d(TAG, "adjustCamera: bestPreviewSize: " + previewSize.width + ", " + previewSize.height);

        Log.d(TAG, "adjustCamera: " + CameraRatio + " - " + screenRatio);

        int CameraSurfaceWidth = 0;
        int CameraSurfaceHeight = 0;
        // The surface is fitted inside the screen. If the preview is less elongated than the
        // screen, the width is fixed; otherwise the height is. Example: screen 1080x2340 (2.17)
        // and preview 1920x1080 (1.78) give a width of 1080 and a height of 1080/1080*1920 = 1920.
        if(CameraRatio <= screenRatio){
            CameraSurfaceWidth = screenSize.x;
            CameraSurfaceHeight = (int)(((float)CameraSurfaceWidth / (float)previewSize.height) * previewSize.width);
        }else{
            CameraSurfaceHeight = screenSize.y;
            CameraSurfaceWidth = (int)(((float)CameraSurfaceHeight / (float)previewSize.width) * previewSize.height);
        }
        Log.d(TAG, "adjustCamera: surface size: " + CameraSurfaceWidth + ", " + CameraSurfaceHeight);
        mSurfaceView.getHolder().setFixedSize(CameraSurfaceWidth, CameraSurfaceHeight);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mSurfaceView.getLayoutParams();
        int margin_h = (screenSize.x-CameraSurfaceWidth)/2;
        int margin_v = (screenSize.y-CameraSurfaceHeight)/2;
        // The leftover space is split evenly on the side where the surface falls short. In the
        // example, 1080/2340 = 0.46 is below 1080/1920 = 0.56, so the top and bottom margins are
        // (2340-1920)/2 = 210.
        if(( (float)screenSize.x / (float)screenSize.y) > ((float)CameraSurfaceWidth /(float)CameraSurfaceHeight)){
            params.setMargins(margin_h,0,margin_h,0);
        }else{
            params.setMargins(0,margin_v,0,margin_v);
        }
        mSurfaceView.setLayoutParams(params);
    }

    /**
     * Finds the size whose height is closest to w among those whose width/height ratio is within
     * 0.1 of h/w. If no size matches the ratio, it falls back to the closest height overall. Ties
     * keep the earlier entry, and the result is null only when the list is empty. For example,
     * with w=1080 and h=1920 the target is 1.78: 1440x1080 (1.33) is excluded, and 1920x1080 beats
     * 1280x720 because its height differs by 0 rather than 360.
     */
    private Camera.Size getBestSize(List<Camera.Size> sizeList, int w, int h){
        float difRatio = 0.1f;
        float targetRatio = (float)h/(float)w;
        float bestMinorSize = Float.MAX_VALUE;
        Camera.Size bestSize = null;
        for(Camera.Size size: sizeList){
            float sizeRatio = size.width/(float)size.height;
            float difference = Math.abs(sizeRatio - targetRatio);
            if(difference <= difRatio) {
                float minorSize = Math.abs(size.height - w);
                if (minorSize < bestMinorSize) {
                    bestMinorSize = minorSize;
                    bestSize = size;
                }
            }
        }
        if(bestSize == null){
            for(Camera.Size size: sizeList){
                float minorSize = Math.abs(size.height-w);
                if ( minorSize < bestMinorSize) {
                    bestMinorSize = minorSize;
                    bestSize = size;
                }
            }
        }
        return bestSize;
    }


    /********************************************
     *****************  ResultPage   ************
     ********************************************/

    public void onClickRetakeBtn(View view) {
        // Discards the rejected photo, brings back the capture controls and restarts the preview
        // that was stopped in onPictureTaken.
        if(mBmResult != null){
            mBmResult.recycle();
            mBmResult = null;
        }
        mPreviewLayout.setVisibility(View.INVISIBLE);
        mCameraBtn.setVisibility(View.VISIBLE);
        mSwitchBtn.setVisibility(View.VISIBLE);

        mCamera.startPreview();
    }

    public void onClickUsePhotoBtn(View view) {
        String outFile = getIntent().getStringExtra("OUTPUT_IMAGE");
        // Does nothing when no photo exists. If the file cannot be opened, the activity stays open
        // with the bitmap kept, so the user can try again or retake.
        if(mBmResult != null){

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(outFile);
                // The JPEG is written at quality 100, and only after that are RESULT_OK and finish
                // called. The stream is closed in finally on both paths.
                mBmResult.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                mBmResult.recycle();
                mBmResult = null;

                setResult(RESULT_OK);
                finish();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }finally {
                try {
                    if(fileOutputStream != null){
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
