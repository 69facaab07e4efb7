/*
 * Lays out an hour wheel, a colon and a minute wheel in a row, with the two wheels sharing the
 * width equally. Both wheels report to onWheelChanged, which reads the current item of each wheel
 * and passes the pair as a PickedTime to the listener. setTime raises settingTime around its two
 * setCurrentItem calls, so the changes those calls report are dropped. clearTime and resetTime
 * switch both wheels' "--" display on and off, and any user scroll turns it off on both wheels.
 */
package com.evrarel.next.view.timewheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An hour wheel (0-23) and a minute wheel (0-59). A scroll of either wheel reports the time shown
 * through OnTimePickerListener; setTime moves the wheels without reporting.
 */
public class TimePicker extends LinearLayout implements WheelChangeListener {

    private WheelView hourWheel;
    private WheelView minuteWheel;
    private OnTimePickerListener listener;
    /**
     * True only inside setTime; WheelView.setCurrentItem calls its listener before returning, so
     * the flag covers those calls.
     */
    private boolean settingTime;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourWheel = new WheelView(context);
        // Index equals the hour because the range starts at 0; "%02d" shows 7 as "07".
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        minuteWheel = new WheelView(context);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        TextView colon = new TextView(context);
        colon.setText(":");
        colon.setTextSize(20);
        addView(hourWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(colon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(minuteWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        hourWheel.setOnItemSelectedListener(this);
        minuteWheel.setOnItemSelectedListener(this);
    }

    public void setOnTimePickerListener(OnTimePickerListener listener) {
        this.listener = listener;
    }

    /**
     * hour is 0-23.
     */
    public void setTime(int hour, int minute) {
        settingTime = true;
        // WheelView clamps values that are out of range, so setTime(25, 70) shows 23:59.
        hourWheel.setCurrentItem(hour);
        minuteWheel.setCurrentItem(minute);
        settingTime = false;
    }

    /**
     * Shows the wheels' time again after clearTime.
     */
    public void resetTime() {
        hourWheel.setCleared(false);
        minuteWheel.setCleared(false);
    }

    /**
     * Shows no time until the next scroll or resetTime.
     */
    public void clearTime() {
        hourWheel.setCleared(true);
        minuteWheel.setCleared(true);
    }

    @Override
    public void onWheelChanged(WheelView wheel, int newValue) {
        if (settingTime) {
            return;
        }
        // A scroll on one wheel also clears the other wheel's "--", so both wheels show the time
        // being reported.
        resetTime();
        if (listener != null) {
            PickedTime time = new PickedTime();
            // Both wheels are read, so the report holds the whole time even when only one wheel
            // moved.
            time.hour = hourWheel.getCurrentItem();
            time.minute = minuteWheel.getCurrentItem();
            listener.onTimePicked(time);
        }
    }

    public static class PickedTime {
        public int hour;
        public int minute;
    }

    public interface OnTimePickerListener {
        void onTimePicked(PickedTime time);
    }
}
