// Stand-in for iText 7's ColorConstants: the named colours the app uses.
package com.itextpdf.kernel.colors;

public final class ColorConstants {
    public static final Color BLUE = new DeviceRgb(0, 0, 255);
    public static final Color GRAY = new DeviceRgb(128, 128, 128);

    private ColorConstants() {
    }
}
