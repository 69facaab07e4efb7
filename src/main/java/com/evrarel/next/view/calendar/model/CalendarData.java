/*
 * Mutable holder for one calendar cell: year, 1-based month, day of month as a string, a weekday
 * index, and flags marking padding days from the previous or next month.
 */
package com.evrarel.next.view.calendar.model;

import java.util.Calendar;

public class CalendarData {
    public int year;
    public int month;
    public String day;

    public String dayOfWeekName;

    // day of week, 0 ~ 6; -1 when not set
    public int weekIndex = -1;

    public boolean isNextMonthDay = false;
    public boolean isLastMonthDay = false;
    /**
     * Checks the argument, not this object, against the current date; the day is compared as text,
     * so only an unpadded number such as "5" can match.
     */
    public boolean isToday(CalendarData daysItemBean) {
        Calendar now = Calendar.getInstance();

        if (now.get(Calendar.YEAR) == daysItemBean.year && (now.get(Calendar.MONTH) + 1) == daysItemBean.month &&
                daysItemBean.day.equals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)))) {
            return true;
        }
        return false;
    }

    public CalendarData() {

    }

    public CalendarData(Calendar calendar) {
        this.year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so +1 gives the 1-based month used by the rest of this class.
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public CalendarData(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = String.valueOf(day);
    }

    @Override
    public String toString() {
        return "CalendarData{" +
                "year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", dayF=" + dayOfWeekName +
                ", week=" + weekIndex +
                ", isNextMonthDay=" + isNextMonthDay +
                ", isLastMonthDay=" + isLastMonthDay +
                "}";
    }
}
