// Stand-in for iText 7's layout Image: an OpenPDF image with its own scale and rotation.
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.layout.ElementPropertyContainer;

public class Image extends ElementPropertyContainer<Image> {
    private final com.lowagie.text.Image image;

    public Image(ImageData data) {
        image = data.copy();
    }

    public float getImageWidth() {
        // After scaleToFit this and getImageHeight give scaled sizes; iText's getters keep the
        // image's own size.
        return image.getPlainWidth();
    }

    public float getImageHeight() {
        return image.getPlainHeight();
    }

    public Image scaleToFit(float width, float height) {
        image.scaleToFit(width, height);
        return this;
    }

    public Image setRotationAngle(double radians) {
        image.setRotation((float) radians);
        return this;
    }

    public com.lowagie.text.Image toPdf(Object defaultAlignment) {
        Object alignment = props.getOrDefault("horizontalAlignment", defaultAlignment);
        image.setAlignment("CENTER".equals(String.valueOf(alignment)) ? com.lowagie.text.Image.MIDDLE
                : "RIGHT".equals(String.valueOf(alignment)) ? com.lowagie.text.Image.RIGHT : com.lowagie.text.Image.LEFT);
        return image;
    }
}
