// Stand-in for the Carto Mobile SDK's MapBounds: an axis-aligned box of map positions.
package com.carto.core;

public class MapBounds {
    private MapPos min;
    private MapPos max;

    // empty bounds: min at +infinity, max at -infinity
    public MapBounds() {
        double inf = Double.POSITIVE_INFINITY;
        min = new MapPos(inf, inf, inf);
        max = new MapPos(-inf, -inf, -inf);
    }

    public MapBounds(MapPos a, MapPos b) {
        min = new MapPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        max = new MapPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public MapPos getMin() {
        return min;
    }

    public MapPos getMax() {
        return max;
    }

    public MapPos getCenter() {
        return new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2, (min.getZ() + max.getZ()) / 2);
    }

    public MapVec getDelta() {
        return new MapVec(max.getX() - min.getX(), max.getY() - min.getY(), max.getZ() - min.getZ());
    }

    public boolean isEmpty() {
        return !(min.getX() <= max.getX() && min.getY() <= max.getY());
    }

    public boolean contains(MapPos p) {
        return p.getX() >= min.getX() && p.getX() <= max.getX() && p.getY() >= min.getY() && p.getY() <= max.getY();
    }

    public boolean contains(MapBounds b) {
        return contains(b.min) && contains(b.max);
    }

    public boolean intersects(MapBounds b) {
        return !isEmpty() && !b.isEmpty() && b.min.getX() <= max.getX() && b.max.getX() >= min.getX()
                && b.min.getY() <= max.getY() && b.max.getY() >= min.getY();
    }

    public void expandToContain(MapPos p) {
        min = new MapPos(Math.min(min.getX(), p.getX()), Math.min(min.getY(), p.getY()), Math.min(min.getZ(), p.getZ()));
        max = new MapPos(Math.max(max.getX(), p.getX()), Math.max(max.getY(), p.getY()), Math.max(max.getZ(), p.getZ()));
    }

    public void expandToContain(MapBounds b) {
        if (!b.isEmpty()) {
            expandToContain(b.min);
            expandToContain(b.max);
        }
    }

    public void shrinkToIntersection(MapBounds b) {
        min = new MapPos(Math.max(min.getX(), b.min.getX()), Math.max(min.getY(), b.min.getY()), Math.max(min.getZ(), b.min.getZ()));
        max = new MapPos(Math.min(max.getX(), b.max.getX()), Math.min(max.getY(), b.max.getY()), Math.min(max.getZ(), b.max.getZ()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapBounds && min.equals(((MapBounds) o).min) && max.equals(((MapBounds) o).max);
    }

    @Override
    public int hashCode() {
        return min.hashCode() * 31 + max.hashCode();
    }

    @Override
    public String toString() {
        return "MapBounds [minPos=" + min + ", maxPos=" + max + "]";
    }
}
