/*
 * Base of the icon helpers, providing static builders for legend drawables made from assets and
 * geometry styles. Sizes derive from the display density read once at class load, so
 * JApplication.instance must be set before this class is first used. getStyleDrawable picks by
 * geometry type: point types load a tinted asset image, line and polygon types build
 * GradientDrawable shapes, and anything else yields null.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.carto.graphics.Bitmap;
import com.carto.utils.BitmapUtils;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class JIconHelper {

    private static final Float aspect = JApplication.instance.getResources().getDisplayMetrics().density;
    /**
     * 20 dp converted to pixels, e.g. 40 at density 2.0.
     */
    private static final int size =  Math.round(20 * aspect);
    HashMap<String, Drawable> jobDrawableMap;
    private Drawable jobIcon;

    public static Drawable getStyleDrawable(String geometryType, JStyle style) {
        Drawable img;
        switch (geometryType) {
            case "Point":
            case "MultiPoint":
                img =  getDrawableFromAssets(style);
            break;

            case "LineString":
            case "MultiLineString":
                GradientDrawable dl = new GradientDrawable();
                dl.setShape(GradientDrawable.LINE);
                // dpiToPx(5) gives 15 px at density 3.0 and rounds fractional results.
                dl.setStroke(dpiToPx(5), style.getColor());
                dl.setSize(size, size);
                img = dl;
            break;

            case "Polygon":
            case "MultiPolygon":
                GradientDrawable dp = new GradientDrawable();
                dp.setShape(GradientDrawable.RECTANGLE);
                dp.setColor(style.getFillColor());
                dp.setStroke(dpiToPx(5), style.getColor());
                dp.setSize(size, size);
                // The corner radius of 10 is in raw pixels and is not scaled by density.
                dp.setCornerRadius(10);
                img = dp;
                break;

            default:
                img = null;
                break;
        }
        return img;

    }

    private static final int dpiToPx(float dp) {
        return Math.round(dp * aspect);
    }


    /**
     * Opens the style's symbol as an asset and tints it with the style color in SRC_ATOP mode,
     * which recolors only the image's opaque pixels. A missing asset prints the stack trace and
     * returns null.
     */
    public static Drawable getDrawableFromAssets(JStyle style) {
        Drawable d = null;
        try {
            // get input stream
            InputStream ims = JApplication.instance.getAssets().open(style.getSymbol());
            // load image as Drawable
            d = Drawable.createFromStream(ims, null);

            if (d != null) d.setColorFilter(style.getColor(), PorterDuff.Mode.SRC_ATOP);

        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return d;
    }

    /**
     * Loads a bare asset path the same way, always tinted black.
     */
    public static Drawable getDrawableFromAssets(String symbol){
        Drawable d = null;
        try {
            // get input stream
            InputStream ims = JApplication.instance.getAssets().open(symbol);
            // load image as Drawable
            d = Drawable.createFromStream(ims, null);

            if (d != null) d.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return d;
    }

    /**
     * Returns the Carto SDK bitmap type rather than an Android Drawable.
     */
    public static Bitmap loadBitmap(String symbol) {
        return BitmapUtils.loadBitmapFromAssets(symbol);
    }


}
