// Stand-in for AndroidSwipeLayout's SwipeLayout: a FrameLayout whose first child is the bottom view
// and last child the surface. open() shows the bottom view and slides the surface aside by the
// bottom view's width (towards the bottom view's opposite side, so a bottom view with gravity end
// is revealed by swiping left); close() slides it back and hides the bottom view. A horizontal drag
// moves the surface and opens or closes on release. PullOut moves the bottom view in with the
// surface, LayDown leaves it in place.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private boolean open;
    private boolean dragging;
    private float downX, downY, startTranslation;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        slide(getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX());
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    public boolean isOpen() {
        return open;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private void setOpen(boolean open) {
        boolean changed = this.open != open;
        this.open = open;
        slide(open ? reveal() : 0);
        if (changed) {
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                if (open) listener.onOpen(this);
                else listener.onClose(this);
            }
        }
    }

    /** The surface offset when open: minus the bottom width for a bottom view at the end side. */
    private float reveal() {
        View bottom = getBottomView();
        if (bottom == null) return 0;
        int gravity = ((LayoutParams) bottom.getLayoutParams()).gravity;
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizontal == Gravity.LEFT ? bottom.getWidth() : -bottom.getWidth();
    }

    private void slide(float translation) {
        View bottom = getBottomView();
        if (bottom == null) return;
        getSurfaceView().setTranslationX(translation);
        bottom.setTranslationX(showMode == ShowMode.PullOut ? translation - reveal() : 0);
        bottom.setVisibility(open || dragging ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging) slide(open ? reveal() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getBottomView() == null) return false;
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getBottomView() == null) return super.onTouchEvent(ev);
        boolean wasDragging = dragging;
        track(ev);
        if (!dragging && !wasDragging) super.onTouchEvent(ev);
        return true;
    }

    private void track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float reveal = reveal();
                    slide(Math.max(Math.min(0, reveal), Math.min(Math.max(0, reveal), startTranslation + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setOpen(Math.abs(getSurfaceView().getTranslationX()) > Math.abs(reveal()) / 2);
                }
                break;
        }
    }
}
