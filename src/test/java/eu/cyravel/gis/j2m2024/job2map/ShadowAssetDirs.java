package eu.cyravel.gis.j2m2024.job2map;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.Arrays;

/**
 * Android's AssetManager.list(dir) names the files and folders directly in dir; Robolectric's lists every file below
 * it as a path ("standard/circle.png"). This gives the device's answer: each entry cut at its first '/', once.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetDirs extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        return all == null ? null : Arrays.stream(all).map(n -> n.contains("/") ? n.substring(0, n.indexOf('/')) : n).distinct().toArray(String[]::new);
    }
}
