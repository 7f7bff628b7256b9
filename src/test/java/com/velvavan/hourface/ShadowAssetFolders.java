package com.velvavan.hourface;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Host fix: Robolectric's AssetManager.list names every file below a folder, path and all, where
 * Android names the folder's own entries, as the app expects. A test may also limit what one read
 * of an asset stream hands back, as a compressed asset's stream may, or make reads fail.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {
    /** Bytes one asset read hands back at most; 0 makes every read fail. */
    public static int sReadLimit = Integer.MAX_VALUE;

    @Implementation
    protected static int nativeAssetRead(long asset, byte[] b, int off, int len) throws IOException {
        if (sReadLimit == 0) throw new IOException("asset read failed");
        return ShadowArscAssetManager10.nativeAssetRead(asset, b, off, Math.min(len, sReadLimit));
    }

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) return null;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String name : all) {
            names.add(name.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
