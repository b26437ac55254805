// Stand-in for the Carto Mobile SDK's CartoCSSStyleSet: keeps the CartoCSS text (nothing is compiled).
package com.carto.styles;

public class CartoCSSStyleSet {
    private final String cartoCSS;

    public CartoCSSStyleSet(String cartoCSS) {
        this.cartoCSS = cartoCSS;
    }

    public String getCartoCSS() {
        return cartoCSS;
    }
}
