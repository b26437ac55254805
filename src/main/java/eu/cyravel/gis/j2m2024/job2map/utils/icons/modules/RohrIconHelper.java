/*
 * Maps five fixed codes to coloured circle icons, with a yellow circle under the key unbekannt as
 * the fallback for anything else. The singleton builds all six drawables eagerly in its
 * constructor, so JApplication.instance must already be available when getInstance is first
 * called. After that, lookups only read the map.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons.modules;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconizer;

import java.util.HashMap;

public class RohrIconHelper extends JIconHelper implements JIconizer {

    private static RohrIconHelper instance;

    private final HashMap<String, Drawable> fieldDrawableMap;

    private RohrIconHelper() {
        super();
        fieldDrawableMap = new HashMap<>();

        fieldDrawableMap.put("HSP", getColoredDrawable(getKabelColor("HSP")));
        fieldDrawableMap.put("BEL", getColoredDrawable(getKabelColor("BEL")));
        fieldDrawableMap.put("NSH", getColoredDrawable(getKabelColor("NSH")));
        fieldDrawableMap.put("NSS", getColoredDrawable(getKabelColor("NSS")));
        fieldDrawableMap.put("STK", getColoredDrawable(getKabelColor("STK")));
        fieldDrawableMap.put("unbekannt", getColoredDrawable(getKabelColor("")));
    }

    /**
     * Takes a fresh copy of the circle resource and mutates it, so setColor changes only this copy
     * and not the state shared with other users of the resource. The cast requires the resource to
     * be a GradientDrawable.
     */
    private Drawable getColoredDrawable(int color) {
        GradientDrawable myDrawable = (GradientDrawable)
                ContextCompat.getDrawable(JApplication.instance, R.drawable.ic_circle_new)
                        .getConstantState().newDrawable().mutate();
        myDrawable.setColor(color);

        return myDrawable;
    }

    /**
     * The comparison ignores case. Any unlisted code, including the empty string used for
     * unbekannt, gets the yellow default.
     */
    private int getKabelColor(String field) {
        if (field.equalsIgnoreCase("HSP")) {
            return Color.rgb(130, 12, 29);
        } else if (field.equalsIgnoreCase("BEL")) {
            return Color.rgb(4, 56, 18);
        } else if (field.equalsIgnoreCase("NSH")) {
            return Color.rgb(1, 131, 148);
        } else if (field.equalsIgnoreCase("NSS")) {
            return Color.rgb(1, 5, 122);
        } else if (field.equalsIgnoreCase("STK")) {
            return Color.rgb(135, 114, 224);
        } else {
            return Color.rgb(255, 252, 94);
        }
    }

    public static synchronized RohrIconHelper getInstance() {
        if (instance == null) {
            synchronized (RohrIconHelper.class) {
                if (instance == null) {
                    instance = new RohrIconHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public Drawable getDarawable(String key) {
        try {
            if (fieldDrawableMap.containsKey(key)) {
                return fieldDrawableMap.get(key);
            }
        } catch (Exception e) {

        }
        return fieldDrawableMap.get("unbekannt");
    }
}
