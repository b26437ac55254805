// Stand-in for the Carto Mobile SDK's VectorElementDragPointStyle enum.
package com.carto.layers;

public enum VectorElementDragPointStyle {
    VECTOR_ELEMENT_DRAG_POINT_STYLE_NORMAL, VECTOR_ELEMENT_DRAG_POINT_STYLE_VIRTUAL, VECTOR_ELEMENT_DRAG_POINT_STYLE_SELECTED
}
