// Stand-in for iText 7's DefaultSplitCharacters: lines may break after spaces and hyphens.
package com.itextpdf.layout.splitting;

import com.itextpdf.io.font.otf.GlyphLine;

public class DefaultSplitCharacters {
    public boolean isSplitCharacter(GlyphLine text, int glyphPos) {
        int c = text.get(glyphPos).getUnicode();
        return c <= ' ' || c == '-';
    }
}
