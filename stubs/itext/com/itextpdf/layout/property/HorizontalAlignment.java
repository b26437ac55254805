// Stand-in for iText 7's HorizontalAlignment.
package com.itextpdf.layout.property;

public enum HorizontalAlignment {
    LEFT, CENTER, RIGHT
}
