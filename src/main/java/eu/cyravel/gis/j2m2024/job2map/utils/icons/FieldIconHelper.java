/*
 * Supplies small text-label icons for field data types. A lazily created singleton inflates one
 * labelled view for each type code 1 to 10 at construction and wraps each view in an inner
 * Drawable that draws it. getDarawable parses the type string and returns the matching shared
 * drawable, falling back to code 1. Inflation goes through JApplication.instance, so the
 * application object must exist before the first getInstance call.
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

public class FieldIconHelper extends JIconHelper implements JIconizer {

    /**
     * Each drawable is a single shared instance, so bounds or alpha set by one caller affect every
     * user of that type.
     */
    private  final HashMap<Integer, Drawable> fieldDrawableMap;
    private static FieldIconHelper _this;

    private FieldIconHelper() {
        super();
        fieldDrawableMap = new HashMap<>();
        fieldDrawableMap.put(1, new ViewDrawable("abc"));
        fieldDrawableMap.put(2, new ViewDrawable("123"));
        fieldDrawableMap.put(3, new ViewDrawable("1.32"));
        fieldDrawableMap.put(4, new ViewDrawable("d"));
        fieldDrawableMap.put(5, new ViewDrawable("t"));
        fieldDrawableMap.put(6, new ViewDrawable("dt"));
        fieldDrawableMap.put(7, new ViewDrawable("bool"));
        fieldDrawableMap.put(8, new ViewDrawable("vt"));
        fieldDrawableMap.put(9, new ViewDrawable("geom"));
        fieldDrawableMap.put(10, new ViewDrawable("obj"));

    }

    public synchronized static FieldIconHelper getInstance() {
        if (_this == null) {
            _this = new FieldIconHelper();
        }
        return _this;
    }

    /**
     * Drawable that renders an inflated layout; its view gets its size only through setBounds.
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
            // Maps the Drawable alpha range 0–255 to the view's 0–1 range, e.g. 128 becomes about
            // 0.5.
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
            // EXACTLY specs force the view to the bounds size. For example, bounds 0,0,48,48
            // measure it as 48 by 48 before it is laid out there.
            final int w = View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY);
            final int h = View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY);
            mView.measure(w, h);
            mView.layout(left, top, right, bottom);
        }


    }

    @Override
    public Drawable getDarawable(String dataType) {
        int type = 1;
        try {

            // Parsing fails for null or non-numeric text, and the catch then returns the code-1
            // drawable. A number outside 1 to 10, such as 12, takes the else branch to the same
            // fallback.
            type = Integer.parseInt(dataType);

            if (fieldDrawableMap.containsKey(type)) {
                return fieldDrawableMap.get(type);
            } else {
                return fieldDrawableMap.get(1);
            }

        }catch (Exception ignored){
            return fieldDrawableMap.get(1);
        }

    }
}
