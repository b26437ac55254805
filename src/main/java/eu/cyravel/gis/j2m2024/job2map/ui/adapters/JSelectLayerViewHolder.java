/*
 * Holds the views of one selectable-layer row in a RecyclerView: a swipeable card with a name and
 * type label, a radio button that shows selection but does not take clicks, and an overflow menu.
 * The constructor looks up each child view once. Each bind then calls initMenu, which shows or
 * hides the menu and inflates its items only on the first editable call, so a recycled holder does
 * not collect duplicate entries.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.R;

public class JSelectLayerViewHolder extends RecyclerView.ViewHolder {
    public View itemView;

    public TextView    tv_type;
    public TextView    textView;
    public CardView    cv_item;
    public RadioButton rb_selected;
    public ActionMenuView iv_menu;

    public SwipeLayout     swipeLayout;
    public RelativeLayout  rl_remove;


    public JSelectLayerViewHolder(View v) {
        super(v);
        itemView = v;
        swipeLayout =(SwipeLayout) itemView.findViewById(R.id.swipe_layout) ;
        rl_remove = (RelativeLayout)itemView.findViewById(R.id.rl_remove);

        textView = (TextView) itemView.findViewById(R.id.textView);
        tv_type = (TextView) itemView.findViewById(R.id.tv_type);
        cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        rb_selected = (RadioButton) itemView.findViewById(R.id.rb_selected);
        // The button only mirrors the selection state; being unclickable, it leaves the touch to
        // the views around it.
        rb_selected.setClickable(false);
        iv_menu =  (ActionMenuView) itemView.findViewById(R.id.iv_menu);
    }


    /**
     * Belongs to the holder, not the row, so it stays false after recycling and blocks a second
     * inflation into the same menu.
     */
    boolean init=true;
    public void initMenu(MenuInflater menuInflater, MenuItem.OnMenuItemClickListener listener,  boolean editable){
        if (!editable){
            iv_menu.setVisibility(View.GONE);
            return;
        }
        iv_menu.setVisibility(View.VISIBLE);
        if (init) {
            init=false;
            menuInflater.inflate(R.menu.menu_single_over_flow_gray, iv_menu.getMenu());
        }
        // The listener is set on every editable bind so a reused holder stops calling the previous
        // row's listener; the menu resource must hold at least one item or getItem(0) throws.
        iv_menu.getMenu().getItem(0).setOnMenuItemClickListener(listener);
    }
}
