/*
 * Robolectric tests of the home screen. Each test builds the screen through launch and checks one
 * behaviour. The second app in the list asks before it opens its store page, and Start and Info
 * open the photo and info screens. The banner shows only when a network is active, and back leaves
 * only on the second press. setUp resets the shared static flag and the storage sizes, so every
 * test sees a first start with room to spare.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs before each test. It registers 500 MB free on the data and external storage and clears
     * the static flag. The home screen then runs its first-start work, and the second test checks
     * that the flag is set again.
     */
    @Before
    public void setUp() {
        Host.registerStorage(500);
        HomeActivity.sInitialized = false;
    }

    /**
     * setup() drives create, start and resume. idleUntil with a condition that already holds still
     * idles the main looper once, so work the screen posted while starting has run before any view
     * is read.
     */
    private HomeActivity launch() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.idleUntil(() -> true);
        return home;
    }

    @Test
    public void otherAppAsksBeforeOpeningItsStorePage() {
        HomeActivity home = launch();
        RecyclerView apps = home.findViewById(R.id.appsRecyclerView);
        // Two entries. Position 1 is the other app whose store page the test expects.
        assertEquals(2, apps.getAdapter().getItemCount());

        // Tapping the item's image only shows a confirm dialog. The view intent is started after
        // the positive button is pressed.
        apps.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_imageview_default).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Flushes the work the click posted, so the started intent is recorded before it is read.
        Host.idleUntil(() -> true);

        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.apptwo", store.getDataString());
    }

    @Test
    public void startAndInfoOpenTheirScreensAndTheBannerShowsOnline() {
        HomeActivity home = launch();
        assertEquals(View.VISIBLE, home.findViewById(R.id.adsBar).getVisibility());
        assertTrue(HomeActivity.sInitialized);

        Host.tap(home, home.getString(R.string.Start));
        // getNextStartedActivity takes intents off in start order, so each check sees only the
        // screen its own tap opened.
        assertEquals(PhotoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Host.tap(home, home.getString(R.string.Info));
        assertEquals(InfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBannerIsHiddenOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the state the home screen treats as offline, and it hides the
        // banner.
        shadowOf(manager).setActiveNetworkInfo(null);
        HomeActivity home = launch();
        assertEquals(View.GONE, home.findViewById(R.id.adsBar).getVisibility());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwice() {
        HomeActivity home = launch();
        // The first press shows the exit toast and keeps the screen. Only the second press
        // finishes it.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.ExitApp), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
