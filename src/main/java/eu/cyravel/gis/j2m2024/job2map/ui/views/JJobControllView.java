/*
 * Vertical container that inflates the job control layout into itself and lets callers set the
 * text of its activation label from a string resource.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import eu.cyravel.gis.j2m2024.job2map.R;

public class JJobControllView extends LinearLayout {


    public JJobControllView(Context context) {
        super(context);
        init(null);
    }

    public JJobControllView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }



    public JJobControllView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    private void init(AttributeSet attrs){
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_jobcontroll, this);
    }

    /**
     * Takes a string resource id, not text. The label is looked up again on every call instead of
     * being cached in a field.
     */
    public void setActivationText(int text) {
        TextView tv = (TextView) findViewById(R.id.tv_activate_job);
        tv.setText(text);
    }


}
