/*
 * Robolectric tests for SplashActivity. On start it copies asset resources into files/res and then
 * opens HomeActivity; when there is no room or the copy fails, it shows a dialog instead.
 * Host.idleUntil drives pending work until a condition holds. Two tests change
 * ShadowAssetFolders.sReadLimit, which shapes every asset read. Because that field is static, they
 * restore it in finally so the change cannot carry into later tests.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashCopiesTheResourcesThenOpensHome() {
        Host.registerStorage(500);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The test waits for isFinishing because the splash only opens the next screen once it is
        // done.
        Host.idleUntil(splash::isFinishing);

        assertEquals(HomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        File res = new File(splash.getFilesDir(), "res");
        // These files lie two and three folders deep, so the check shows that nested asset folders
        // were walked, not only the top level.
        assertTrue(new File(res, "items/hair/item_order.txt").isFile());
        assertTrue(new File(res, "face/face.bin").isFile());
    }

    @Test
    public void shortAssetReadsAreCopiedByteForByte() throws Exception {
        Host.registerStorage(500);
        // Each asset read now returns at most 100 bytes. A copy that trusted one read to fill its
        // buffer would come out shorter than the source or scrambled.
        ShadowAssetFolders.sReadLimit = 100;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Host.idleUntil(splash::isFinishing);
            // The relative path is resolved against the test run's working directory. Byte
            // equality is checked against the asset source itself.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/res/face/face.jpg")),
                    Files.readAllBytes(new File(splash.getFilesDir(), "res/face/face.jpg").toPath()));
        } finally {
            ShadowAssetFolders.sReadLimit = Integer.MAX_VALUE;
        }
    }

    @Test
    public void aFailedCopyIsRemovedAndStopsWithAMessage() {
        Host.registerStorage(500);
        // A limit of 0 makes every asset read throw an IOException.
        ShadowAssetFolders.sReadLimit = 0;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // On failure the splash does not finish, so the test waits for a dialog instead.
            Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(splash.getString(R.string.CopyFailed), message.getText().toString());
            assertNull(shadowOf(splash).getNextStartedActivity());
            // The partly copied res folder must be gone, as well as no next screen being started.
            assertFalse(new File(splash.getFilesDir(), "res").exists());
        } finally {
            ShadowAssetFolders.sReadLimit = Integer.MAX_VALUE;
        }
    }

    @Test
    public void belowThirtyMegabytesItStopsWithAMessageThatCannotBeDismissed() throws Exception {
        // 29 sits just under the thirty-megabyte floor named in the test.
        Host.registerStorage(29);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.NoSpaceLeft), message.getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // A real sleep followed by one idle gives any delayed work a chance to run before the test
        // checks that nothing followed the dialog.
        Thread.sleep(1500);
        Host.idleUntil(() -> true);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(new File(splash.getFilesDir(), "res").exists());
    }
}
