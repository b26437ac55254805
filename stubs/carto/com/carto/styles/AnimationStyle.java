// Stand-in for the Carto Mobile SDK's AnimationStyle: keeps the phase-in settings (nothing is animated).
package com.carto.styles;

public class AnimationStyle {
    private final float phaseInDuration;
    private final AnimationType sizeAnimationType;

    AnimationStyle(AnimationStyleBuilder b) {
        phaseInDuration = b.phaseInDuration;
        sizeAnimationType = b.sizeAnimationType;
    }

    public float getPhaseInDuration() {
        return phaseInDuration;
    }

    public AnimationType getSizeAnimationType() {
        return sizeAnimationType;
    }
}
