/*
 * Drives year, month and day wheels inside a given view and keeps a Calendar in step with them,
 * reporting each change to an optional DateChangeListener. setDateTime finds the wheels, fills
 * them and registers this controller as their selection and press/release listener. The callbacks
 * read the wheel fields it sets, so it must run first. When the year or month changes, the day
 * wheel is rebuilt for that month's length, and its selection is pulled back if it falls past the
 * end. Wheel indexes map to values as year = minYear + index, month = index + 1 and day = index +
 * 1.
 */
package com.evrarel.next.view.datepicker;

import android.content.Context;
import android.view.View;

import com.evrarel.next.R;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.view.timewheel.DatePicker;
import com.evrarel.next.view.timewheel.NumericWheelAdapter;
import com.evrarel.next.view.timewheel.WheelChangeListener;
import com.evrarel.next.view.timewheel.WheelView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DatePickerController implements WheelView.PickerStateListener, WheelChangeListener {

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private View view;
    private DatePicker.DatePickerListener pickerListener;
    /**
     * Bounds of the year wheel; index 0 is minYear.
     */
    private int minYear = defaultMinYear;
    private int maxYear = defaultMaxYear;
    /**
     * Starts at the current moment. Only YEAR, MONTH and DAY_OF_MONTH are ever set on it, so its
     * time of day stays that of construction.
     */
    private Calendar calendar;
    /**
     * May stay null; onWheelChanged checks it before calling.
     */
    public DateChangeListener dateChangeListener;

    /**
     * Stores the view; the wheels are found later, in setDateTime.
     */
    public DatePickerController(View view, DatePicker.DatePickerListener pickerListener) {
        calendar = Calendar.getInstance();
        this.view = view;
        this.pickerListener = pickerListener;
        setView(view);
    }

    /**
     * month is 0-based, as in Calendar.MONTH. day is 1-based, hour is 0-23 and minute is 0-59. year
     * should lie in minYear..maxYear so that year - minYear is a valid wheel index.
     */
    public void setDateTime(final int year, int month, int day, int hour, int minute) {
        // init values
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        final Context context = view.getContext();

        // Year
        yearWheel = view.findViewById(R.id.year);
        yearWheel.setItemsVisible(7);
        yearWheel.setAdapter(new NumericWheelAdapter(minYear, maxYear));
        // Index of the year within minYear..maxYear: with minYear 2024, year 2026 sits at 2.
        yearWheel.setCurrentItem(year - minYear);

        // Month
        monthWheel = view.findViewById(R.id.month);
        monthWheel.setItemsVisible(7);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
        // The month argument is already 0-based, matching the wheel, where index 0 shows 1.
        monthWheel.setCurrentItem(month);

        // Day

        dayWheel = view.findViewById(R.id.day);
        dayWheel.setItemsVisible(7);
        // month + 1 matches the 1-based strings in the lists; a month in neither list is taken as
        // February and gets 28 or 29 by the leap-year rule.
        if (days31List.contains(String.valueOf(month + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
        } else if (days30List.contains(String.valueOf(month + 1))) {
            dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
        } else {
            if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
            } else {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
            }
        }
        // Day 1 is index 0.
        dayWheel.setCurrentItem(day - 1);

        hourWheel = view.findViewById(R.id.hour);
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
        hourWheel.setLabel(context.getString(R.string.hour));
        hourWheel.setCurrentItem(hour);

        minuteWheel = view.findViewById(R.id.min);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
        minuteWheel.setLabel(context.getString(R.string.minute));
        minuteWheel.setCurrentItem(minute);

        WheelChangeListener yearChangedListener = new WheelChangeListener() {
            @Override
            public void onWheelChanged(WheelView wheel, int newValue) {
                int currentYear = minYear + newValue;
                int dayNumber = 31;
                if (days31List.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (days30List.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                    dayNumber = 30;
                } else {
                    if ((currentYear % 4 == 0 && currentYear % 100 != 0) || (currentYear % 400 == 0)) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                        dayNumber = 29;
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                        dayNumber = 28;
                    }
                }
                if (dayWheel.getCurrentItem() > dayNumber - 1) {
                    dayWheel.setCurrentItem(dayNumber - 1);
                }
            }
        };

        WheelChangeListener monthChangedListener = new WheelChangeListener() {
            @Override
            public void onWheelChanged(WheelView wheel, int newValue) {
                int currentMonth = newValue + 1;
                int dayNumber = 31;
                if (days31List.contains(String.valueOf(currentMonth))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
                } else if (days30List.contains(String.valueOf(currentMonth))) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                    dayNumber = 30;
                } else {
                    if (((yearWheel.getCurrentItem() + minYear) % 4 == 0 && (yearWheel.getCurrentItem() +
                            minYear) % 100 != 0) || ((yearWheel.getCurrentItem() + minYear) % 400 == 0)) {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                        dayNumber = 29;
                    } else {
                        dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                        dayNumber = 28;
                    }
                }
                if (dayWheel.getCurrentItem() > dayNumber - 1) {
                    dayWheel.setCurrentItem(dayNumber - 1);
                }
            }
        };

        // Hour and minute wheels are filled but hidden and get no listeners, so only the date is
        // picked.
        hourWheel.setVisibility(View.GONE);
        minuteWheel.setVisibility(View.GONE);

        // The callbacks below treat any wheel that is not the year or month wheel as the day
        // wheel.
        yearWheel.setOnItemSelectedListener(this);
        monthWheel.setOnItemSelectedListener(this);
        dayWheel.setOnItemSelectedListener(this);

        yearWheel.setOnPickerStateListener(this);
        monthWheel.setOnPickerStateListener(this);
        dayWheel.setOnPickerStateListener(this);
    }

    public void setView(View view) {
        this.view = view;
    }


    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Computed once when the class loads: from one year before the then-current year to nine after
     * it, eleven years in all.
     */
    public final static int defaultMinYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
    public final static int defaultMaxYear = Calendar.getInstance().get(Calendar.YEAR) + 9;

    public void setDateChangeListener(DateChangeListener dateChangeListener) {
        this.dateChangeListener = dateChangeListener;
    }

    @Override
    public void onWheelPressed(WheelView wheelView) {
        // Shows the picker of the pressed wheel; a wheel that is neither year nor month is taken
        // as the day wheel.
        if (yearWheel.equals(wheelView)) {
            yearWheel.setPickerVisible();
        } else if (monthWheel.equals(wheelView)) {
            monthWheel.setPickerVisible();
        } else {
            dayWheel.setPickerVisible();
        }
    }

    @Override
    public void onWheelChanged(WheelView wheelView, int newValue) {
        // newValue is the new wheel index. On a year change the month comes from the month wheel
        // and the new year decides February: day index 28 (the 29th) drops to 27 when the new year
        // is not a leap year.
        if (yearWheel.equals(wheelView)) {
            int currentYear = minYear + newValue;
            int dayNumber = 31;
            if (days31List.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
            } else if (days30List.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                dayNumber = 30;
            } else {
                if ((currentYear % 4 == 0 && currentYear % 100 != 0) || (currentYear % 400 == 0)) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    dayNumber = 29;
                } else {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                    dayNumber = 28;
                }
            }
            if (dayWheel.getCurrentItem() > dayNumber - 1) {
                dayWheel.setCurrentItem(dayNumber - 1);
            }
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "选择的年 = " + currentYear);
            calendar.set(Calendar.YEAR, currentYear);
        } else if (monthWheel.equals(wheelView)) {
            int currentMonth = newValue + 1;
            int dayNumber = 31;
            if (days31List.contains(String.valueOf(currentMonth))) {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
            } else if (days30List.contains(String.valueOf(currentMonth))) {
                dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
                dayNumber = 30;
            } else {
                // For February the year is the year wheel's index plus minYear.
                if (((yearWheel.getCurrentItem() + minYear) % 4 == 0 && (yearWheel.getCurrentItem() +
                        minYear) % 100 != 0) || ((yearWheel.getCurrentItem() + minYear) % 400 == 0)) {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
                    dayNumber = 29;
                } else {
                    dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
                    dayNumber = 28;
                }
            }
            // Keeps the day index inside the rebuilt adapter: index 30 (the 31st) becomes 29 after
            // moving to a 30-day month.
            if (dayWheel.getCurrentItem() > dayNumber - 1) {
                dayWheel.setCurrentItem(dayNumber - 1);
            }
            // The wheel index is 0-based like Calendar.MONTH, so it is stored as is.
            calendar.set(Calendar.MONTH, newValue);
        } else {
            // Day index 0 is the 1st.
            calendar.set(Calendar.DAY_OF_MONTH, newValue + 1);
        }
        // The listener gets this controller's own Calendar, not a copy, so it shares later
        // updates.
        if (dateChangeListener != null)
            dateChangeListener.onDateChanged(calendar);
    }

    /**
     * Month numbers as strings, looked up with String.valueOf of a 1-based month; February is in
     * neither list.
     */
    String[] monthsWith31 = new String[]{"1", "3", "5", "7", "8", "10", "12"};
    String[] monthsWith30 = new String[]{"4", "6", "9", "11"};
    final List<String> days31List = Arrays.asList(monthsWith31);
    final List<String> days30List = Arrays.asList(monthsWith30);

    @Override
    public void onWheelReleased(WheelView wheelView) {
        // Hides the picker of the released wheel, with the same day-wheel fallback as
        // onWheelPressed.
        if (yearWheel.equals(wheelView)) {
            yearWheel.setPickerInVisible();
        } else if (monthWheel.equals(wheelView)) {
            monthWheel.setPickerInVisible();
        } else
            dayWheel.setPickerInVisible();
    }

    public interface DateChangeListener {
        /**
         * Called with the updated date after a wheel selection changes.
         */
        void onDateChanged(Calendar calendar);
    }
}
