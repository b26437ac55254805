package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Read-only date field: a tap opens a date picker (date types) and then a time picker (time and
 * datetime types); the clear item on the right empties it. The data type code given to setDate
 * picks the text format: 4 date "yyyy-MM-dd", 5 time "HH:mm", anything else "yyyy-MM-dd HH:mm".
 */
public class JDateView extends LinearLayout {
    private TextInputLayout et_layout;
    private TextInputEditText et_date;
    private int dataType = 6;
    private boolean dateChanged = false;

    public JDateView(Context context) {
        super(context);
        init(null);
    }

    public JDateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JDateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_dateview, this);
        et_layout = findViewById(R.id.et_layout);
        // looked up inside the layout: a JDateView may carry the id et_date itself
        et_date = et_layout.findViewById(R.id.et_date);
        et_date.setFocusable(false);
        et_date.setLongClickable(false);
        ActionMenuView am_right = findViewById(R.id.actionMenuRight);
        am_right.getMenu().add(R.string.m_clear).setIcon(R.drawable.ic_close_blue)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(item -> {
                    if (!isEnabled()) return false;
                    et_date.setText("");
                    dateChanged = true;
                    return true;
                });
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            et_layout.setHint(a.getString(R.styleable.JInput_title));
            a.recycle();
        }
    }

    public void setTitle(String title) {
        et_layout.setHint(title);
    }

    /**
     * Shows the date as given; the type code decides the format written by the pickers.
     */
    public void setDate(String date, int dataType) {
        this.dataType = dataType;
        et_date.setText(date);
        dateChanged = false;
    }

    public String getText() {
        return et_date.getText() == null ? "" : et_date.getText().toString();
    }

    /**
     * True once a date was picked or cleared since the last setDate.
     */
    public boolean hasDateChanged() {
        return dateChanged;
    }

    /**
     * Makes a tap open the pickers; with readOnly the field only shows its value.
     */
    public void enable(Fragment fragment, boolean readOnly) {
        setEnabled(!readOnly);
        et_date.setOnClickListener(readOnly ? null : v -> {
            if (fragment.getContext() != null) openPicker(fragment.getContext());
        });
    }

    private String getPattern() {
        return dataType == 4 ? "yyyy-MM-dd" : dataType == 5 ? "HH:mm" : "yyyy-MM-dd HH:mm";
    }

    private void openPicker(Context context) {
        Calendar calendar = Calendar.getInstance();
        String text = getText();
        if (!text.isEmpty()) {
            try {
                calendar.setTime(new SimpleDateFormat(getPattern(), Locale.getDefault()).parse(text));
            } catch (Exception e) {
                try {
                    calendar.setTime(JDataTypeHelper.getDateFromString(text));
                } catch (Exception ignored) {
                }
            }
        }
        if (dataType == 5) {
            openTimePicker(context, calendar);
            return;
        }
        DatePickerDialog dialog = new DatePickerDialog(context, R.style.DatePickerTheme, (view, year, month, day) -> {
            calendar.set(year, month, day);
            if (dataType == 4) setPicked(calendar);
            else openTimePicker(context, calendar);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void openTimePicker(Context context, Calendar calendar) {
        new TimePickerDialog(context, (view, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            setPicked(calendar);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show();
    }

    private void setPicked(Calendar calendar) {
        et_date.setText(new SimpleDateFormat(getPattern(), Locale.getDefault()).format(calendar.getTime()));
        dateChanged = true;
    }
}
