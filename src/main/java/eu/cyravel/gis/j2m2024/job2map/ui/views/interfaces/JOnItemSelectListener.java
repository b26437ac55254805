package eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces;

import android.view.View;

import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

/**
 * An item was picked in a spinner dialog; position is the index in the (filtered) adapter list.
 */
public interface JOnItemSelectListener<T> {
    void onItemSelected(View view, int position, JSpinnerItem<T> item);
}
