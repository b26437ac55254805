/*
 * Loading overlay: a centered progress bar with a message, which swallows every touch while it is
 * shown. activate switches it between visible and gone, and the two setText overloads change the
 * message.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;

public class JLoadingView extends LinearLayout {

    private TextView textView;
    private ProgressBar pb_loading;

    public JLoadingView(Context context) {
        super(context);
        init(context);

    }

    public JLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public JLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    public JLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);

    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        inflate(context, R.layout.j_view_loading, this);
        textView = (TextView) findViewById(R.id.tv_loading);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        // Consume all touches so nothing underneath reacts while loading
        setOnTouchListener((view, motionEvent) -> true);
    }

    public void setText(String text) {
        // Null is mapped to an empty message.
        textView.setText(text==null? "" : text);
    }

    public void setText(int textId) {
        // Resolved through the application instance. Context.getText keeps any styling in the
        // resource.
        textView.setText(JApplication.instance.getText(textId));
    }

    public void activate(boolean activate){
        // GONE rather than INVISIBLE, so the hidden overlay takes no space in the layout.
        setVisibility(activate? VISIBLE: GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Consume all touches so nothing underneath reacts while loading
        setOnTouchListener((view, motionEvent) -> true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before detaching. onAttachedToWindow installs a new listener, so touch blocking
        // resumes if the view is attached again.
        setOnTouchListener(null);
        super.onDetachedFromWindow();
    }
}
