/*
 * Shared lookup contract in which a helper maps a key string to a drawable icon.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.drawable.Drawable;

public interface JIconizer {
    Drawable getDarawable(String filter);
}
