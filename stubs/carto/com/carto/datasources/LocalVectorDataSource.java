// Stand-in for the Carto Mobile SDK's LocalVectorDataSource: an in-memory list of vector elements.
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.datasources.components.VectorData;
import com.carto.projections.Projection;
import com.carto.renderers.components.CullState;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

public class LocalVectorDataSource extends VectorDataSource {
    private final VectorElementVector elements = new VectorElementVector();

    public LocalVectorDataSource(Projection projection) {
        super(projection);
    }

    public void add(VectorElement element) {
        synchronized (elements) {
            elements.add(element);
        }
        notifyElementsChanged();
    }

    public void addAll(VectorElementVector list) {
        synchronized (elements) {
            elements.addAll(list);
        }
        notifyElementsChanged();
    }

    public boolean remove(VectorElement element) {
        boolean removed;
        synchronized (elements) {
            removed = elements.remove(element);
        }
        notifyElementsChanged();
        return removed;
    }

    public boolean removeAll(VectorElementVector list) {
        boolean removed;
        synchronized (elements) {
            removed = elements.removeAll(list);
        }
        notifyElementsChanged();
        return removed;
    }

    public void clear() {
        synchronized (elements) {
            elements.clear();
        }
        notifyElementsChanged();
    }

    public VectorElementVector getAll() {
        VectorElementVector copy = new VectorElementVector();
        synchronized (elements) {
            copy.addAll(elements);
        }
        return copy;
    }

    @Override
    public MapBounds getDataExtent() {
        MapBounds bounds = new MapBounds();
        for (VectorElement element : getAll()) {
            bounds.expandToContain(element.getBounds());
        }
        return bounds;
    }

    // the visible elements that meet the view area
    @Override
    public VectorData loadElements(CullState cullState) {
        MapBounds area = cullState.getProjectionEnvelope(getProjection()).getBounds();
        VectorElementVector result = new VectorElementVector();
        for (VectorElement element : getAll()) {
            if (element.isVisible() && element.getGeometry() != null && area.intersects(element.getBounds())) {
                result.add(element);
            }
        }
        return new VectorData(result);
    }
}
