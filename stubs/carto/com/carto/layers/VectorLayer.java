// Stand-in for the Carto Mobile SDK's VectorLayer: shows the elements of a VectorDataSource and reports clicks on them.
package com.carto.layers;

import com.carto.datasources.VectorDataSource;

public class VectorLayer extends Layer {
    private final VectorDataSource dataSource;
    private VectorElementEventListener listener;

    public VectorLayer(VectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public VectorDataSource getDataSource() {
        return dataSource;
    }

    public VectorElementEventListener getVectorElementEventListener() {
        return listener;
    }

    public void setVectorElementEventListener(VectorElementEventListener listener) {
        this.listener = listener;
    }
}
