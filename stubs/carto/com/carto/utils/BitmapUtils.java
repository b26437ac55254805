// Stand-in for the Carto Mobile SDK's BitmapUtils: conversions between Carto and Android bitmaps, asset loading.
package com.carto.utils;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.carto.graphics.Bitmap;

import java.io.InputStream;

public class BitmapUtils {
    public static Bitmap createBitmapFromAndroidBitmap(android.graphics.Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new Bitmap(w, h, pixels);
    }

    public static android.graphics.Bitmap createAndroidBitmapFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = (int) bitmap.getWidth();
        int h = (int) bitmap.getHeight();
        if (w == 0 || h == 0) {
            return android.graphics.Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), android.graphics.Bitmap.Config.ARGB_8888);
        }
        return android.graphics.Bitmap.createBitmap(bitmap.getPixels(), w, h, android.graphics.Bitmap.Config.ARGB_8888);
    }

    // null when the asset is missing or no application is running
    public static Bitmap loadBitmapFromAssets(String assetPath) {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            try (InputStream in = context.getAssets().open(assetPath)) {
                return createBitmapFromAndroidBitmap(BitmapFactory.decodeStream(in));
            }
        } catch (Exception e) {
            return null;
        }
    }
}
