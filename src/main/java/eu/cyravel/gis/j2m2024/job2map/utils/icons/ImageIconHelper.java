/*
 * Resolves image-category icons from a list of styles. createInstance replaces the singleton and
 * picks a default icon. getDarawable then matches a category string against each style filter,
 * loading and caching the asset on the first match. getInstance returns null until createInstance
 * has run.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.drawable.Drawable;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.util.HashMap;
import java.util.List;

public class ImageIconHelper extends JIconHelper implements JIconizer {

    private Drawable imageIcon;
    private HashMap<String, Drawable> imageDrawableMap;
    private List<JStyle> imageStlyeList;
    private static volatile ImageIconHelper instance;

    private ImageIconHelper() {}

    public synchronized static ImageIconHelper createInstance(List<JStyle> imageStyle) {
        instance = new ImageIconHelper();
        instance.init(imageStyle);
        return instance;
    }

    public synchronized static ImageIconHelper getInstance() {
        return instance;
    }

    private void init(List<JStyle> imageStyle) {
        this.imageStlyeList = imageStyle;
        imageDrawableMap = new HashMap<>();
        for(JStyle imageStlye: imageStyle) {
            // The first style that is the else style or has an empty filter becomes the default;
            // if there is none, the default stays null.
            if(imageStlye.isElseStyle() || imageStlye.getFilter().isEmpty()) {
                imageIcon = getDrawableFromAssets(imageStlye);
                break;
            }
        }
    }

    @Override
    public Drawable getDarawable(String filterStr) {
        if(imageDrawableMap.containsKey(filterStr))
            return imageDrawableMap.get(filterStr);
        else {
            for(JStyle imageStlye: imageStlyeList) {
                if (!imageStlye.isElseStyle() &&
                        filterStr.equals(imageStlye.getFilter().replace("\"image_category\" =", "").replace("'", "").trim())) {
                    Drawable imageDrawable = getDrawableFromAssets(imageStlye);
                    imageDrawableMap.put(filterStr, imageDrawable);
                    return imageDrawable;
                }
            }
            // Misses are not cached, so every unknown category rescans the whole list.
            return imageIcon;
        }
    }
}
