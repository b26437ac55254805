/*
 * Holds the edit settings for a layer: a geometry type string that is fixed at construction, plus
 * polygon and multi flags that stay false until they are set.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

public class JEditConfig {
    private final String geometryType;

    private boolean polygon = false;

    private boolean multi = false;

    public JEditConfig(String geometryType) {
        this.geometryType = geometryType;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public boolean isPolygon() {
        return polygon;
    }

    public void setPolygon(boolean polygon) {
        this.polygon = polygon;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
