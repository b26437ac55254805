/*
 * Keeps the pins as tick indices, not values: leftIndex and rightIndex lie in 0..tickCount-1 with
 * left never above right, and values are derived from an index only for display and for the
 * listener. Touch, drawing and the value setters convert between value, index and x position
 * through indexOf, valueAt, xOf and indexAtX. Touch and value input change the indices through
 * setPins, which is where the listener hears of a change. Changing the tick bounds or interval
 * recounts the ticks and puts the pins back at the ends without notifying anyone.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

import eu.cyravel.gis.j2m2024.job2map.R;

/**
 * Range bar (two thumbs) or seek bar (one thumb, the right one) over the ticks
 * tickStart, tickStart + tickInterval, ... tickEnd. Pins show the value above each thumb.
 * In seek mode the left index is always 0.
 */
public class RangeBar extends View {

    /**
     * Receives touch start and end, and each change of either pin index with both pin values as
     * display strings.
     */
    public interface OnRangeBarChangeListener {
        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);

        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    /**
     * The defaults give 101 ticks, 0 to 100 in steps of 1, unless the layout sets the mrb_
     * attributes.
     */
    private float tickStart = 0, tickEnd = 100, tickInterval = 1;
    private int tickCount;
    /**
     * True shows both thumbs; false is seek mode, where only the right thumb is drawn and dragged.
     */
    private boolean rangeBar = true;
    private boolean temporaryPins;
    private int leftIndex, rightIndex;
    /** -1 none, 0 left thumb, 1 right thumb */
    private int dragging = -1;
    /**
     * Sizes in pixels; thumbRadius and tickRadius are half of the configured thumb size and tick
     * height.
     */
    private float barWeight, lineWeight, thumbRadius, pinRadius, tickRadius;
    private int barColor, lineColor, thumbColor, pinColor, pinTextColor, tickColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar, defStyleAttr, 0);
        tickStart = a.getFloat(R.styleable.RangeBar_mrb_tickStart, tickStart);
        tickEnd = a.getFloat(R.styleable.RangeBar_mrb_tickEnd, tickEnd);
        float interval = a.getFloat(R.styleable.RangeBar_mrb_tickInterval, tickInterval);
        // A zero or negative interval is ignored and the default kept, because resetTicks and
        // indexOf divide by it.
        if (interval > 0) tickInterval = interval;
        rangeBar = a.getBoolean(R.styleable.RangeBar_mrb_rangeBar, true);
        temporaryPins = a.getBoolean(R.styleable.RangeBar_mrb_temporaryPins, false);
        barWeight = a.getDimension(R.styleable.RangeBar_mrb_barWeight, 2 * dp);
        lineWeight = a.getDimension(R.styleable.RangeBar_mrb_connectingLineWeight, 4 * dp);
        thumbRadius = a.getDimension(R.styleable.RangeBar_mrb_thumbSize, 16 * dp) / 2;
        pinRadius = a.getDimension(R.styleable.RangeBar_mrb_pinRadius, 14 * dp);
        tickRadius = a.getDimension(R.styleable.RangeBar_mrb_tickHeight, 2 * dp) / 2;
        barColor = a.getColor(R.styleable.RangeBar_mrb_rangeBarColor, 0xFFCCCCCC);
        lineColor = a.getColor(R.styleable.RangeBar_mrb_connectingLineColor, 0xFF0288D1);
        thumbColor = a.getColor(R.styleable.RangeBar_mrb_thumbColor, lineColor);
        pinColor = a.getColor(R.styleable.RangeBar_mrb_pinColor, lineColor);
        pinTextColor = a.getColor(R.styleable.RangeBar_mrb_pinTextColor, 0xFFFFFFFF);
        tickColor = a.getColor(R.styleable.RangeBar_mrb_tickDefaultColor, 0xFF888888);
        paint.setTextSize(a.getDimension(R.styleable.RangeBar_mrb_pinMaxFont, 12 * dp));
        a.recycle();
        // Ticks can only be counted once start, end and interval have all been read.
        resetTicks();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setRangeBarEnabled(boolean enabled) {
        rangeBar = enabled;
        // Leaving range mode moves the left index to the start without calling the listener.
        if (!enabled) leftIndex = 0;
        invalidate();
    }

    /** Changing a tick bound or the interval moves the pins back to the ends of the bar. */
    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetTicks();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetTicks();
    }

    public void setTickInterval(float tickInterval) {
        if (tickInterval <= 0) return;
        this.tickInterval = tickInterval;
        resetTicks();
    }

    private void resetTicks() {
        // With the defaults, (100 - 0) / 1 = 100, plus 1 gives 101 ticks. The 1e-4 lets a quotient
        // that float error leaves just under a whole number, such as 9.99999, count as that
        // number. An end below the start still yields one tick.
        tickCount = Math.max(1, (int) Math.floor((tickEnd - tickStart) / tickInterval + 1e-4) + 1);
        leftIndex = 0;
        rightIndex = tickCount - 1;
        invalidate();
    }

    public void setSeekPinByValue(float value) {
        // In range mode the left pin follows the value down when it falls below it, so left never
        // exceeds right; in seek mode left stays 0.
        setPins(rangeBar ? Math.min(leftIndex, indexOf(value)) : 0, indexOf(value));
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        // Both values snap to the nearest tick and the pair is sorted, so arguments given in
        // reverse still produce a valid range.
        int l = indexOf(leftPinValue), r = indexOf(rightPinValue);
        setPins(rangeBar ? Math.min(l, r) : 0, Math.max(l, r));
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public String getLeftPinValue() {
        return valueAt(leftIndex);
    }

    public String getRightPinValue() {
        return valueAt(rightIndex);
    }

    private int indexOf(float value) {
        // Nearest tick: with start 0 and interval 5, a value of 12 gives round(2.4) = 2 and 13
        // gives round(2.6) = 3. Values beyond either end clamp to the first or last index.
        int i = Math.round((value - tickStart) / tickInterval);
        return Math.max(0, Math.min(tickCount - 1, i));
    }

    private String valueAt(int index) {
        // Computed in double and rounded to six decimals so float noise does not show: start 0.1
        // and interval 0.2 at index 2 prints as 0.5. toPlainString keeps 10 from appearing as 1E+1
        // after the zeros are stripped.
        double v = (double) tickStart + (double) index * tickInterval;
        return BigDecimal.valueOf(Math.round(v * 1e6) / 1e6).stripTrailingZeros().toPlainString();
    }

    private void setPins(int left, int right) {
        // Returns early when nothing changed, so a drag within one tick does not call the listener
        // again.
        if (left == leftIndex && right == rightIndex) return;
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null)
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
    }

    private float margin() {
        // Each side is inset by the larger of the thumb and pin radius, so a thumb or pin at
        // either end is not clipped.
        return Math.max(thumbRadius, pinRadius) + getPaddingLeft();
    }

    private float xOf(int index) {
        // Spreads the ticks evenly over the width between the two insets; a single tick sits at
        // the left inset.
        float w = getWidth() - margin() - Math.max(thumbRadius, pinRadius) - getPaddingRight();
        return margin() + (tickCount > 1 ? w * index / (tickCount - 1) : 0);
    }

    private int indexAtX(float x) {
        float w = getWidth() - margin() - Math.max(thumbRadius, pinRadius) - getPaddingRight();
        // Inverse of xOf: with 200 px of usable width and 11 ticks, a touch 47 px right of the
        // inset maps to round(47 / 200 * 10) = round(2.35) = 2, clamped to the tick range.
        if (tickCount < 2 || w <= 0) return 0;
        return Math.max(0, Math.min(tickCount - 1, Math.round((x - margin()) / w * (tickCount - 1))));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spans what drawing uses: 2 * thumbRadius below the bar line, 2 * thumbRadius plus the
        // pin diameter above it, plus padding.
        int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * pinRadius + 4 * thumbRadius);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The space below the bar line leaves room for the thumb, which grows while it is dragged.
        float y = getHeight() - getPaddingBottom() - 2 * thumbRadius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(barColor);
        paint.setStrokeWidth(barWeight);
        canvas.drawLine(xOf(0), y, xOf(tickCount - 1), y, paint);
        paint.setColor(tickColor);
        // Tick dots are drawn only when neighbouring ticks are at least two dot diameters apart,
        // so dense ticks do not merge into a solid line.
        if (tickCount > 1 && xOf(1) - xOf(0) >= 4 * tickRadius)
            for (int i = 0; i < tickCount; i++) canvas.drawCircle(xOf(i), y, tickRadius, paint);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWeight);
        // In seek mode the connecting line runs from the first tick to the right pin.
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        if (rangeBar) drawThumb(canvas, 0, y);
        drawThumb(canvas, 1, y);
    }

    private void drawThumb(Canvas canvas, int thumb, float y) {
        int index = thumb == 0 ? leftIndex : rightIndex;
        float x = xOf(index);
        paint.setColor(thumbColor);
        canvas.drawCircle(x, y, dragging == thumb ? thumbRadius * 1.3f : thumbRadius, paint);
        // With temporary pins, a pin shows only above the thumb that is being dragged.
        if (temporaryPins && dragging != thumb) return;
        float py = y - thumbRadius * 2 - pinRadius;
        paint.setColor(pinColor);
        canvas.drawCircle(x, py, pinRadius, paint);
        paint.setColor(pinTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of ascent plus descent centres the text
        // vertically on the pin.
        canvas.drawText(valueAt(index), x, py - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int index = indexAtX(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float dl = Math.abs(event.getX() - xOf(leftIndex)), dr = Math.abs(event.getX() - xOf(rightIndex));
                // Picks the thumb nearer the touch. When both are equally far, as when they share
                // a tick, a touch left of the left pin takes the left thumb and any other touch
                // the right one, so the pair can be pulled apart either way. Seek mode always
                // takes the right thumb.
                dragging = rangeBar && (dl < dr || dl == dr && index < leftIndex) ? 0 : 1;
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onTouchStarted(this);
                // The chosen thumb jumps straight to the touched tick.
                moveThumb(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that started with a down on this bar is ended here.
                if (dragging < 0) return false;
                dragging = -1;
                invalidate();
                if (listener != null) listener.onTouchEnded(this);
                return true;
        }
        return false;
    }

    private void moveThumb(int index) {
        // The dragged thumb is clamped at the other one, so the thumbs never cross. The extra
        // invalidate repaints the enlarged thumb even when setPins found no change.
        if (dragging == 0) setPins(Math.min(index, rightIndex), rightIndex);
        else if (dragging == 1) setPins(leftIndex, Math.max(index, leftIndex));
        invalidate();
    }
}
