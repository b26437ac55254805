// Stand-in for the Carto Mobile SDK's AnimationStyleBuilder.
package com.carto.styles;

public class AnimationStyleBuilder {
    float phaseInDuration;
    AnimationType sizeAnimationType = AnimationType.ANIMATION_TYPE_NONE;

    public void setPhaseInDuration(float phaseInDuration) {
        this.phaseInDuration = phaseInDuration;
    }

    public void setSizeAnimationType(AnimationType sizeAnimationType) {
        this.sizeAnimationType = sizeAnimationType;
    }

    public AnimationStyle buildStyle() {
        return new AnimationStyle(this);
    }
}
