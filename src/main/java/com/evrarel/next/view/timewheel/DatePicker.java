/*
 * Shows an AlertDialog whose content is the inflated date-picker layout, with DatePickerController
 * driving its wheels. The dialog keeps its own Calendar: setDate seeds both that Calendar and the
 * controller, and onDateChanged copies the wheels' year, month and day back into it. The OK button
 * hands a clone of that Calendar to the DatePickerListener. The Cancel button has no handler and
 * only dismisses the dialog.
 */
package com.evrarel.next.view.timewheel;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.evrarel.next.R;
import com.evrarel.next.view.datepicker.DatePickerController;

import java.util.Calendar;

/**
 * A dialog with year, month and day wheels driven by DatePickerController. OK reports the date
 * shown to the DatePickerListener.
 */
public class DatePicker extends AlertDialog implements DatePickerController.DateChangeListener,
        DialogInterface.OnClickListener {

    private final DatePickerController controller;
    private final DatePickerListener listener;
    private Calendar calendar;

    public DatePicker(Context context, DatePickerListener listener) {
        super(context);
        this.listener = listener;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_date_picker, null);
        setView(view);
        // The same DatePickerListener is also handed to the controller.
        controller = new DatePickerController(view, listener);
        controller.setDateChangeListener(this);
        setDate(Calendar.getInstance());
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /**
     * The year must lie in DatePickerController's range, this year - 1 .. this year + 9.
     */
    public void setDate(Calendar date) {
        // Cloned so that later wheel changes never alter the Calendar the caller passed in.
        calendar = (Calendar) date.clone();
        controller.setDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onDateChanged(Calendar date) {
        // Only year, month and day are copied; the hour and minute stay as setDate left them.
        calendar.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is not checked, because only the positive button registers this listener.
        if (listener != null) {
            // The clone gives the receiver its own object, unaffected by any later wheel changes.
            listener.onDatePicked((Calendar) calendar.clone());
        }
    }

    public interface DatePickerListener {
        void onDatePicked(Calendar date);
    }
}
