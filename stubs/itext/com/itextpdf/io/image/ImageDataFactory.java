// Stand-in for iText 7's ImageDataFactory: reads a JPEG/PNG/GIF file through OpenPDF; a file that
// is missing or not an image throws, as in iText.
package com.itextpdf.io.image;

public final class ImageDataFactory {
    private ImageDataFactory() {
    }

    public static ImageData create(String filename) {
        try {
            return new ImageData(com.lowagie.text.Image.getInstance(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(filename))));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read image " + filename, e);
        }
    }
}
