// Stand-in for the Carto Mobile SDK's ScreenPos: a position in view pixels.
package com.carto.core;

public class ScreenPos {
    private final float x;
    private final float y;

    public ScreenPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "ScreenPos [x=" + x + ", y=" + y + "]";
    }
}
