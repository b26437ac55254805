/*
 * Holds the JField behind one column header. The header shows the field's alias, and getField
 * exposes the whole field for callers that need more than the label.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters.table;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;

public class JColumnHeader {
    private JField jField;

    public JColumnHeader(JField jField) {
        this.jField = jField;
    }

    public Object getContent() {
        return jField.getFieldAlias();
    }

    public Object getData() {
        return jField.getFieldAlias();
    }

    public JField getField() {
        return this.jField;
    }

    public void setData(JField jField) {
        this.jField = jField;
    }
}
