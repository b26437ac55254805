// Stand-in for the Carto Mobile SDK's VectorElementEventListener: told about clicks on a layer's elements.
package com.carto.layers;

import com.carto.ui.VectorElementClickInfo;

public abstract class VectorElementEventListener {
    // true stops the click from reaching other elements and the map
    public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
        return false;
    }
}
