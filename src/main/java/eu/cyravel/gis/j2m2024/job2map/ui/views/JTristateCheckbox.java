/*
 * Labeled checkbox row that wraps a CheckBoxTriStates, adds a title above it, and passes the
 * state, text, enabled flag, listener and field through to it. The three int constants are the
 * states handed to the checkbox: UNKNOWN, UNCHECKED and CHECKED. The title, initial check state
 * and checkbox text can come from XML attributes read during inflation.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;

public class JTristateCheckbox extends LinearLayout {
    private ActionMenuView am_right;
    private ActionMenuView am_left;
    private TextView tv_title;
    private JField jField;
    private CheckBoxTriStates checkbox;

    public static final int UNKNOWN = -1;
    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;

    /**
     * Chains to the attribute constructor with null, so init runs once and skips reading
     * attributes.
     */
    public JTristateCheckbox(Context context) {
        this(context,null);
    }

    public JTristateCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JTristateCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JTristateCheckbox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Keeps the field here and forwards it to the checkbox; init must have run so that checkbox is
     * set.
     */
    public void setField(JField jField) {
        this.jField=jField;
        checkbox.setField(jField);
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_tristate_checkbox, this);
        tv_title = findViewById(R.id.tv_title);
        checkbox = findViewById(R.id.checkbox);
        am_left = findViewById(R.id.actionMenuLeft);
        am_right = findViewById(R.id.actionMenuRight);

        // Reads the JInput styleable by index: 24 is the title, 2 is the initial checked flag
        // (false when absent), and 18 is the checkbox text, which is applied even when absent.
        if (attrs != null) {
                TypedArray atra = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
                 tv_title.setText(atra.getString(24));
            boolean checked = atra.getBoolean(2,false);
            String subtitle = atra.getString(18);
                checkbox.setChecked(checked);
                checkbox.setText(subtitle);

            atra.recycle();
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
        checkbox.setOnCheckedChangeListener(listener);
    }
    /**
     * Puts the checkbox into the third state, -1, which setChecked cannot produce.
     */
    public void setUnknow(){
        checkbox.setState(UNKNOWN);
    }
    public void setChecked(boolean checked){
        checkbox.setState(checked ? CHECKED : UNCHECKED);
    }
    /**
     * Delegates to the checkbox, so what it reports for the unknown state depends on
     * CheckBoxTriStates; getState tells all three states apart.
     */
    public boolean isChecked(){
        return checkbox.isChecked();
    }
    public void setSubtitle(int resource){
        checkbox.setText(resource);
    }
    public void setSubtitle(String text){
        checkbox.setText(text);
    }
    public void setTitle(int resource){
        tv_title.setText(resource);
    }
    public void setTitle(CharSequence text){
        tv_title.setText(text);
    }

    public void setState(int value) {
        checkbox.setState(value);
    }
    public int getState() {
        return checkbox.getState();
    }


    /**
     * Passes the flag to the checkbox as well, because enabling or disabling a LinearLayout does
     * not change its children.
     */
    @Override
    public void setEnabled (boolean enabled){
        super.setEnabled(enabled);
        checkbox.setEnabled(enabled);
    }
}
