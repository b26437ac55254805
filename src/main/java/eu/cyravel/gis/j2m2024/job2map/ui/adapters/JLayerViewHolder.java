/*
 * Caches the views of one layer row and sets up its overflow menu on each bind. The adapter builds
 * the holder once per inflated row and calls initMenu from its binding code. The init flag lives
 * on the holder, so it persists while the holder is recycled across rows.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.adapters;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import eu.cyravel.gis.j2m2024.job2map.R;

public class JLayerViewHolder extends RecyclerView.ViewHolder {

    public View itemView;
    public SwipeLayout swipeLayout;
    public RelativeLayout rl_remove;
    public TextView textView;
    public TextView tv_type;
    public CardView cv_item;
    public ActionMenuView iv_menu;

    /**
     * Cleared after the first inflation so that rebinding a reused holder does not add the menu
     * items again.
     */
    boolean init = true;

    public JLayerViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
        this.rl_remove = (RelativeLayout) itemView.findViewById(R.id.rl_remove);
        this.textView = (TextView) itemView.findViewById(R.id.textView);
        this.tv_type = (TextView) itemView.findViewById(R.id.tv_type);
        this.cv_item = (CardView) itemView.findViewById(R.id.cv_item);
        this.iv_menu = (ActionMenuView) itemView.findViewById(R.id.iv_menu);
    }

    /**
     * Non-user layers only hide the menu. User layers show it, inflate it the first time through,
     * and then attach the listener again on every bind so the click goes to the row's current
     * layer.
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

            // The listener is attached to the menu's first item only.
            MenuItem menuItem = iv_menu.getMenu().getItem(0);
            menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
        }
    }
}
