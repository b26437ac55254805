// Stand-in for the Carto Mobile SDK's VectorData: the elements a vector data source loaded.
package com.carto.datasources.components;

import com.carto.vectorelements.VectorElementVector;

public class VectorData {
    private final VectorElementVector elements;

    public VectorData(VectorElementVector elements) {
        this.elements = elements;
    }

    public VectorElementVector getElements() {
        return elements;
    }
}
