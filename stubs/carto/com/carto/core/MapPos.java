// Stand-in for the Carto Mobile SDK's MapPos: a map position (x, y, z) in some projection.
package com.carto.core;

public class MapPos {
    private double x;
    private double y;
    private double z;

    public MapPos() {
    }

    public MapPos(double x, double y) {
        this(x, y, 0);
    }

    public MapPos(double x, double y, double z) {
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

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public MapPos add(MapVec v) {
        return new MapPos(x + v.getX(), y + v.getY(), z + v.getZ());
    }

    public MapVec sub(MapPos p) {
        return new MapVec(x - p.x, y - p.y, z - p.z);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapPos)) {
            return false;
        }
        MapPos p = (MapPos) o;
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y) * 17 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "MapPos [x=" + num(x) + ", y=" + num(y) + ", z=" + num(z) + "]";
    }

    // number text as the native SDK prints it: lower-case nan/inf
    static String num(double d) {
        if (Double.isNaN(d)) {
            return "nan";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "inf" : "-inf";
        }
        return Double.toString(d);
    }

    /**
     * Does nothing in this stub. In the Carto SDK it frees the native object, and the Java object
     * must not be used after that.
     */
    public void delete() {
    }
}
