// Stand-in for iText 7's Glyph: a character code point, as read by split-character checks.
package com.itextpdf.io.font.otf;

public class Glyph {
    private final int unicode;

    public Glyph(int unicode) {
        this.unicode = unicode;
    }

    public int getUnicode() {
        return unicode;
    }

    public boolean hasValidUnicode() {
        return unicode > -1;
    }
}
