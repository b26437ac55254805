// Stand-in for the Carto Mobile SDK's EditableVectorLayer: a vector layer with one selected element whose
// points can be dragged; selection and edits go to its VectorEditEventListener.
package com.carto.layers;

import com.carto.datasources.VectorDataSource;
import com.carto.vectorelements.VectorElement;

public class EditableVectorLayer extends VectorLayer {
    private VectorEditEventListener editListener;
    private VectorElement selected;

    public EditableVectorLayer(VectorDataSource dataSource) {
        super(dataSource);
    }

    public VectorEditEventListener getVectorEditEventListener() {
        return editListener;
    }

    public void setVectorEditEventListener(VectorEditEventListener listener) {
        this.editListener = listener;
    }

    public VectorElement getSelectedVectorElement() {
        return selected;
    }

    // the listener may refuse the selection (onElementSelect returning false)
    public void setSelectedVectorElement(VectorElement element) {
        VectorEditEventListener l = editListener;
        VectorElement old = selected;
        if (element == old) {
            return;
        }
        selected = element;
        if (element != null && l != null && !l.onElementSelect(element)) {
            selected = old;
            return;
        }
        if (old != null && l != null) {
            l.onElementDeselected(old);
        }
    }
}
