package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.projections.Projection;
import com.carto.ui.MapView;

/**
 * Map scale bar: a line of a round ground length (1, 2 or 5 times a power of ten) no longer than
 * the view, measured across the middle of the map. Unit 0 is metric (m/km), 1 imperial (ft/mi).
 * Draw mode 0 draws the bar only, any other mode adds the length as text above it.
 */
public class JScaleBarView extends View {
    private static final double FEET = 0.3048, MILE = 1609.344;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MapView mapView;
    private int drawMode = 0;
    private int unit = 0;

    public JScaleBarView(Context context) {
        super(context);
        init();
    }

    public JScaleBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public void setMeasurementUnit(int unit) {
        this.unit = unit;
    }

    public void setColor(int color, int alpha) {
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    /**
     * Redraws with the current map scale; safe to call from any thread.
     */
    public void notifyScaleBar() {
        postInvalidate();
    }

    /**
     * Ground metres covered by one screen pixel in the middle of the map, 0 when unknown.
     */
    private double getMetersPerPixel() {
        if (mapView == null || mapView.getWidth() < 2) return 0;
        float y = mapView.getHeight() / 2f, x0 = mapView.getWidth() / 4f, x1 = x0 * 3;
        Projection projection = mapView.getOptions().getBaseProjection();
        MapPos a = projection.toWgs84(mapView.screenToMap(new ScreenPos(x0, y)));
        MapPos b = projection.toWgs84(mapView.screenToMap(new ScreenPos(x1, y)));
        double lat1 = Math.toRadians(a.getY()), lat2 = Math.toRadians(b.getY());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b.getX() - a.getX()) / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h))) / (x1 - x0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double mpp = getMetersPerPixel();
        float pad = paint.getStrokeWidth();
        float maxWidth = getWidth() - 2 * pad;
        if (mpp <= 0 || Double.isNaN(mpp) || maxWidth <= 0) return;
        boolean imperial = unit == 1;
        double unitMeters = imperial ? (mpp * maxWidth >= MILE ? MILE : FEET) : (mpp * maxWidth >= 1000 ? 1000 : 1);
        double maxLength = mpp * maxWidth / unitMeters;
        double pow = Math.pow(10, Math.floor(Math.log10(maxLength)));
        double length = maxLength >= 5 * pow ? 5 * pow : maxLength >= 2 * pow ? 2 * pow : pow;
        float barWidth = (float) (length * unitMeters / mpp);
        float y = getHeight() - pad;
        canvas.drawLine(pad, y, pad + barWidth, y, paint);
        canvas.drawLine(pad, y, pad, y - 3 * pad, paint);
        canvas.drawLine(pad + barWidth, y, pad + barWidth, y - 3 * pad, paint);
        if (drawMode != 0) {
            String name = imperial ? (unitMeters == MILE ? "mi" : "ft") : (unitMeters == 1000 ? "km" : "m");
            String value = length >= 1 ? String.valueOf((long) length) : String.valueOf(length);
            canvas.drawText(value + " " + name, pad * 2, y - 2 * pad, paint);
        }
    }
}
