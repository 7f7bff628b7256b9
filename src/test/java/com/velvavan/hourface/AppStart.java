package com.velvavan.hourface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start under Robolectric, run by the README's start command (not part of the tests):
 * the host registers storage and launches SplashActivity, then prints what comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host.registerStorage(500);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Up: " + splash.getClass().getSimpleName() + " " + Host.texts(splash));

        Host.idleUntil(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Copied to " + new File(splash.getFilesDir(), "res") + ": "
                + String.join(", ", new File(splash.getFilesDir(), "res").list()));

        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        Host.idleUntil(() -> true);
        System.out.println("Up: " + home.getClass().getSimpleName() + " " + Host.texts(home));
    }
}
