package eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces;

import android.view.View;

/**
 * The checkbox of a spinner view was toggled; view is the spinner view itself.
 */
public interface JOnCheckedChangeListener {
    void onCheckChanged(View view, boolean isChecked);
}
