package eu.cyravel.gis.j2m2024.job2map.core.compnents;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.Serializable;

/**
 * Common base of jobs, tasks, points, images and videos: a record backed by a map of column values.
 */
public abstract class JComponent extends StringVariantMapHelper implements Serializable {

    protected StringVariantMap map;

    public JComponent(StringVariantMap map) {
        this.map = map;
    }

    public StringVariantMap getMap() {
        return map;
    }

    /**
     * The point geometry as WKT, "" when the record has none.
     */
    public abstract String getWktPoint();
}
