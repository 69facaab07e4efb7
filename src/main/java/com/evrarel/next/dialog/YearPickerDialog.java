package com.evrarel.next.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.evrarel.next.R;
import com.evrarel.next.view.timewheel.NumericWheelAdapter;
import com.evrarel.next.view.timewheel.WheelView;

import java.util.Calendar;

/**
 * A year wheel in a dialog; OK reports the year shown to the OnYearSelectedListener.
 */
public class YearPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private static final int YEAR_SPAN = 50;

    private final WheelView yearWheel;
    private final int minYear;
    private OnYearSelectedListener listener;

    public YearPickerDialog(Context context) {
        this(context, false);
    }

    /**
     * futureOnly starts the years at this year, for picking a reminder; otherwise they start
     * YEAR_SPAN years back.
     */
    public YearPickerDialog(Context context, boolean futureOnly) {
        super(context);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        minYear = futureOnly ? thisYear : thisYear - YEAR_SPAN;
        yearWheel = new WheelView(getContext());
        yearWheel.setAdapter(new NumericWheelAdapter(minYear, thisYear + YEAR_SPAN));
        yearWheel.setCurrentItem(thisYear - minYear);
        setTitle(R.string.pick_year);
        setView(yearWheel);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /**
     * Shows year on the wheel, or the nearest year the wheel holds.
     */
    public void setYear(int year) {
        yearWheel.setCurrentItem(year - minYear);
    }

    public void setOnYearSelectedListener(OnYearSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onYearSelected(minYear + yearWheel.getCurrentItem());
        }
    }

    public interface OnYearSelectedListener {
        void onYearSelected(int year);
    }
}
