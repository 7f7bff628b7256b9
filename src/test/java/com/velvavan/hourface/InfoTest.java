/*
 * Robolectric test of the info screen. Each link is tapped in turn and the intent it starts is
 * checked. Three view intents carry the page addresses, and Mail starts a chooser around a send
 * intent. That send intent holds the support address as its first recipient and a body with a
 * device block and the app's name and version.
 */
package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void linksOpenAndMailCarriesTheDeviceBlock() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        Host.tap(info, info.getString(R.string.Twitter));
        assertEquals("https://twitter.com/ExampleStudio", shadowOf(info).getNextStartedActivity().getDataString());
        Host.tap(info, info.getString(R.string.Facebook));
        assertEquals("https://facebook.com/ExampleStudio/", shadowOf(info).getNextStartedActivity().getDataString());
        Host.tap(info, info.getString(R.string.Website));
        assertEquals("https://www.studio.example", shadowOf(info).getNextStartedActivity().getDataString());

        Host.tap(info, info.getString(R.string.Mail));
        // Mail goes through a chooser, so the send intent is read from the chooser's EXTRA_INTENT
        // extra.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the assertion message, so a failure prints the whole text.
        assertTrue(body, body.contains("Device:") && body.contains("App:\nHourFace 4.5.2"));
    }
}
