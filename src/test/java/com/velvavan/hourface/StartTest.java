package com.velvavan.hourface;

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

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashCopiesTheResourcesThenOpensHome() {
        Host.registerStorage(500);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Host.idleUntil(splash::isFinishing);

        assertEquals(HomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        File res = new File(splash.getFilesDir(), "res");
        assertTrue(new File(res, "items/hair/item_order.txt").isFile());
        assertTrue(new File(res, "face/face.bin").isFile());
    }

    @Test
    public void belowThirtyMegabytesItStopsWithAMessageThatCannotBeDismissed() throws Exception {
        Host.registerStorage(29);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.NoSpaceLeft), message.getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        Thread.sleep(1500);
        Host.idleUntil(() -> true);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(new File(splash.getFilesDir(), "res").exists());
    }
}
