package eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces;

import android.view.View;

import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;

/**
 * An item of a checked spinner list was checked or unchecked.
 */
public interface JOnItemCheckedListener<T> {
    void onItemChecked(View view, int position, JCheckedSpinnerItem<T> item, boolean isChecked);
}
