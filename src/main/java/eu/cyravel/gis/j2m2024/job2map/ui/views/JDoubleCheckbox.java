/*
 * Inflates a title and two checkboxes and exposes their texts and checked states, with XML
 * attributes of the JInput styleable presetting the title, both labels and both checked states.
 * The setters write straight to the child views and the getters read them back, so the view holds
 * no state of its own beyond them.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import eu.cyravel.gis.j2m2024.job2map.R;

/**
 * A title above two checkboxes (primary and secondary option); disableSecondaryCheckBox hides the
 * second one.
 */
public class JDoubleCheckbox extends LinearLayout {
    private TextView tv_title;
    private CheckBox checkbox, checkbox2;

    public JDoubleCheckbox(Context context) {
        super(context);
        init(null);
    }

    public JDoubleCheckbox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JDoubleCheckbox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The layout is inflated into this view itself, so the lookups below find its children
        // directly.
        inflate(getContext(), R.layout.j_view_double_checkbox, this);
        tv_title = findViewById(R.id.tv_title);
        checkbox = findViewById(R.id.checkbox);
        checkbox2 = findViewById(R.id.checkbox2);
        if (attrs != null) {
            // A missing title or label gives a null text and shows nothing, and missing checked
            // attributes fall back to unchecked; recycle releases the TypedArray once read.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            tv_title.setText(a.getString(R.styleable.JInput_title));
            checkbox.setText(a.getString(R.styleable.JInput_subtitle));
            checkbox2.setText(a.getString(R.styleable.JInput_subtitle2));
            checkbox.setChecked(a.getBoolean(R.styleable.JInput_checked, false));
            checkbox2.setChecked(a.getBoolean(R.styleable.JInput_checked2, false));
            a.recycle();
        }
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setText(String primary, String secondary) {
        checkbox.setText(primary);
        checkbox2.setText(secondary);
    }

    public boolean isPrimaryChecked() {
        return checkbox.isChecked();
    }

    public void setPrimaryChecked(boolean checked) {
        checkbox.setChecked(checked);
    }

    public boolean isSecondaryChecked() {
        return checkbox2.isChecked();
    }

    public void setSecondaryChecked(boolean checked) {
        checkbox2.setChecked(checked);
    }

    /**
     * Disabled as well as hidden, so the user can't toggle it; its checked state is kept and
     * isSecondaryChecked still reports it.
     */
    public void disableSecondaryCheckBox() {
        checkbox2.setEnabled(false);
        checkbox2.setVisibility(GONE);
    }
}
