/*
 * Computes month layouts in two forms: buildMonthGrid returns a 6x7 grid of day-number strings,
 * and getMonthCells returns CalendarData cells for whole weeks. Those cells pad the month's own
 * days with the last days of the previous month and the first days of the next. Weekdays are 0 to
 * 6 from Sunday and months 1 to 12. The private helpers step one day or one month from a given
 * CalendarData, wrapping at week, month and year edges.
 */
package com.evrarel.next.view.calendar.core;

import com.evrarel.next.view.calendar.model.CalendarData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class MonthBuilder {
    /**
     * Static, so shared by all instances; getFirstWeekday and getDaysInMonth overwrite them on
     * each call, and they keep the last value computed.
     */
    private static int firstWeekday = 0;
    private static int daysInMonth = 0;

    /**
     * One weekday back with wrap-around, 0 gives 6; nextDay mirrors it, 6 gives 0.
     */
    private int previousDay(int day) {
        if (day == 0) {
            return 6;
        }
        return day - 1;
    }

    private int nextDay(int day) {
        if (day == 6) {
            return 0;
        }
        return day + 1;
    }

    private int getFirstWeekday(CalendarData data) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(data.year, data.month - 1, 1);
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return firstWeekday;
    }

    private int getLastWeekday(CalendarData data){
        return  previousDay(getFirstWeekday(nextMonth(data)));
    }

    /**
     * One cell per day of the month, with its weekday as weekIndex; the padding cells count on
     * from it.
     */
    private List<CalendarData> buildDaysOfMonth(CalendarData data) {
        List<CalendarData> result = new ArrayList<>();
        daysInMonth = getDaysInMonth(data);
        int weekday = getFirstWeekday(data);
        for (int i = 0; i < daysInMonth; i++) {
            CalendarData calendarData = new CalendarData(data.year, data.month, i + 1);
            // With the 1st on weekday 3, day 5 (i = 4) gets (3 + 4) % 7 = 0.
            calendarData.weekIndex = (weekday + i) % 7;
            result.add(calendarData);
        }
        return result;
    }


    private CalendarData buildPreviousMonthDay(CalendarData data) {
        CalendarData result = new CalendarData();
        result.weekIndex = previousDay(data.weekIndex);
        CalendarData previousCalendarData = previousMonth(data);
        // Day 1 crosses into the previous month's last day: day 1 of month 3 in a leap year gives
        // day 29 of month 2. Otherwise the day just drops by one in the same month.
        if (Integer.valueOf(data.day) == 1) {
            result.day = String.valueOf(getDaysInMonth(previousCalendarData));
            result.month = previousCalendarData.month;
            result.year = previousCalendarData.year;
        } else {
            result.day = String.valueOf(Integer.valueOf(data.day) - 1);
            result.month = data.month;
            result.year = data.year;
        }
        return result;
    }

    private CalendarData buildNextMonthDay(CalendarData data) {
        CalendarData result = new CalendarData();
        CalendarData nextCalendarData = nextMonth(data);
        result.weekIndex = nextDay(data.weekIndex);
        // The month's last day crosses to day 1 of the next month, and into the next year after
        // December; day must hold digits for Integer.valueOf.
        if (Integer.valueOf(data.day) == getDaysInMonth(data)) {
            result.day = String.valueOf(1);
            result.month = nextCalendarData.month;
            result.year = nextCalendarData.year;
        } else {
            result.day = String.valueOf(Integer.valueOf(data.day) + 1);
            result.month = data.month;
            result.year = data.year;
        }
        return result;
    }

    private CalendarData nextMonth(CalendarData current) {
        CalendarData result = new CalendarData();
        if (current.month == 12) {
            result.month = 1;
            result.year = current.year + 1;
            result.day = current.day;
        } else {
            result.month = current.month + 1;
            result.year = current.year;
            result.day = current.day;
        }
        return result;
    }

    private CalendarData previousMonth(CalendarData current) {
        CalendarData result = new CalendarData();
        if (current.month == 1) {
            result.month = 12;
            result.year = current.year - 1;
            result.day = current.day;
        } else {
            result.month = current.month - 1;
            result.year = current.year;
            result.day = current.day;
        }
        return result;
    }

    public int getDaysInMonth(CalendarData data) {
        // A month outside 1 to 12 matches no case, so the method returns whatever the shared
        // daysInMonth field held before.
        switch (data.month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                daysInMonth = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                daysInMonth = 30;
                break;
            case 2:
                if (isLeapYear(data.year)) {
                    daysInMonth = 29;
                } else {
                    daysInMonth = 28;
                }
                break;
        }
        return daysInMonth;
    }

    public boolean isLeapYear(int year) {
        // && binds tighter than ||, giving the Gregorian rule: 2000 is a leap year, 1900 is not,
        // 2024 is.
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    protected final Calendar calendar = Calendar.getInstance();

    /**
     *
     * @param year 传入要绘制的年(如：2015)
     *
     * @param month 传入要绘制的月(1-12)
     *
     * @return 字符串数组-绘制的矩阵(6行7列)，无日期的单元格为空字符串
     *
     */
    public String[][] buildMonthGrid(int year, int month) {
        // DAYS IN MONTH
        calendar.clear();
        String[][] days = new String[6][7];
        int day = 1;
        int i = 0;
        int j = 0;

        // After clear(), only the date is set, so the weekday read below depends on this year and
        // 0-based month alone.
        calendar.set(year, month - 1, 1);

        int daysInMonth = 0;

        if (month == 1 || month == 3
                || month == 5 || month == 7
                || month == 8 || month == 10
                || month == 12) {
            daysInMonth = 31;
        } else if (month == 4 || month == 6
                || month == 9 || month == 11) {
            daysInMonth = 30;
        } else if (month == 2) {
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                daysInMonth = 29;
            } else {
                daysInMonth = 28;
            }
        }

        // ALLOCATE MONTH
        int firstWeekday = calendar.get(Calendar.DAY_OF_WEEK)-1;

        // Row 0 starts at column firstWeekday; later rows fill until daysInMonth is reached and
        // leave the rest blank. Six rows always suffice: a 31-day month starting on 6 has 1 day in
        // row 0 and 30 in rows 1 to 5.
        for (i = 0; i < 6; i++) {
            for (j = 0; j < 7; j++) {
                days[i][j] = "";
                if (i == 0 && j >= firstWeekday) {
                    days[i][j] += day;
                    day++;
                } else if (i > 0 && day <= daysInMonth) {
                    days[i][j] += day;
                    day++;
                }
            }
        }
        return days;
    }

    protected List<CalendarData> getMonthCells(CalendarData data) {
        List<CalendarData> list = new ArrayList<>();
        // Only the year and month of data are used. The result has firstWeekday + days + (6 -
        // lastWeekday) cells, a multiple of 7: a 31-day month starting on 5 and ending on 0 gives
        // 5 + 31 + 6 = 42.
        int firstWeekday = getFirstWeekday(data);
        int lastWeekday = getLastWeekday(data);
        list.addAll(buildDaysOfMonth(data));

        for (int i = 0; i < firstWeekday; i++) {
            // Each padding cell is built from the current head and inserted at index 0, so the
            // previous month's days count backward from the 1st.
            CalendarData monthDay = buildPreviousMonthDay(list.get(0));
            monthDay.isLastMonthDay = true;
            list.add(0, monthDay);
        }

        // lastWeekday is the weekday of the last day, so 6 - that fills the row through
        // Saturday.
        for (int i = 0; i < 6 - lastWeekday; i++) {
            // Each cell is built from the current tail, so the next month's days count forward
            // from the last day.
            CalendarData monthDay = buildNextMonthDay(list.get(list.size() - 1));
            monthDay.isNextMonthDay = true;
            list.add(monthDay);
        }

        return list;
    }

}
