// Stand-in for iText 7's UnitValue: a length in points or percent.
package com.itextpdf.layout.property;

public class UnitValue {
    private final boolean percent;
    private final float value;

    private UnitValue(boolean percent, float value) {
        this.percent = percent;
        this.value = value;
    }

    public static UnitValue createPercentValue(float value) {
        return new UnitValue(true, value);
    }

    public boolean isPercentValue() {
        return percent;
    }

    public float getValue() {
        return value;
    }
}
