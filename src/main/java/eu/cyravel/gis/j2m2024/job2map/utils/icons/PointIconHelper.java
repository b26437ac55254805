/*
 * Resolves point-category icons from a list of styles. createInstance replaces the singleton and
 * chooses the default icon from the first else style or unfiltered style. getDarawable returns a
 * cached drawable, or scans for a style whose reduced filter equals the key and caches its asset.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.drawable.Drawable;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.util.HashMap;
import java.util.List;

public class PointIconHelper extends JIconHelper implements JIconizer {

    private Drawable pointIcon;
    private HashMap<String, Drawable> pointDrawableMap;
    private List<JStyle> pointStlyeList;
    private static volatile PointIconHelper instance;

    private PointIconHelper() {}

    public synchronized static PointIconHelper createInstance(List<JStyle> pointStyle) {
        instance = new PointIconHelper();
        // Until this runs, getInstance returns null.
        instance.init(pointStyle);
        return instance;
    }

    public synchronized static PointIconHelper getInstance() {
        return instance;
    }

    private void init(List<JStyle> pointStyle) {
        this.pointStlyeList = pointStyle;
        pointDrawableMap = new HashMap<>();
        for(JStyle pointStlye: pointStyle) {
            if(pointStlye.isElseStyle() || pointStlye.getFilter().isEmpty()) {
                pointIcon = getDrawableFromAssets(pointStlye);
                break;
            }
        }
    }

    @Override
    public Drawable getDarawable(String filterStr) {
        if(pointDrawableMap.containsKey(filterStr))
            return pointDrawableMap.get(filterStr);
        else {
            for(JStyle ptStlye: pointStlyeList) {
                if (!ptStlye.isElseStyle() &&
                        filterStr.equals(ptStlye.getFilter().replace("\"point_category\" =", "").replace("'", "").trim())) {
                    Drawable pointDrawable = getDrawableFromAssets(ptStlye);
                    pointDrawableMap.put(filterStr, pointDrawable);
                    return pointDrawable;
                }
            }
            // No match returns the default, which may be null, and the miss is not cached.
            return pointIcon;
        }
    }
}
