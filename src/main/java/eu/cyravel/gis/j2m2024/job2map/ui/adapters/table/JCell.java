/*
 * Wraps one table cell's map Variant; getContent and getData both return its string form, and
 * setData replaces the wrapped value.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters.table;

import com.carto.core.Variant;

public class JCell {
    private Variant mData;

    public JCell(Variant variant) {
        this.mData = variant;
    }

    public Object getContent() {
        return mData.getString();
    }

    public Object getData() {
        return mData.getString();
    }

    public void setData(Variant value) {
        this.mData = value;
    }
}
