// Stand-in for the Carto Mobile SDK's MapVec: a map vector (x, y, z).
package com.carto.core;

public class MapVec {
    private final double x;
    private final double y;
    private final double z;

    public MapVec(double x, double y) {
        this(x, y, 0);
    }

    public MapVec(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    @Override
    public String toString() {
        return "MapVec [x=" + MapPos.num(x) + ", y=" + MapPos.num(y) + ", z=" + MapPos.num(z) + "]";
    }
}
