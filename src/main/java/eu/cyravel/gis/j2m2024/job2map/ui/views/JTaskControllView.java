/*
 * A vertical layout that inflates its fixed task-control layout at construction and lets callers
 * set the activation label's text from a string resource.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import eu.cyravel.gis.j2m2024.job2map.R;

public class JTaskControllView extends LinearLayout {

    public JTaskControllView(Context context) {
        super(context);
        init(null);
    }

    public JTaskControllView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JTaskControllView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    /**
     * Attributes are accepted but not read; only the layout is inflated.
     */
    private void init(@Nullable AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_taskcontroll, this);
    }

    /**
     * resId must be a string resource. The label is looked up again on each call rather than
     * cached.
     */
    public void setActivationText(int resId) {
        TextView textView = findViewById(R.id.tv_activate_task);
        textView.setText(resId);
    }
}
