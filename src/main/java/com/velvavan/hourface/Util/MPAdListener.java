package com.velvavan.hourface.Util;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * Banner listener of the screens; it only logs the load event.
 */
public class MPAdListener extends AdListener {
    private static final String TAG = "MPAdListener";

    @Override
    public void onAdLoaded() {
        Log.d(TAG, "onAdLoaded");
    }
}
