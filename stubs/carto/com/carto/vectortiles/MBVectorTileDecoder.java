// Stand-in for the Carto Mobile SDK's MBVectorTileDecoder: keeps its style set (nothing is decoded).
package com.carto.vectortiles;

import com.carto.styles.CartoCSSStyleSet;

public class MBVectorTileDecoder {
    private final CartoCSSStyleSet styleSet;

    public MBVectorTileDecoder(CartoCSSStyleSet styleSet) {
        this.styleSet = styleSet;
    }

    public CartoCSSStyleSet getCartoCSSStyleSet() {
        return styleSet;
    }
}
