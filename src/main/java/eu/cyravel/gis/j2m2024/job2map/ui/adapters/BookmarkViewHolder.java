/*
 * Holds the views of one bookmark row: a swipe container, the remove area that swiping reveals,
 * the label and the card. The constructor looks each view up once so that binding code can reuse
 * the references.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.R;

public class BookmarkViewHolder extends RecyclerView.ViewHolder {

    public SwipeLayout swipeLayout;
    public RelativeLayout rl_remove;
    public TextView textView;
    public CardView cv_item;

    public BookmarkViewHolder(View view) {
        super(view);

        // Each lookup is cast without a check, so the inflated layout must contain these ids with
        // these view types, or construction throws.
        this.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
        this.rl_remove = (RelativeLayout) view.findViewById(R.id.rl_remove);
        this.textView = (TextView) view.findViewById(R.id.textView);
        this.cv_item = (CardView) view.findViewById(R.id.cv_item);
    }
}
