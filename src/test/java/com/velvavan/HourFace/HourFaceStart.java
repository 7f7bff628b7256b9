package com.velvavan.HourFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The older screen's start under Robolectric, run by the README's second start command (not part
 * of the tests): the host's part, then HourFace launched; it prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class HourFaceStart {

    @Test
    public void start() throws Exception {
        HourFace screen = HourFaceHost.launch().get();
        String[] files = screen.getFilesDir().list();
        Arrays.sort(files);
        System.out.println("Up: " + screen.getClass().getSimpleName() + ", drawing the face at age "
                + screen.mGLView.mRenderer.age + "; working folder: " + String.join(", ", files));
    }
}
