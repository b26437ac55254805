/*
 * Titled range bar that an optional checkbox can switch on and off. Layout attributes set the
 * title, the RangeBar's enabled flag and its tick start, end and interval, and code can later
 * replace the ticks or the title. Once the view is made checkable, the checkbox state decides
 * whether the RangeBar is visible. The pin indices are read straight from the RangeBar.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;

public class JMaterialRangebar extends LinearLayout {
    private TextView tv_title;
    private CheckBox cb_activate;
    private RangeBar rangebar;
    private ActionMenuView am_left;
    private ActionMenuView am_right;

    public JMaterialRangebar(Context context) {
        super(context);
        init(context, null);
    }
    public JMaterialRangebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public JMaterialRangebar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_rangebar, this);
        tv_title = findViewById(R.id.tv_title);
        cb_activate = findViewById(R.id.cb_activate);
        rangebar = findViewById(R.id.rangebar);
        am_left = findViewById(R.id.actionMenuLeft);
        am_right = findViewById(R.id.actionMenuRight);
        // Code-created instances skip attribute reading and keep whatever the layout and RangeBar
        // set.
        if(attrs == null) return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
        tv_title.setText(a.getString(24));
        // Without these attributes the defaults apply: the enabled flag is false, the interval is
        // 1, the start is 0 and the end is 100.
        rangebar.setRangeBarEnabled(a.getBoolean(8, false));
        rangebar.setTickInterval(a.getFloat(22, 1));
        rangebar.setTickStart(a.getFloat(23, 0));
        rangebar.setTickEnd(a.getFloat(21, 100));
        a.recycle();
    }

    /**
     * Sets the bar's visibility directly as well as the check, so this works even when
     * setCheckable never attached a listener.
     */
    public void setChecked(boolean selected) {
        cb_activate.setChecked(selected);
        rangebar.setVisibility(selected?VISIBLE:GONE);
    }

    public boolean isChecked(){
        return cb_activate.isChecked();
    }

    /**
     * Visibility is set by hand before the new listener is attached, because that listener would
     * not see this initial state. After that, each toggle of the checkbox shows or hides the bar.
     */
    public void setCheckable(int textId, boolean checked){
        cb_activate.setVisibility(VISIBLE);
        cb_activate.setText(textId);
        if(checked){
            cb_activate.setChecked(true);
            rangebar.setVisibility(VISIBLE);
        }else{
            cb_activate.setChecked(false);
            rangebar.setVisibility(GONE);
        }
        cb_activate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rangebar.setVisibility(isChecked?VISIBLE:GONE);

            }
        });
    }


    public void setTitle(int textId){
        tv_title.setText(textId);
    }

    public void setTitle(CharSequence string){
        tv_title.setText(string);
    }

    /**
     * The values are passed to the RangeBar in the order start, end, then interval.
     */
    public void setTicks(float tickInterval, float tickStart, float tickEndInclusive) {
        rangebar.setTickStart(tickStart);
        rangebar.setTickEnd(tickEndInclusive);
        rangebar.setTickInterval(tickInterval);
    }

    public void setSeekPinByValue(float value) {
        rangebar.setSeekPinByValue(value);
    }

    /**
     * Both index getters return the RangeBar's values unchanged. This class keeps no copy of them.
     */
    public int getRightIndex() {
        return rangebar.getRightIndex();
    }
    public int getLeftIndex() {
        return rangebar.getLeftIndex();
    }

    public RangeBar getRangebar() {
        return rangebar;
    }
}
