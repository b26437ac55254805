// Stand-in for the Carto Mobile SDK's Bitmap: width, height and ARGB pixels (row-major, top row first).
package com.carto.graphics;

import com.carto.core.BinaryData;
import com.carto.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;

public class Bitmap {
    private final int width;
    private final int height;
    private final int[] pixels;

    public Bitmap(int width, int height, int[] argbPixels) {
        this.width = width;
        this.height = height;
        this.pixels = argbPixels.clone();
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public int[] getPixels() {
        return pixels.clone();
    }

    public Bitmap getSubBitmap(int x, int y, int w, int h) {
        w = Math.max(0, Math.min(w, width - x));
        h = Math.max(0, Math.min(h, height - y));
        int[] sub = new int[w * h];
        for (int row = 0; row < h; row++) {
            System.arraycopy(pixels, (y + row) * width + x, sub, row * w, w);
        }
        return new Bitmap(w, h, sub);
    }

    public BinaryData compressToPNG() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitmapUtils.createAndroidBitmapFromBitmap(this).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return new BinaryData(out.toByteArray());
    }

    /**
     * Returns the same PNG bytes as compressToPNG in this stub, whereas the SDK's
     * compressToInternal writes the bitmap in its own internal format.
     */
    public BinaryData compressToInternal() {
        return compressToPNG();
    }
}
