// Stand-in for SwitchDateTime's SwitchDateTimeDialogFragment: an AlertDialog with a DatePicker and
// a TimePicker that hands the chosen date and time to the OnButtonClickListener.
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a dialog whose scrollable body holds a DatePicker above a TimePicker, opened on the
 * default date and time, with dates bounded by any minimum and maximum set. The setters only store
 * fields that onCreateDialog reads, so they must come before the dialog is built. Either button
 * passes the picked minute, seconds zeroed, to any listener set.
 */
public class SwitchDateTimeDialogFragment extends DialogFragment {
    private int alertStyle;
    private boolean is24Hours;
    private Date minimumDateTime;
    private Date maximumDateTime;
    private Date defaultDateTime = new Date();
    private OnButtonClickListener listener;

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveButton, String negativeButton) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("positive", positiveButton);
        args.putString("negative", negativeButton);
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertStyle(int styleId) {
        alertStyle = styleId;
    }

    /** The DatePicker opens on its calendar by default. */
    public void startAtCalendarView() {
    }

    public void set24HoursMode(boolean is24Hours) {
        this.is24Hours = is24Hours;
    }

    public void setMinimumDateTime(Date date) {
        minimumDateTime = date;
    }

    public void setMaximumDateTime(Date date) {
        maximumDateTime = date;
    }

    public void setDefaultDateTime(Date date) {
        defaultDateTime = date;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDateTime);
        DatePicker datePicker = new DatePicker(requireContext());
        if (minimumDateTime != null) datePicker.setMinDate(minimumDateTime.getTime());
        if (maximumDateTime != null) datePicker.setMaxDate(maximumDateTime.getTime());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(is24Hours);
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(datePicker);
        content.addView(timePicker);
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(content);

        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext(), alertStyle)
                .setTitle(args.getString("title"))
                .setView(scrollView)
                .setPositiveButton(args.getString("positive"), (dialog, which) -> {
                    if (listener != null) listener.onPositiveButtonClick(picked(datePicker, timePicker));
                })
                .setNegativeButton(args.getString("negative"), (dialog, which) -> {
                    if (listener != null) listener.onNegativeButtonClick(picked(datePicker, timePicker));
                })
                .create();
    }

    private static Date picked(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute());
        return calendar.getTime();
    }
}
