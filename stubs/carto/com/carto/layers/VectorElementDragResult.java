// Stand-in for the Carto Mobile SDK's VectorElementDragResult enum.
package com.carto.layers;

public enum VectorElementDragResult {
    VECTOR_ELEMENT_DRAG_RESULT_IGNORE, VECTOR_ELEMENT_DRAG_RESULT_STOP, VECTOR_ELEMENT_DRAG_RESULT_MODIFY, VECTOR_ELEMENT_DRAG_RESULT_DELETE
}
