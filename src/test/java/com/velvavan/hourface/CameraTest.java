/*
 * Tests CameraActivity with two shadow cameras: back at id 0 turned 90, and front at id 1 turned
 * 270. The shadow picture is a 64 by 48 JPEG. Each test launches the activity with an OUTPUT_IMAGE
 * extra naming a cache file, fires the preview surface's callbacks itself, and taps buttons by
 * their label through Host.tap. It then checks which camera was opened, which views show, and the
 * file written.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private String output;

    @Before
    public void setUp() {
        // Marks the app as already started, as after a normal launch; the last test covers the
        // fresh-process case.
        HomeActivity.sInitialized = true;
        // Cleared first so that the cameras listed are exactly the two added below.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowCameraPicture.jpeg = Photos.jpeg(64, 48);
        // The file the activity is asked to write the used photo to.
        output = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir() + "/photo.jpg";
    }

    private void startPreview(CameraActivity activity) {
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The test calls surfaceCreated on every callback the activity registered, which is what
        // starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void aPictureTakenAndUsedIsWrittenAsJpeg() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("OUTPUT_IMAGE", output)).setup().get();
        startPreview(activity);
        // Ids were chosen to equal the facing constants (back 0, front 1), so the last opened id
        // can be compared with CAMERA_FACING_FRONT.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        Host.tap(activity, activity.getString(R.string.Camera));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewLayout).getVisibility());
        // After a shot the taken picture is shown and the camera button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cameraBtn).getVisibility());

        Host.tap(activity, activity.getString(R.string.UsePhoto));
        // Using the photo returns RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap written = BitmapFactory.decodeFile(output);
        assertNotNull(written);
        // the front camera's picture is turned by its orientation
        assertEquals(48, written.getWidth());
        assertEquals(64, written.getHeight());
    }

    @Test
    public void switchOpensTheOtherCameraAndRetakeRestartsThePreview() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("OUTPUT_IMAGE", output)).setup().get();
        startPreview(activity);

        // Switching from the front camera opens the back one, id 0.
        Host.tap(activity, activity.getString(R.string.Switch));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

        Host.tap(activity, activity.getString(R.string.Camera));
        Host.tap(activity, activity.getString(R.string.Retake));
        // Retake brings the screen back to the live preview state.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.previewLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraBtn).getVisibility());
    }

    @Test
    public void aScreenRestoredIntoAFreshProcessRestartsTheAppAndFinishes() {
        Host.assertRestartsTheApp(CameraActivity.class);
    }
}
