// Stand-in for the Carto Mobile SDK's VectorEditEventListener: told about selection and point drags on an EditableVectorLayer.
package com.carto.layers;

import com.carto.geometry.Geometry;
import com.carto.styles.PointStyle;
import com.carto.ui.VectorElementDragInfo;
import com.carto.vectorelements.VectorElement;

public abstract class VectorEditEventListener {
    public boolean onElementSelect(VectorElement element) {
        return true;
    }

    public void onElementDeselected(VectorElement element) {
    }

    public void onElementModify(VectorElement element, Geometry geometry) {
    }

    public void onElementDelete(VectorElement element) {
    }

    public VectorElementDragResult onDragStart(VectorElementDragInfo dragInfo) {
        return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
    }

    public VectorElementDragResult onDragMove(VectorElementDragInfo dragInfo) {
        return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
    }

    public VectorElementDragResult onDragEnd(VectorElementDragInfo dragInfo) {
        return VectorElementDragResult.VECTOR_ELEMENT_DRAG_RESULT_MODIFY;
    }

    public PointStyle onSelectDragPointStyle(VectorElement element, VectorElementDragPointStyle dragPointStyle) {
        return null;
    }

    /**
     * Does nothing in this stub, whereas in the SDK's bindings delete() releases the native object
     * behind the listener.
     */
    public void delete() {
    }
}
