/*
 * Robolectric tests of the avatar screen, covering a new avatar from the face editor through
 * dressing, aging and saving. Other tests open saved avatars and check what leaving does with and
 * without changes. Snapshots and recordings reach the share screen, and the screen also handles
 * write, permission and storage failures. setUp leaves the state the earlier screens would:
 * installed resources, one face image in the engine, and one saved avatar with a hair item stored
 * through DataManager. open builds the screen and starts a Host.Display thread that draws frames
 * at 320x400, because Robolectric gives the GL view no surface. tearDown stops every such thread.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velvavan.glView.MPSurfaceView;
import com.velvavan.hourface.Model.AvatarModel;
import com.velvavan.hourface.Model.DataManager;
import com.velvavan.hourface.Model.MPItem;
import com.velvavan.mpLib.MpFaceJNI;
import com.velvavan.mpLib.MpVideoRecorder2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The application context. Folders, DataManager and the stored data file are all resolved
     * against it.
     */
    private Context context;
    /**
     * Each display thread that open starts, kept so tearDown can stop all of them.
     */
    private final List<Host.Display> displays = new ArrayList<>();
    /**
     * The folder of the avatar saved in setUp. The in-place update test checks the reloaded model
     * still points at it.
     */
    private String savedFolder;

    /** What the start and the photo screen leave: resources, the engine with a face, the data. */
    @Before
    public void setUp() throws Exception {
        // Set to true so the screen runs as if the home screen had started the app. With the flag
        // false, a screen finishes and restarts the app, as Host.assertRestartsTheApp checks.
        HomeActivity.sInitialized = true;
        Host.registerStorage(500);
        context = RuntimeEnvironment.getApplication();
        // Granted so a snapshot or recording goes straight to work. One test denies it again to
        // reach the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The engine is started from a copy of the asset res folder placed in the app's files,
        // where the first launch puts it.
        MpFaceJNI.init(Host.installResources(context));
        MpFaceJNI.release();
        MpFaceJNI.setCurFace(0);
        // A plain 60x80 JPEG, decoded and given to the engine as face image 0.
        byte[] photo = Photos.jpeg(60, 80);
        MpFaceJNI.addFaceImage(BitmapFactory.decodeByteArray(photo, 0, photo.length), 0, 0);

        // GalleryTest.writeFace fills this folder with a face. A model made from it, with one hair
        // item, is added and saved.
        savedFolder = context.getFilesDir() + "/mpdata/2026_01_01_10_00_00";
        GalleryTest.writeFace(savedFolder);
        // Loading first keeps the models already on disk. The tests then read index 0 as this
        // avatar and index 1 as one whose face was not edited. saveData writes the data file that
        // the first test reads back.
        DataManager.getInstance().loadData(context);
        AvatarModel saved = new AvatarModel(savedFolder);
        saved.addMPItem(new MPItem(MPItem.MPItemType.HAIR.getValue(), "items/hair/hair01"));
        DataManager.getInstance().addModel(saved);
        DataManager.getInstance().saveData(context);
    }

    @After
    public void tearDown() throws Exception {
        // close joins each render thread, so no thread still calls a renderer once the test has
        // ended.
        for (Host.Display display : displays) display.close();
    }

    /**
     * Kept so a test can drive the lifecycle, as the pause test does.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        // The thread sizes the renderer to 320x400 and then draws frames until closed. The
        // snapshot test expects exactly that size.
        displays.add(new Host.Display(main.findViewById(R.id.mpSurfaceView), 320, 400));
        // The screen shows a progress dialog while it loads. The wait ends when that dialog is
        // hidden, or earlier when the screen has started another activity, as a new avatar does by
        // opening the editor.
        Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                || shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    private MainActivity openSaved(int index) throws InterruptedException {
        // The engine model is built from the saved face file before the screen opens. The index
        // extra tells the screen which saved avatar it edits.
        MpFaceJNI.createAvatarModel(DataManager.getInstance().getModel(index).getFacePath());
        MainActivity main = open(new Intent().putExtra("AVATAR_MODEL_INDEX", index));
        Thread.sleep(200); // the saved items go on once the display has drawn
        // glIdle returns only after the GL thread has run every event queued before it, including
        // the saved items put on after the sleep.
        Host.glIdle(surface(main));
        return main;
    }

    private static MPSurfaceView surface(MainActivity main) {
        return main.findViewById(R.id.mpSurfaceView);
    }

    /** Taps Record and hands back the screen's recorder. */
    private static MpVideoRecorder2 record(MainActivity main) {
        Host.tap(main, main.getString(R.string.Record));
        // The recorder is a private field, so it is read by reflection under the name
        // mVideoRecorder.
        return ReflectionHelpers.getField(main, "mVideoRecorder");
    }

    /** Taps an item of the list the sub menu shows, and waits for the engine to put it on. */
    private void tapItem(MainActivity main, int position) throws InterruptedException {
        RecyclerView items = main.findViewById(R.id.itemsRecyclerView);
        // Clicks the image of the item at that adapter position. glIdle then waits for the
        // engine's queued change, and idleUntil runs what the GL thread posted back to the main
        // looper.
        items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_imageview_default).performClick();
        Host.glIdle(surface(main));
        Host.idleUntil(() -> true);
    }

    private static void answer(int button) {
        // The latest dialog must be an AlertDialog for the cast and getButton to work.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    private static void assertMessage(String expected) {
        // Reads the message view of the latest dialog, so it checks the question last asked.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(expected, message.getText().toString());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void aNewAvatarIsEditedDressedAgedAndSaved() throws Exception {
        // An intent without an avatar index opens a new avatar.
        MainActivity main = open(new Intent());

        // a new avatar goes to the face editor first; its Done comes back as the result
        ShadowActivity.IntentForResult toEdit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), toEdit.intent.getComponent().getClassName());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, toEdit.intent).setup().get();
        Host.tap(edit, edit.getString(R.string.Done));
        Host.idleUntil(edit::isFinishing);
        // The editor's result code is fed back as the result of the screen's request. Alpha 1.0
        // then shows the surface is fully visible again.
        shadowOf(main).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), null);
        assertEquals(1.0f, surface(main).getAlpha(), 0);

        // "+" opens the sub menu, whose list starts with hair. Glasses later switches the list.
        Host.tap(main, "+");
        tapItem(main, 0);                                   // hair01 on
        tapItem(main, 1);                                   // hair02 replaces it
        tapItem(main, 1);                                   // a second tap takes it off
        Host.tap(main, main.getString(R.string.Glasses));
        tapItem(main, 1);                                   // glasses02 on
        ((SeekBar) main.findViewById(R.id.agingSeekBar)).setProgress(80);

        // Back with changes asks first. The positive answer saves the avatar and finishes the
        // screen.
        main.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(main::isFinishing);

        AvatarModel avatar = DataManager.getInstance().getModel(0);
        // The new avatar is put first, so it is index 0 and the count grows from two to three.
        assertEquals(3, DataManager.getInstance().getModels().size());
        assertEquals(1, avatar.numMPItems());
        assertEquals("items/glasses/glasses02", avatar.getMPItems().get(0).mItemPath);
        String face = read(avatar.getFacePath());
        // hair is empty because the second tap took hair02 off.
        assertTrue(face, face.contains("hair=\n") && face.contains("glasses=items/glasses/glasses02") && face.contains("aging=0.8"));
        assertNotNull(BitmapFactory.decodeFile(avatar.getIconPath()));
        assertTrue(MpFaceJNI.loadAgingMask(avatar.getFaceFolderPath()));
        // Saving removes the temporary face folder.
        assertFalse(new File(DataManager.getInstance().getFaceTmpFolder(context)).exists());
        assertTrue(read(context.getFilesDir() + "/mpData.xml").contains("items/glasses/glasses02"));
    }

    @Test
    public void anUnchangedAvatarIsLeftWithoutAsking() throws Exception {
        MainActivity main = openSaved(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Leaving without changes opens no dialog, so the latest dialog is still the loading
        // progress.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aChangedAvatarIsUpdatedInPlaceFromTheHomeButton() throws Exception {
        MainActivity main = openSaved(0);
        Host.tap(main, "+");
        Host.tap(main, main.getString(R.string.Beard));
        tapItem(main, 0);

        Host.tap(main, main.getString(R.string.Home));
        // The avatar came from the saved list, so the question is the update one.
        assertMessage(main.getString(R.string.UpdateAvatar));
        answer(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The count stays at two because the avatar is updated in place. Reloading from disk shows
        // the change was stored: same folder, hair kept at index 0 and the beard added at index 1.
        assertEquals(2, DataManager.getInstance().getModels().size());
        DataManager.getInstance().loadData(context);
        AvatarModel updated = DataManager.getInstance().getModel(0);
        assertEquals(savedFolder, updated.getFaceFolderPath());
        assertEquals(2, updated.numMPItems());
        assertEquals("items/beard/beard01", updated.getMPItems().get(1).mItemPath);
    }

    @Test
    public void anEditedFaceAsksToSaveEvenWithTheSameItems() throws Exception {
        MainActivity main = openSaved(0);
        Host.tap(main, main.getString(R.string.Edit));
        ShadowActivity.IntentForResult toEdit = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_OK from the editor marks the face as edited even though no item changed, so back
        // stays on the screen and asks.
        shadowOf(main).receiveResult(toEdit.intent, Activity.RESULT_OK, null);

        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertMessage(main.getString(R.string.UpdateAvatar));
    }

    @Test
    public void aSnapshotOfTheNextFrameOpensTheShareScreen() throws Exception {
        MainActivity main = openSaved(1);
        assertFalse(main.findViewById(R.id.editBtn).isEnabled()); // the default face is not edited

        Host.tap(main, main.getString(R.string.Snapshot));
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share intent carries the path of the written snapshot. Its size equals the 320x400
        // display.
        Bitmap snapshot = BitmapFactory.decodeFile(share.getStringExtra("CAPTURE_FILE_PATH"));
        assertEquals(320, snapshot.getWidth());
        assertEquals(400, snapshot.getHeight());
    }

    @Test
    public void aSnapshotThatCannotBeWrittenClosesTheProgressAndSaysSo() throws Exception {
        MainActivity main = openSaved(1);
        File pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // A directory at the snapshot's file path makes writing it fail.
        assertTrue(new File(pictures, "mp_export.png").mkdirs()); // a folder where the file goes

        Host.tap(main, main.getString(R.string.Snapshot));
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Snapshot failed", ShadowToast.getTextOfLatestToast());
        // After the failure the progress dialog is hidden and no share screen is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aSnapshotWithoutStorageAccessAsksForIt() throws Exception {
        MainActivity main = openSaved(1);
        // Denied after opening, so the Snapshot tap requests permission instead of capturing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.tap(main, main.getString(R.string.Snapshot));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // After the wait, the only started intent is the permission request, which has no
        // component. No share screen was opened.
        Thread.sleep(200);
        Host.idleUntil(() -> true);
        assertNull(shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void aVideoRecordsForAtLeastThreeAndAtMostFifteenSecondsThenOpensTheShareScreen() throws Exception {
        MainActivity main = openSaved(1);
        android.view.View record = main.findViewById(R.id.record_btn);
        android.widget.TextView countdown = main.findViewById(R.id.recordTimerTxtView);

        MpVideoRecorder2 recorder = record(main);
        // While recording, both buttons are disabled and the countdown starts at 15.
        assertFalse(record.isEnabled());
        assertFalse(main.findViewById(R.id.snapshot_btn).isEnabled());
        assertEquals("15", countdown.getText().toString());

        // Record is enabled again once 3 seconds of frames are drawn, and the recorder's time
        // confirms it.
        Host.idleUntil(record::isEnabled);  // 3 s of frames drawn
        assertTrue(recorder.getCurrentPresentationSeconds() >= 3);

        Host.registerStorage(20); // free space below the 30 MB that starting needs does not keep it going
        // Sets the frame index to 15 * 30 = 450, which the test takes as the fifteen-second end.
        // The countdown then reads 0 and the share screen opens.
        ReflectionHelpers.setField(recorder, "mFrameIndex", 15 * 30);
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("0", countdown.getText().toString());
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String video = share.getStringExtra("VIDEO_OUTPUT_PATH");
        assertTrue(video, new File(video).exists());
        // Both sides are rounded down to multiples of 16 by integer division. For example, width
        // 320 stays 320 and a height of 410 becomes 400, giving 0.8.
        assertEquals(320 / 16 * 16 / (float) (surface(main).getHeight() / 16 * 16),
                share.getFloatExtra("VIDEO_ASPECT_RATIO", 0), 0.001f);
        assertTrue(main.findViewById(R.id.snapshot_btn).isEnabled());
    }

    @Test
    public void aRecordingStartedRightAfterAFinishKeepsItsEncoder() throws Exception {
        MainActivity main = openSaved(1);
        MpVideoRecorder2 recorder = record(main);

        // A new start straight after finish. The first recording still completes and opens the
        // share screen, while the second one keeps recording.
        recorder.finish();
        recorder.start(main.getCacheDir() + "/next.mp4", 320, 400);
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null); // the first one is done
        assertTrue(recorder.isRecording());
        // Cancels and waits for it to stop, so no recording outlives the test.
        recorder.cancel();
        Host.idleUntil(() -> !recorder.isRecording());
    }

    @Test
    public void leavingTheScreenCancelsTheRecording() throws Exception {
        MainActivity main = openSaved(1);
        MpVideoRecorder2 recorder = record(main);
        assertTrue(recorder.isRecording());

        // Pausing cancels the recording. Snapshot is enabled again and no share screen opens.
        controller.pause();
        Host.idleUntil(() -> !recorder.isRecording());
        assertTrue(main.findViewById(R.id.snapshot_btn).isEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void recordingWithoutExternalSpaceLeavesTheScreenAsItWas() throws Exception {
        MainActivity main = openSaved(1);
        int blocks = 10 * 256; // 10 MB of 4 KiB blocks, under the 15 MB that a video needs
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);

        View timer = main.findViewById(R.id.recordTimerView);
        int timerVisibility = timer.getVisibility();

        // With too little space the tap changes nothing: both buttons stay enabled and the timer
        // keeps its visibility.
        Host.tap(main, main.getString(R.string.Record));
        assertTrue(main.findViewById(R.id.record_btn).isEnabled());
        assertTrue(main.findViewById(R.id.snapshot_btn).isEnabled());
        assertEquals(timerVisibility, timer.getVisibility());
    }
}
