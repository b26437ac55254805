/*
 * Caches the views of one selectable layer row, which adds a checkbox and an overflow menu, and
 * sets up that menu on each bind. The adapter builds the holder once per inflated row and then
 * calls initMenu each time the row is bound. The init flag belongs to the holder, so it survives
 * recycling.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.R;

public class JCheckedLayerViewHolder extends RecyclerView.ViewHolder  {

    public View itemView;
    public SwipeLayout swipeLayout;
    public RelativeLayout rl_remove;
    public TextView textView;
    public CheckBox cb_selected;
    public TextView tv_type;
    public CardView cv_item;
    public ActionMenuView iv_menu;

    /**
     * Starts true and is cleared on the first inflation. Because holders are reused, this stops
     * later binds from appending the menu items a second time.
     */
    boolean init = true;

    public JCheckedLayerViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
        this.rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
        this.textView = (TextView) itemView.findViewById(R.id.textView);
        this.tv_type = (TextView) itemView.findViewById(R.id.tv_type);
        this.cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        this.cb_selected = (CheckBox) itemView.findViewById(R.id.cb_selected);
        this.iv_menu = (ActionMenuView) itemView.findViewById(R.id.iv_menu);
    }

    /**
     * For a layer that is not a user layer, the menu is only hidden and never inflated. If a later
     * bind passes true, inflation happens then. The listener is set again on every user-layer
     * bind, so a recycled row acts on its current layer.
     */
    public void initMenu(MenuInflater menuInflater, MenuItem.OnMenuItemClickListener onMenuItemClickListener, boolean isUserLayer) {
        if(!isUserLayer) {
            this.iv_menu.setVisibility(View.GONE);
        } else {
            this.iv_menu.setVisibility(View.VISIBLE);

            if(init) {
                init = false;

                menuInflater.inflate(R.menu.menu_single_over_flow_gray, iv_menu.getMenu());
            }

            // Only the first item of the inflated menu gets the listener.
            MenuItem menuItem = iv_menu.getMenu().getItem(0);
            menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
        }
    }
}
