package com.velvavan.hourface;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Reads the message of the dialog on screen. */
public class TextViewText {

    public static void assertMessage(String expected) {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(expected, message.getText().toString());
    }
}
