// Stand-in for the Carto Mobile SDK's BillboardStyle: base of marker and text styles.
package com.carto.styles;

public abstract class BillboardStyle extends Style {
    private final boolean causesOverlap;
    private final int placementPriority;
    private final BillboardOrientation orientationMode;
    private final boolean scaleWithDPI;
    private final float verticalOffset;
    private final AnimationStyle animationStyle;

    BillboardStyle(BillboardStyleBuilder b) {
        super(b);
        causesOverlap = b.causesOverlap;
        placementPriority = b.placementPriority;
        orientationMode = b.orientationMode;
        scaleWithDPI = b.scaleWithDPI;
        verticalOffset = b.verticalOffset;
        animationStyle = b.animationStyle;
    }

    public boolean isCausesOverlap() {
        return causesOverlap;
    }

    public int getPlacementPriority() {
        return placementPriority;
    }

    public BillboardOrientation getOrientationMode() {
        return orientationMode;
    }

    public boolean isScaleWithDPI() {
        return scaleWithDPI;
    }

    public float getVerticalOffset() {
        return verticalOffset;
    }

    public AnimationStyle getAnimationStyle() {
        return animationStyle;
    }
}
