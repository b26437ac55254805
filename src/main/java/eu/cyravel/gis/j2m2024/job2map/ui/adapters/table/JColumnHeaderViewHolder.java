/*
 * Column header counterpart of the cell view holder. setColumnHeader writes the field alias into
 * the header TextView and resets the container to wrap content so the header width follows the new
 * label.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters.table;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter.recyclerview.holder.AbstractViewHolder;

public class JColumnHeaderViewHolder extends AbstractViewHolder {

    private final TextView column_header_textview;
    private final LinearLayout column_header_container;

    public JColumnHeaderViewHolder(View itemView) {
        super(itemView);
        column_header_textview = (TextView) itemView.findViewById(R.id.column_header_textView);
        column_header_container = (LinearLayout) itemView.findViewById(R.id.column_header_container);
    }

    /**
     * Call this on every rebind, because the holder keeps no reference to the header and only the
     * views hold the last label. A null alias is shown as the text "null".
     */
    public void setColumnHeader(JColumnHeader header) {
        // Bind the header data with the column header TextView
        column_header_textview.setText(String.valueOf(header.getData()));

        // It is necessary to remeasure itself.
        column_header_container.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        column_header_textview.requestLayout();
    }
}
