/*
 * Draws a round backdrop and a two-coloured needle turned by the map's current rotation, with the
 * red half pointing up before rotation. setMapView links the map and installs the tap handler;
 * until it is called the needle is drawn unrotated and taps do nothing. notifyCompass only
 * schedules a redraw with postInvalidate, and each onDraw reads the rotation afresh.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.carto.ui.MapView;

/**
 * Compass needle that follows the map rotation (0 = north up, 90 = west up); a tap turns the map
 * back to north. notifyCompass may be called from the map's render thread.
 */
public class JCompassView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private MapView mapView;

    public JCompassView(Context context) {
        super(context);
    }

    public JCompassView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
        setOnClickListener(v -> {
            // Rotation 0 is north up, animated over 0.3 seconds.
            mapView.setMapRotation(0, 0.3f);
            notifyCompass();
        });
    }

    public void notifyCompass() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is 90% of the smaller half-size; a view with zero width or height returns
        // before drawing.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) * 0.9f;
        if (r <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCCFFFFFF);
        canvas.drawCircle(cx, cy, r, paint);
        canvas.save();
        if (mapView != null) canvas.rotate(mapView.getMapRotation(), cx, cy);
        // dir -1 puts the tip above the centre, so the red half points to map north once rotated.
        drawHalf(canvas, cx, cy, r, -1, Color.RED);
        drawHalf(canvas, cx, cy, r, 1, Color.GRAY);
        canvas.restore();
    }

    /**
     * A triangle from a tip 0.85 r along the vertical to a base 0.5 r wide through the centre; the
     * shared path and paint are reused, so nothing is allocated per frame.
     */
    private void drawHalf(Canvas canvas, float cx, float cy, float r, int dir, int color) {
        path.reset();
        path.moveTo(cx, cy + dir * r * 0.85f);
        path.lineTo(cx - r * 0.25f, cy);
        path.lineTo(cx + r * 0.25f, cy);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
