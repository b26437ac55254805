/*
 * Resolves video icons from styles whose filters compare video_category with a quoted value,
 * caches each matched drawable under that value, and falls back to a default icon. createInstance
 * builds a fully initialised instance. getInstance creates one lazily only when none exists yet.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.drawable.Drawable;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.util.HashMap;
import java.util.List;

public class VideoIconHelper extends JIconHelper implements JIconizer {
    private static volatile VideoIconHelper instance;
    private HashMap<String, Drawable> videoDrawableMap;
    private List<JStyle> videoStlyeList;
    private Drawable videoIcon;

    private VideoIconHelper() {
        // Konstruktor durch anlegen einer statischen Methode createInstance()
    }

    public static synchronized VideoIconHelper createInstance(List<JStyle> jStyles) {
        instance = new VideoIconHelper();
        instance.init(jStyles);
        return instance;

    }

    private void init(List<JStyle> jStyles) {
        videoStlyeList = jStyles;
        videoDrawableMap = new HashMap<>();

        // The fallback is the first else style or the first style with an empty filter. It is null
        // when no style matches.
        for (JStyle style : videoStlyeList) {
            if (style.isElseStyle() || style.getFilter().isEmpty()) {
                videoIcon = getDrawableFromAssets(style);
                break;
            }
        }
    }

    public static synchronized VideoIconHelper getInstance() {
        // Lazy initialization

        if (instance == null) {
            synchronized (VideoIconHelper.class) {
                if (instance == null) {
                    instance = new VideoIconHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public Drawable getDarawable(String drawableKey) {

        if (videoDrawableMap.containsKey(drawableKey)) {
            return videoDrawableMap.get(drawableKey);
        } else {

            for (JStyle style : videoStlyeList) {
                if (style.isElseStyle()) {
                    continue;
                }

                // Strips the prefix and any single quotes, so "video_category" = 'A' yields the
                // key A.
                String filterKey = style.getFilter().replace("\"video_category\" =", "").replace("'", "").trim();

                if (drawableKey.equals(filterKey)) {
                    Drawable drawable = getDrawableFromAssets(style);
                    videoDrawableMap.put(drawableKey, drawable);
                    return drawable;
                }
            }

            // Unmatched keys are not cached and rescan the list each time.
            return videoIcon;
        }

    }
}
