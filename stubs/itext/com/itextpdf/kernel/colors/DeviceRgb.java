// Stand-in for iText 7's DeviceRgb: an RGB colour from 0-255 channels.
package com.itextpdf.kernel.colors;

public class DeviceRgb extends Color {
    public DeviceRgb(int r, int g, int b) {
        super(new float[]{r / 255f, g / 255f, b / 255f});
    }
}
