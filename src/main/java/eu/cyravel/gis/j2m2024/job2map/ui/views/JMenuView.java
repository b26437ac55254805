/*
 * A compact menu button that loads a menu resource into a themed PopupMenu anchored to itself,
 * shows an icon and passes item clicks to a JViewMenuCallback. If the first menu item has its own
 * icon, tapping the icon counts as clicking that item directly. Otherwise an overflow icon is
 * shown, tapping opens the popup, and every popup item reports through onMenuItemClick.
 * inflateMenu must run before the icon does anything, and the view is made visible there.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

public class JMenuView extends LinearLayout implements MenuItem.OnMenuItemClickListener {

    private ImageView iv_menu_icon;
    private PopupMenu popupMenu;
    private JViewMenuCallback callback;
    private MenuItem iconMenu;
    /**
     * Set to true when the first item has no icon; it picks between popup mode and direct-click
     * mode below.
     */
    private boolean isOverflow = false;

    public JMenuView(Context context) {
        super(context);
        init(null);
    }

    public JMenuView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JMenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * attrs is not read here; the layout is inflated into this view, so the icon can be found
     * right after.
     */
    private void init(@Nullable AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_menu, this);
        iv_menu_icon = findViewById(R.id.iv_menu_icon);
    }

    /**
     * The menu resource must define at least one item, because item 0 is read at once to choose
     * the icon and the click mode.
     */
    public void inflateMenu(int menuId, JViewMenuCallback callback) {
        this.callback = callback;
        // The popup is built on a themed wrapper so it takes that style, while the MenuInflater
        // uses the plain context and only fills the popup's menu.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.JPopUpStyleCopy);
        popupMenu = new PopupMenu(contextThemeWrapper, this);

        MenuInflater menuInflater = new MenuInflater(getContext());
        menuInflater.inflate(menuId, popupMenu.getMenu());

        // Use the first item's icon; fall back to an overflow icon that opens the popup
        Drawable icon = popupMenu.getMenu().getItem(0).getIcon();
        if (icon == null) {
            icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_overflow_blue);
            isOverflow = true;
        }
        iv_menu_icon.setImageDrawable(icon);
        // In overflow mode each item gets this view as its listener, so a popup selection reaches
        // the callback through onMenuItemClick.
        if (isOverflow) {
            for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                popupMenu.getMenu().getItem(i).setOnMenuItemClickListener(this);
            }
            iv_menu_icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPopupMenu();
                }
            });
        } else {
            iv_menu_icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Direct mode skips the popup and forwards the first item as if it had been
                    // selected.
                    onMenuItemClick(popupMenu.getMenu().getItem(0));
                }
            });
        }
        setVisibility(View.VISIBLE);
    }

    private void openPopupMenu() {
        popupMenu.show();
    }

    /**
     * Always returns true to mark the click as handled, even when no callback is set.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (callback != null) {
            callback.onClick(this, menuItem);
        }
        return true;
    }
}
