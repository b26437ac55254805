/*
 * Holds the TextView of a row header cell. The holder offers no bind method, so code holding it
 * sets the text directly through the public field.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters.table;

import android.view.View;
import android.widget.TextView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter.recyclerview.holder.AbstractViewHolder;

public class JRowHeaderViewHolder extends AbstractViewHolder {

    public final TextView row_header_textview;

    public JRowHeaderViewHolder(View itemView) {
        super(itemView);

        row_header_textview = (TextView) itemView.findViewById(R.id.row_header_textview);
    }

}
