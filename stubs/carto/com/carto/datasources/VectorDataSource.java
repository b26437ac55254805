// Stand-in for the Carto Mobile SDK's VectorDataSource: supplies the vector elements of a view area.
package com.carto.datasources;

import com.carto.components.Layers;
import com.carto.core.MapBounds;
import com.carto.datasources.components.VectorData;
import com.carto.projections.Projection;
import com.carto.renderers.components.CullState;
import com.carto.vectorelements.VectorElementVector;

public abstract class VectorDataSource {
    private final Projection projection;

    protected VectorDataSource(Projection projection) {
        this.projection = projection;
    }

    public Projection getProjection() {
        return projection;
    }

    public MapBounds getDataExtent() {
        return projection.getBounds();
    }

    public VectorData loadElements(CullState cullState) {
        return new VectorData(new VectorElementVector());
    }

    /**
     * This stub passes the change to every live layer list, while the SDK notifies only the
     * listeners registered on this data source.
     */
    public void notifyElementsChanged() {
        Layers.changed(this);
    }
}
