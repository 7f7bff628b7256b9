/*
 * Tests EditActivity, opened on the faceTemp folder, together with the MpFaceJNI engine. A
 * Host.Display draws the screen's MPSurfaceView at 320 by 400. setUp clears the engine before
 * launching, and tearDown closes the display and then destroys the activity. touch sends a tap and
 * then waits past the screen's once-a-second poll of the engine's selection, so view changes can
 * be checked right after it.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.velvavan.glView.MPSurfaceView;
import com.velvavan.mpLib.MpFaceJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    private ActivityController<EditActivity> controller;
    private EditActivity edit;
    private MPSurfaceView surface;
    private Host.Display display;
    private String faceFolder;

    @Before
    public void setUp() throws Exception {
        HomeActivity.sInitialized = true;
        // Clears any face an earlier test left in the engine, so readiness checks start from
        // nothing.
        MpFaceJNI.release();
        faceFolder = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir() + "/faceTemp";
        controller = Robolectric.buildActivity(EditActivity.class,
                new Intent().putExtra("FACE_FOLDER", faceFolder)).setup();
        edit = controller.get();
        surface = edit.findViewById(R.id.mpSurfaceView);
        // All touch coordinates below lie inside this 320 by 400 surface.
        display = new Host.Display(surface, 320, 400);
    }

    @After
    public void tearDown() throws Exception {
        display.close();
        controller.pause().stop().destroy();
    }

    private void touch(float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same time and place make a single tap.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Thread.sleep(1200); // the screen polls the engine's selection once a second
        // Then runs the main-thread work that the poll posted.
        Host.idleUntil(() -> true);
    }

    @Test
    public void doneBuildsTheAvatarAndItsAgingMask() throws Exception {
        Host.tap(edit, edit.getString(R.string.Done));
        Host.idleUntil(edit::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(MpFaceJNI.isFaceReady());
        // The aging mask can be loaded from the face folder, so Done wrote it there.
        assertTrue(MpFaceJNI.loadAgingMask(faceFolder));
    }

    @Test
    public void theEyePanelFollowsTheEnginesSelection() throws Exception {
        // Idles the display twice, with a pause between, so the screen's setup after the first
        // drawn frame has happened before the panel is checked.
        Host.glIdle(surface);
        Thread.sleep(300); // the editor is set up once the display has drawn
        Host.glIdle(surface);
        View eyePanel = edit.findViewById(R.id.eyeEditView);
        assertEquals(View.INVISIBLE, eyePanel.getVisibility());

        // At (100, 50), near the top of the 400-high surface, the engine is expected to select an
        // eye edit.
        touch(100, 50);
        assertTrue(MpFaceJNI.isSelectedEyeEdit());
        assertEquals(View.VISIBLE, eyePanel.getVisibility());
        Host.tap(edit, "4");

        // At (100, 390), near the bottom, the tap is expected to clear the eye selection.
        touch(100, 390);
        // Moves the main looper on one second, so the polling timer fires and hides the panel.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, eyePanel.getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.okMenuView).getVisibility());
    }

    @Test
    public void aRotationStopsThePollingTimerOfTheScreenItDestroys() {
        controller.recreate();
        // recreate destroys this instance, and its timer field must be nulled.
        assertNull(edit.mTimer);
    }

    @Test
    public void aScreenRestoredIntoAFreshProcessRestartsTheAppAndFinishes() {
        Host.assertRestartsTheApp(EditActivity.class);
    }

    @Test
    public void backAsksBeforeCancellingAndGoesHomeWhenNoFaceWasMade() {
        edit.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the cancel.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);

        Intent home = shadowOf(edit).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to the existing home screen rather than stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
