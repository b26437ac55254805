// Stand-in for the Carto Mobile SDK's VectorElement: id, meta data, visibility and geometry of a map element.
package com.carto.vectorelements;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.geometry.Geometry;

public abstract class VectorElement {
    private long id = -1;
    private StringVariantMap metaData = new StringVariantMap();
    private boolean visible = true;

    public abstract Geometry getGeometry();

    public MapBounds getBounds() {
        return getGeometry().getBounds();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StringVariantMap getMetaData() {
        return new StringVariantMap(metaData);
    }

    public void setMetaData(StringVariantMap metaData) {
        this.metaData = new StringVariantMap(metaData);
    }

    public boolean containsMetaDataKey(String key) {
        return metaData.has_key(key);
    }

    public Variant getMetaDataElement(String key) {
        return metaData.has_key(key) ? metaData.get(key) : new Variant();
    }

    public void setMetaDataElement(String key, Variant value) {
        metaData.set(key, value);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Empty in this stub, so nothing is released; in the SDK, as in other SWIG-generated proxies,
     * delete frees the native object.
     */
    public void delete() {
    }
}
