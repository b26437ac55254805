package eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces;

import android.view.MenuItem;
import android.view.View;

/**
 * Click on an item of a view's action menu; view is the custom view that owns the menu.
 */
public interface JViewMenuCallback {
    void onClick(View view, MenuItem item);
}
