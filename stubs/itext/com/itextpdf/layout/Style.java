// Stand-in for iText 7's Style: a reusable set of properties, applied with addStyle.
package com.itextpdf.layout;

public class Style extends ElementPropertyContainer<Style> {
}
