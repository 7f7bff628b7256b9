/*
 * Robolectric tests of the photo screen's three sources: camera, library and gallery. setUp
 * removes face image 0 from the engine and builds a fresh screen, so each test starts with no
 * face. Camera tests grant or refuse the permission and answer the camera request through
 * receiveResult. Library tests answer the picker with a content Uri from Photos.mediaUri.
 * nextScreen waits for the outcome: the name of the screen opened, or null when a toast appeared
 * instead.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.velvavan.mpLib.MpFaceJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * A fresh screen for each test, built in setUp.
     */
    private PhotoActivity photo;

    @Before
    public void setUp() {
        Host.registerStorage(500);
        // Clears the face an earlier test may have left in the engine, so a later check reads only
        // this test's photo.
        MpFaceJNI.removeFaceImage(0);
        photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
    }

    /** The next screen the app opens, or null where it shows a message instead. */
    private String nextScreen() {
        // A one-element array lets the lambda store its result. Each pass drains every started
        // intent and keeps the last one that has a component, skipping those without one, such as
        // the permission request. The wait ends when a screen or a toast has appeared.
        String[] screen = {null};
        Host.idleUntil(() -> {
            for (Intent next; (next = shadowOf(photo).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) screen[0] = next.getComponent().getClassName();
            }
            return screen[0] != null || ShadowToast.getLatestToast() != null;
        });
        return screen[0];
    }

    private ShadowActivity.IntentForResult forResult() {
        // Takes the head of the started queue off so later nextScreen calls do not see it. Then it
        // returns the request made for a result.
        shadowOf(photo).getNextStartedActivity();
        return shadowOf(photo).getNextStartedActivityForResult();
    }

    @Test
    public void aCameraPhotoGoesToTheEngineAndOpensTheEditor() throws Exception {
        // With the permission granted, the tap opens the camera screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.tap(photo, photo.getString(R.string.Camera));

        ShadowActivity.IntentForResult camera = forResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        String output = camera.intent.getStringExtra("OUTPUT_IMAGE");
        // Writes a 40x30 JPEG to the path the camera screen was given and reports success, as the
        // camera screen would.
        Photos.write(output, Photos.jpeg(40, 30));
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertEquals(MainActivity.class.getName(), nextScreen());
        // The camera's output file is deleted once the photo has been handed to the engine.
        assertFalse(new File(output).exists());
    }

    @Test
    public void aRefusedCameraPermissionSaysSo() {
        Host.tap(photo, photo.getString(R.string.Camera));
        ShadowActivity.PermissionsRequest request = shadowOf(photo).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(photo).getNextStartedActivity(); // the system's permission screen

        // A denied answer shows the refusal toast and starts nothing.
        photo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(photo.getString(R.string.CameraPermissionNotGranted), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(photo).getNextStartedActivity());
    }

    @Test
    public void aCancelledPermissionRequestIsIgnored() {
        Host.tap(photo, photo.getString(R.string.Camera));
        ShadowActivity.PermissionsRequest request = shadowOf(photo).getLastRequestedPermission();
        shadowOf(photo).getNextStartedActivity(); // the system's permission screen

        // Empty arrays are how a cancelled request arrives. No toast is shown and nothing starts.
        photo.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(photo).getNextStartedActivity());
    }

    @Test
    public void aLibraryPhotoIsTurnedUprightBeforeTheEngineGetsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Host.tap(photo, photo.getString(R.string.Library));
        ShadowActivity.IntentForResult picker = forResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());

        String path = Photos.write(photo.getFilesDir() + "/picked.jpg", Photos.jpeg(40, 30));
        // The file's pixels stay 40 wide and 30 high, and only the orientation tag says rotated.
        // The thumb below must come out 30 by 40, so the screen turned the photo upright before
        // the engine got it.
        Photos.rotate90(path);
        shadowOf(photo).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Photos.mediaUri(path)));

        assertEquals(MainActivity.class.getName(), nextScreen());
        String thumb = photo.getFilesDir() + "/thumb.jpg";
        // Writes the file the engine produces for its current face, so the size it received can be
        // checked.
        MpFaceJNI.storeFaceThumb(thumb);
        Bitmap given = BitmapFactory.decodeFile(thumb);
        assertEquals(30, given.getWidth());
        assertEquals(40, given.getHeight());
    }

    @Test
    public void aFileThatHoldsNoImageIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Host.tap(photo, photo.getString(R.string.Library));
        ShadowActivity.IntentForResult picker = forResult();

        // Bytes that are no image, under a .jpg name.
        String path = Photos.write(photo.getFilesDir() + "/notes.jpg", "no image".getBytes());
        shadowOf(photo).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Photos.mediaUri(path)));

        assertNull(nextScreen());
        assertEquals(photo.getString(R.string.PhotoLoadingFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickThatTheMediaStoreHasNoRowForIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Host.tap(photo, photo.getString(R.string.Library));
        ShadowActivity.IntentForResult picker = forResult();

        // A Uri without a path parameter, so the provider answers with an empty cursor.
        shadowOf(photo).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Photos.mediaUri(null)));
        assertNull(nextScreen());
        assertEquals(photo.getString(R.string.PhotoLoadingFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryOpensTheSavedAvatars() {
        // Gallery needs no permission or result. It only opens the saved avatars' screen.
        Host.tap(photo, photo.getString(R.string.Gallery));
        assertEquals(GalleryActivity.class.getName(), nextScreen());
    }
}
