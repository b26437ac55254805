/*
 * Resolves task icons from a list of styles whose filters compare task_priority with a value, and
 * caches each matched drawable under that value. createInstance must run first: it replaces the
 * shared instance and picks the fallback icon that any unmatched key gets.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.drawable.Drawable;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.util.HashMap;
import java.util.List;

public class TaskIconHelper extends JIconHelper implements JIconizer {
    private static volatile TaskIconHelper instance;
    private HashMap<String, Drawable> taskDrawableMap;
    private List<JStyle> taskStlyeList;
    private Drawable taskIcon;

    private TaskIconHelper() {
        // Konstruktor durch anlegen einer statischen Methode createInstance()
    }

    public static synchronized TaskIconHelper createInstance(List<JStyle> jStyles) {
        instance = new TaskIconHelper();
        instance.init(jStyles);
        return instance;

    }

    private void init(List<JStyle> jStyles) {
        taskStlyeList = jStyles;
        taskDrawableMap = new HashMap<>();

        // The fallback is the first style that is an else style or has an empty filter. If there
        // is none, taskIcon stays null.
        for (JStyle style : taskStlyeList) {
            if (style.isElseStyle() || style.getFilter().isEmpty()) {
                taskIcon = getDrawableFromAssets(style);
                break;
            }
        }
    }

    public static synchronized TaskIconHelper getInstance() {

        return instance;
    }

    @Override
    public Drawable getDarawable(String drawableKey) {

        if (taskDrawableMap.containsKey(drawableKey)) {
            return taskDrawableMap.get(drawableKey);
        } else {

            for (JStyle style : taskStlyeList) {
                if (style.isElseStyle()) {
                    continue;
                }

                // Removing the prefix "task_priority" = turns a filter such as "task_priority" = 2
                // into the key 2.
                String filterKey = style.getFilter().replace("\"task_priority\" =", "").trim();

                if (drawableKey.equals(filterKey)) {
                    Drawable drawable = getDrawableFromAssets(style);

                    taskDrawableMap.put(drawableKey, drawable);

                    return drawable;
                }
            }

            // Misses are not cached, so an unknown key rescans the style list on every call.
            return taskIcon;
        }

    }


}
