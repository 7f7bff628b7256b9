package com.velvavan.hourface;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Host fix: Robolectric's AssetManager.list names every file below a folder, path and all, where
 * Android names the folder's own entries, as the app expects.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {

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
