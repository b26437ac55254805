// Stand-in for the Carto Mobile SDK's BillboardStyleBuilder: base of marker and text style builders.
package com.carto.styles;

public abstract class BillboardStyleBuilder extends StyleBuilder {
    boolean causesOverlap = true;
    int placementPriority;
    BillboardOrientation orientationMode = BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA;
    boolean scaleWithDPI = true;
    float verticalOffset;
    AnimationStyle animationStyle;

    public void setCausesOverlap(boolean causesOverlap) {
        this.causesOverlap = causesOverlap;
    }

    public void setPlacementPriority(int placementPriority) {
        this.placementPriority = placementPriority;
    }

    public void setOrientationMode(BillboardOrientation orientationMode) {
        this.orientationMode = orientationMode;
    }

    public void setScaleWithDPI(boolean scaleWithDPI) {
        this.scaleWithDPI = scaleWithDPI;
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public void setAnimationStyle(AnimationStyle animationStyle) {
        this.animationStyle = animationStyle;
    }
}
