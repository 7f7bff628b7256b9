/*
 * Builds a plain ad request with no extras set.
 */
package com.velvavan.hourface.Util;

import com.google.android.gms.ads.AdRequest;

public class AdUtils {

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }
}
