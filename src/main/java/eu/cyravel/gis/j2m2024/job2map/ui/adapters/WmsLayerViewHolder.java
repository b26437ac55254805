/*
 * Holds the card and text view of one list row, each looked up once in the constructor so binding
 * code can set them without calling findViewById again.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;

public class WmsLayerViewHolder extends RecyclerView.ViewHolder {
    public CardView    cv_item;
    public TextView    textView;



    public WmsLayerViewHolder(View itemView) {
        super(itemView);
        cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        textView = (TextView) itemView.findViewById(R.id.textView);
    }
}
