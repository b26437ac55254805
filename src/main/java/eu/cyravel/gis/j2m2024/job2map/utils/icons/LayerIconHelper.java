/*
 * Provides text-label icons for layer types. A lazily created singleton builds a labelled view
 * drawable for each known type code at construction. getDarawable returns the stored drawable, or
 * a fresh default labelled J2M. View inflation uses JApplication.instance, so the application must
 * be created before the first getInstance call.
 */
package eu.cyravel.gis.j2m2024.job2map.utils.icons;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;

import java.util.HashMap;

public class LayerIconHelper extends JIconHelper implements JIconizer {

    private final HashMap<String, Drawable> layerDrawableMap;
    private static LayerIconHelper _this;

    private LayerIconHelper() {
        super();
        layerDrawableMap = new HashMap<>();
        // Several types share the J2M label, but each gets its own drawable, so bounds set on one
        // do not move another.
        layerDrawableMap.put("JPT", new ViewDrawable("J2M"));
        layerDrawableMap.put("IMG", new ViewDrawable("J2M"));
        layerDrawableMap.put("VID", new ViewDrawable("J2M"));
        layerDrawableMap.put("TSK", new ViewDrawable("J2M"));
        layerDrawableMap.put("PT", new ViewDrawable("J2M"));
        layerDrawableMap.put("WMS", new ViewDrawable("WMS"));
        layerDrawableMap.put("WFS", new ViewDrawable("WFS"));
        layerDrawableMap.put("WMTS", new ViewDrawable("WMTS"));
        layerDrawableMap.put("DB", new ViewDrawable("DB"));
        layerDrawableMap.put("JPO", new ViewDrawable("J2M"));
    }

    public synchronized static LayerIconHelper getInstance() {
        if (_this == null) {
            _this = new LayerIconHelper();
        }
        return _this;
    }

    /**
     * Drawable that renders an inflated label layout. The view takes its size only from setBounds,
     * so drawing before setBounds renders an unmeasured view.
     */
    private class ViewDrawable extends Drawable {

        final View mView;


        public ViewDrawable(String title) {
            this(
                    LayoutInflater.from(
                    JApplication.instance)
                        .inflate(R.layout.j_view_textdrawable, null),
                    title);

        }

        private ViewDrawable(View layout, String title) {
            mView = layout;
            TextView textView = mView.findViewById(R.id.textView);
            textView.setText(title);
        }

        @Override
        public void draw(Canvas canvas) {
            mView.draw(canvas);
        }

        public View getView() {
            return mView;
        }

        @Override
        public void setAlpha(int alpha) {
            // Converts 0–255 alpha to the view's 0–1 scale, e.g. 255 gives 1.0.
            mView.setAlpha(alpha / 255f);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            // Bounds of 10,10,58,42 give exact specs of 48 by 32, so the label view is measured to
            // fill the icon rectangle and placed at its corner.
            final int w = View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY);
            final int h = View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY);
            mView.measure(w, h);
            mView.layout(left, top, right, bottom);
        }


    }

    @Override
    public Drawable getDarawable(String layerType) {
        // Known types return a shared cached drawable; unknown ones inflate a new, uncached view
        // on every call.
        if(layerDrawableMap.containsKey(layerType))
            return layerDrawableMap.get(layerType);
        else
            return new ViewDrawable("J2M");

    }
}
