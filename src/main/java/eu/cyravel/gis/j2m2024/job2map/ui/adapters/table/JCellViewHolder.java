/*
 * Binds a JCell into a table cell view. The cell's string data goes into the TextView, and the
 * container width is reset to wrap content so the cell resizes to fit each new text.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters.table;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter.recyclerview.holder.AbstractViewHolder;

public class JCellViewHolder extends AbstractViewHolder {

    private final TextView cell_textview;
    private final LinearLayout cell_container;

    public JCellViewHolder(View itemView) {
        super(itemView);

        cell_textview = (TextView) itemView.findViewById(R.id.cell_data);
        cell_container = (LinearLayout) itemView.findViewById(R.id.cell_container);
    }

    /**
     * String.valueOf here takes the Object overload, so a null from getData is shown as the text
     * "null" rather than throwing.
     */
    public void setCell(JCell cell) {
        // Bind cell data with the TextView
        cell_textview.setText(String.valueOf(cell.getData()));

        // It is necessary to remeasure itself.
        cell_container.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Changing the width field alone does not re-measure the view; requestLayout schedules the
        // layout pass that applies it.
        cell_textview.requestLayout();
    }

}
