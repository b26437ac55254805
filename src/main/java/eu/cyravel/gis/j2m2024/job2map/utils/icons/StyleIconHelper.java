/*
 * Caches style drawables per layer and style, so each combination is built once through the
 * inherited getStyleDrawable and then reused. getInstansce returns null until createInstance has
 * run.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.drawable.Drawable;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.util.HashMap;

public class StyleIconHelper extends JIconHelper {


    public static StyleIconHelper instance;
    private final HashMap<String, Drawable> drawableList = new HashMap<>();

    /**
     * Each call replaces the shared instance, which drops the cache held by any earlier instance.
     */
    public static synchronized StyleIconHelper createInstance() {
        instance = new StyleIconHelper();
        return instance;
    }

    public static synchronized StyleIconHelper getInstansce() {

        return instance;
    }

    private StyleIconHelper() {
        super();
    }

    public Drawable getDrawable(String layerName, JStyle style) {
        // The key joins the layer name and the style UUID with three underscores. Entries are
        // never removed.
        String key = layerName + "___" + style.getStyleUuid();
        if (drawableList.containsKey(key)) {
            return drawableList.get(key);
        } else {
            Drawable drawable = getStyleDrawable(layerName, style);
            drawableList.put(key, drawable);
            return drawable;
        }
    }


    public Drawable getDrawable(String layerName, String value, JStyle style) {
        String key = layerName + "___" + value + "___" + style.getStyleUuid();
        if (drawableList.containsKey(key)) {
            return drawableList.get(key);
        } else {
            // Unlike the two-argument form, the drawable is built from value, not from layerName.
            // Here layerName only keeps cache entries apart.
            Drawable drawable = getStyleDrawable(value, style);
            drawableList.put(key, drawable);
            return drawable;
        }
    }


}
