package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvavan.glView.MPRender;
import com.velvavan.glView.MPSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to the test: storage sizes, waiting for the app's
 * background threads, and reading what a screen shows.
 */
public class Host {

    /**
     * Creates the screen as Android does in a process restored straight into it, and checks that
     * it starts the app anew and finishes.
     */
    public static void assertRestartsTheApp(Class<? extends Activity> screen) {
        HomeActivity.sInitialized = false;
        Activity activity = Robolectric.buildActivity(screen).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Registers the data directory and external storage with the given free space. */
    public static void registerStorage(int freeMB) {
        int blocks = freeMB * 256; // 4 KiB blocks
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    /** The assets' res folder where the first launch puts it, in the app's files. */
    public static String installResources(android.content.Context context) throws IOException {
        Path from = Paths.get("src/main/assets/res");
        Path to = Paths.get(context.getFilesDir().getPath(), "res");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toString();
    }

    /**
     * The display's part: Robolectric gives a GLSurfaceView no surface, so this thread sizes the
     * renderer and draws frames as the view's GL thread would.
     */
    public static class Display implements AutoCloseable {
        private volatile boolean mRunning = true;
        private final Thread mThread;

        public Display(MPSurfaceView view, int width, int height) {
            MPRender renderer = view.getRenderer();
            mThread = new Thread(() -> {
                renderer.onSurfaceChanged(null, width, height);
                while (mRunning) renderer.onDrawFrame(null);
            });
            mThread.start();
        }

        @Override
        public void close() throws InterruptedException {
            mRunning = false;
            mThread.join();
        }
    }

    /** Waits until the view's GL thread has run every event queued before this call. */
    public static void glIdle(MPSurfaceView view) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("GL thread stuck");
    }

    /** Runs the main looper until the condition holds, as background threads post to it. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the visible view that shows this text, as a user would. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible TextViews (buttons included) of a screen. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
