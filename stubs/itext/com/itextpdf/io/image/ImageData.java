// Stand-in for iText 7's ImageData: a decoded image file, held as an OpenPDF image.
package com.itextpdf.io.image;

public class ImageData {
    private final com.lowagie.text.Image image;

    ImageData(com.lowagie.text.Image image) {
        this.image = image;
    }

    /** A fresh copy, so each layout Image can be scaled on its own. */
    public com.lowagie.text.Image copy() {
        return com.lowagie.text.Image.getInstance(image);
    }
}
