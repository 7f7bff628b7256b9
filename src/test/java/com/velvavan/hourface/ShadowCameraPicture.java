package com.velvavan.hourface;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera as the host plays it: a picture taken delivers the JPEG a test put in
 * front of the lens (Robolectric's camera delivers no bytes).
 */
@Implements(Camera.class)
public class ShadowCameraPicture extends ShadowCamera {
    public static byte[] jpeg = new byte[0];

    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        if (jpegCallback != null) {
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }
}
