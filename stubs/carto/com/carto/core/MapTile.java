// Stand-in for the Carto Mobile SDK's MapTile: tile column x, row y (0 = northernmost), zoom.
package com.carto.core;

public class MapTile {
    private final int x;
    private final int y;
    private final int zoom;
    private final int frameNr;

    public MapTile(int x, int y, int zoom, int frameNr) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.frameNr = frameNr;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    public int getFrameNr() {
        return frameNr;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapTile && ((MapTile) o).x == x && ((MapTile) o).y == y && ((MapTile) o).zoom == zoom
                && ((MapTile) o).frameNr == frameNr;
    }

    @Override
    public int hashCode() {
        return ((zoom * 31 + x) * 31 + y) * 31 + frameNr;
    }

    @Override
    public String toString() {
        return "MapTile [x=" + x + ", y=" + y + ", zoom=" + zoom + "]";
    }
}
