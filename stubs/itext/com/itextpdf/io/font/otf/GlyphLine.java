// Stand-in for iText 7's GlyphLine: a list of glyphs read by index.
package com.itextpdf.io.font.otf;

import java.util.List;

public class GlyphLine {
    private final List<Glyph> glyphs;

    public GlyphLine(List<Glyph> glyphs) {
        this.glyphs = glyphs;
    }

    public Glyph get(int index) {
        return glyphs.get(index);
    }
}
