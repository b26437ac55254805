/*
 * Caches the app's accent, primary and gray colours and several dimension sizes in pixels, read
 * once from the application resources through JApplication.instance when the single instance is
 * built, and offers a static dp-to-pixel conversion. Callers reach the cached values through
 * getInstance. JApplication.instance must already be set before the first call, because the field
 * initialisers use it.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.graphics.Color;
import android.util.TypedValue;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;

public class ResourceHelper {
    private static ResourceHelper sInstance;

    public int colorAccent = JApplication.instance.getColor(R.color.colorAccent);
    public int colorPrimary = JApplication.instance.getColor(R.color.colorPrimary);
    public int colorPrimaryDark = JApplication.instance.getColor(R.color.colorPrimaryDark);
    public int colorGray = JApplication.instance.getColor(R.color.gray);
    public int colorBlack = Color.BLACK;

    /**
     * getDimensionPixelSize converts each dimension to whole pixels for the current display
     * density.
     */
    public int dimenSmall = JApplication.instance.getResources().getDimensionPixelSize(R.dimen.tetriarySize);
    public int dimenPrimary = JApplication.instance.getResources().getDimensionPixelSize(R.dimen.primarySize);
    public int dimenLarge = JApplication.instance.getResources().getDimensionPixelSize(R.dimen.largeSize);
    public int dimenMenuPadding = JApplication.instance.getResources().getDimensionPixelSize(R.dimen.menuPadding);

    public int dimen36dp = JApplication.instance.getResources().getDimensionPixelSize(R.dimen.dimen36);
    public int dimen24dp = JApplication.instance.getResources().getDimensionPixelSize(R.dimen.dimen24);
    public int dimen8dp = JApplication.instance.getResources().getDimensionPixelSize(R.dimen.dimen8);

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static ResourceHelper getInstance() {
        if (sInstance == null) {
            synchronized (ResourceHelper.class) {
                if (sInstance == null) {
                    sInstance = new ResourceHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private ResourceHelper() {}


    /**
     * Scales dp by the display density, e.g. 8 dp at a density of 2.0 gives 16.0; unlike the
     * cached fields, the result is a float and is not rounded to whole pixels.
     */
    public static float getPixFromDp(int dpValue) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                JApplication.instance.getResources().getDisplayMetrics()
        );
    }

}
