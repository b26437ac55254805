// Stand-in for the Carto Mobile SDK's MapRange: a closed float range (zoom, tilt).
package com.carto.core;

public class MapRange {
    private final float min;
    private final float max;

    public MapRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public boolean inRange(float v) {
        return v >= min && v <= max;
    }
}
