/*
 * Tests the older HourFace screen under Robolectric. Each test starts from HourFaceHost.launch,
 * which resets the screen's static fields. It then drives the screen through its static buttons,
 * its dialogs and the results handed back to it. It checks the files the screen writes to its
 * files folder (MPFace.data and the SavedFace folder) and the renderer's age. Photos arrive either
 * as a gallery pick result or as the shadow camera's picture. awaitFace polls the static
 * open_gallery and picture_taken flags until both are back to zero. relaunch plays the system's
 * part when the screen asks for a new orientation, so after it `screen` is a different instance.
 */
package com.velvavan.HourFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.velvavan.hourface.Host;
import com.velvavan.hourface.Photos;
import com.velvavan.hourface.ShadowCameraPicture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HourFaceTest {
    /**
     * Replaced by relaunch, so `screen` must always be read from the current controller.
     */
    private ActivityController<HourFace> controller;
    private HourFace screen;

    @Before
    public void setUp() throws Exception {
        // A fresh launch for each test, because HourFace keeps its state in static fields that
        // every test in this JVM would otherwise share.
        controller = HourFaceHost.launch();
        screen = controller.get();
    }

    /** The system's part when the screen asks for another orientation: it relaunches the screen with that request. */
    private void relaunch() {
        // Read before the old screen is destroyed, because the rebuilt screen starts with no
        // request of its own.
        int orientation = screen.getRequestedOrientation();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HourFace.class);
        // Set before setup, so the rebuilt screen is created already holding the request the old
        // one made.
        controller.get().setRequestedOrientation(orientation);
        screen = controller.setup().get();
    }

    /** Waits until the screen has settled after a photo went to the web API. */
    private static void awaitFace() {
        // Both flags at zero means neither a gallery pick nor a camera picture is still being
        // handled.
        Host.idleUntil(() -> HourFace.open_gallery == 0 && HourFace.picture_taken == 0);
    }

    private File work(String name) {
        return new File(screen.getFilesDir(), name);
    }

    private File savedFaces() {
        return work("SavedFace");
    }

    /** Picks a photo through the camera button's source dialog, as the gallery hands it back. */
    private void pickPhoto(byte[] photo) throws Exception {
        // In the source dialog, item 1 is the one that starts an ACTION_GET_CONTENT picker
        // (checked below); item 0 leads to the camera preview.
        HourFace.camBtn.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // The photo is written to the cache first, so the Uri handed back points at a real file.
        String path = Photos.write(screen.getCacheDir() + "/photo.jpg", photo);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Photos.mediaUri(path)));
    }

    private GridView openFaceList() {
        // The grid is read from the static field only after the click, because the click is what
        // fills it.
        HourFace.flBtn.performClick();
        return HourFace.gridview;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theFirstStartUnpacksTheRawData() {
        for (String name : new String[]{"MPFace.data", "MPFace.jpg", "hourface.env", "eye_base.tga", "iris.tga",
                "pupil.tga", "upper_teeth.tga", "seki_sound.wav", "wink.ani2"}) {
            assertTrue(name, work(name).isFile());
        }
    }

    @Test
    public void aGalleryPhotoBecomesASavedFaceInTheList() throws Exception {
        pickPhoto(Photos.jpeg(48, 64));
        awaitFace();
        assertEquals(3, savedFaces().list().length);

        // The file's content is the assertion message, so a failure shows what was actually
        // written; 48 by 64 are the picked photo's sides.
        assertTrue(read(work("MPFace.data")), read(work("MPFace.data")).contains("width=48\nheight=64"));
        GridView faces = openFaceList();
        // Two entries: the new saved face at position 0 and the default face at position 1, as the
        // choosing test relies on.
        assertEquals(2, faces.getAdapter().getCount());
        // The age is still 500, the value the screen starts with in these tests.
        assertEquals(500, screen.mGLView.mRenderer.age);
    }

    @Test
    public void aCameraPhotoBecomesASavedFaceInTheList() throws Exception {
        HourFace.camBtn.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Item 0 makes the screen request landscape, and relaunch rebuilds it that way.
        relaunch();                                          // to landscape, with the camera preview
        HourFace.Preview preview = (HourFace.Preview) screen.findViewById(100);
        preview.surfaceCreated(preview.getHolder());
        // The 1000 by 700 surface matches no listed size, so the assertion checks that the screen
        // picks a preview size from the camera's own list.
        preview.surfaceChanged(preview.getHolder(), 0, 1000, 700);  // a size the camera does not list
        android.hardware.Camera.Parameters parameters = preview.mCamera.getParameters();
        assertTrue(parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()));

        // The shadow camera hands back this 64 by 48 JPEG as the taken picture.
        ShadowCameraPicture.jpeg = Photos.jpeg(64, 48);
        HourFace.shutterBtn.performClick();
        ((ShadowCamera) Shadow.extract(preview.mCamera)).invokeAutoFocusCallback(true, preview.mCamera);
        awaitFace();
        relaunch();                                          // back to portrait

        assertTrue(read(work("MPFace.data")), read(work("MPFace.data")).contains("width=64\nheight=48"));
        // Again the saved face plus the default face.
        assertEquals(2, openFaceList().getAdapter().getCount());
    }

    @Test
    public void aPickWithNoFileBehindItIsTakenAsCancelled() {
        HourFace.camBtn.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // A media Uri built from null has no file behind it; the screen must reset open_gallery
        // and save nothing.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Photos.mediaUri(null)));

        assertEquals(0, HourFace.open_gallery);
        // Passes whether SavedFace was never made or is empty.
        assertFalse(savedFaces().exists() && savedFaces().list().length > 0);
    }

    @Test
    public void aRelaunchedScreenStopsListeningToTheAccelerometer() {
        // The old instance is kept so its sensor manager can be inspected after the relaunch.
        HourFace before = screen;
        relaunch();
        // One listener left means the destroyed screen unregistered its own.
        assertEquals(1, shadowOf(before.manager).getListeners().size()); // the relaunched screen's own
    }

    @Test
    public void aFileThatIsNoImageEndsInFaceNotFound() throws Exception {
        // Bytes that no decoder reads as an image.
        pickPhoto("no image here".getBytes());
        // Waits for a plain alert: not a progress dialog, and without a list view, which rules out
        // the source dialog, and actually showing.
        Host.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog)
                    && ((AlertDialog) dialog).getListView() == null && dialog.isShowing();
        });
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.no_face), shadowOf((AlertDialog) alert).getTitle().toString());
        assertFalse(savedFaces().exists() && savedFaces().list().length > 0);
    }

    @Test
    public void choosingAFaceMakesItCurrentAndOnlySavedFacesCanBeRemoved() throws Exception {
        pickPhoto(Photos.jpeg(48, 64));
        awaitFace();
        // Kept so that choosing the saved face again can be compared byte for byte.
        String saved = read(work("MPFace.data"));

        GridView faces = openFaceList();
        // Choosing the default face copies the raw mpface_data resource into MPFace.data
        // unchanged.
        faces.performItemClick(null, 1, 0);                  // the default face
        byte[] defaultFace = screen.getResources().openRawResource(R.raw.mpface_data).readAllBytes();
        assertEquals(new String(defaultFace), read(work("MPFace.data")));
        // The list is opened again before each choice.
        faces = openFaceList();
        faces.performItemClick(null, 0, 0);                  // the saved face again
        assertEquals(saved, read(work("MPFace.data")));

        faces = openFaceList();
        // A long press on the default face only shows a dialog titled rmv_default_face.
        faces.getOnItemLongClickListener().onItemLongClick(faces, null, 1, 0);
        assertEquals(screen.getString(R.string.rmv_default_face),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // A long press on the saved face, confirmed with the positive button, removes it.
        faces.getOnItemLongClickListener().onItemLongClick(faces, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);
        // No .jpg is left in SavedFace, and the list holds only the default face.
        assertEquals(0, savedFaces().list((folder, name) -> name.endsWith(".jpg")).length);
        assertEquals(1, faces.getAdapter().getCount());
    }

    @Test
    public void theInfoPanelOpensAndItsBackButtonClosesIt() {
        // The search starts at the root view, so it covers every view in the window, including a
        // panel added outside the content view.
        View topLevel = screen.findViewById(0).getRootView();
        HourFace.infoBtn.performClick();
        ImageButton back = (ImageButton) topLevel.findViewById(62);
        assertNotNull(back);
        // While the panel is open, the camera button is disabled.
        assertFalse(HourFace.camBtn.isEnabled());

        back.performClick();
        assertTrue(HourFace.camBtn.isEnabled());
        // Back removes the panel from the window, so the id is no longer found.
        assertEquals(null, topLevel.findViewById(62));
    }

    @Test
    public void theAgeBarSetsTheRenderersAge() {
        SeekBar ageBar = HourFace.ageBar;
        // The listener is called directly with progress 800, marked as coming from the user.
        shadowOf(ageBar).getOnSeekBarChangeListener().onProgressChanged(ageBar, 800, true);
        assertEquals(800, screen.mGLView.mRenderer.age);
    }

    @Test
    public void theHourglassMovesTheAgeOnceTheRendererDrewTheFace() {
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager host = shadowOf(sensors);
        // One tilt event with values 0, 5 and 8, sent twice below.
        SensorEvent tilt = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 5.0f, 8f}).build();

        host.sendSensorEventToListeners(tilt);
        // Before any frame has been drawn, the tilt leaves the age bar at 500.
        assertEquals(500, HourFace.ageBar.getProgress());

        // Drawing one frame with no GL object enables the hourglass (hgEnable).
        screen.mGLView.mRenderer.onDrawFrame(null);          // the display draws a frame
        assertTrue(screen.mGLView.mRenderer.hgEnable);
        host.sendSensorEventToListeners(tilt);
        // The same tilt now moves the bar from 500 to 502, and the renderer's age follows.
        assertEquals(502, HourFace.ageBar.getProgress());
        assertEquals(502, screen.mGLView.mRenderer.age);
    }
}
