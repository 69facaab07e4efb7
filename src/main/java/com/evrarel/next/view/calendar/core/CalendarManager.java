/*
 * Shared entry point for the calendar view: turns a year and month into display cells and does
 * month arithmetic on CalendarData. The constructor picks a MonthBuilder by the default locale's
 * country. buildMonth wraps that builder's 6x7 day-string grid into CalendarData, getMonthDays
 * returns its week-padded cell list, and groupByWeek cuts such a list into rows of seven. Weekdays
 * run 0 to 6 from Sunday and months 1 to 12.
 */
package com.evrarel.next.view.calendar.core;

import com.evrarel.next.view.calendar.model.CalendarData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarManager {
    private static CalendarManager instance;

    /**
     * Created on the first call and returned afterwards, so its builder is shared by all callers.
     */
    public static CalendarManager getInstance() {
        if (instance == null) {
            instance = new CalendarManager();
        }
        return instance;
    }

    protected final Calendar calendar = Calendar.getInstance();

    private CalendarManager() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Lower-casing lets CN and cn both match; every other country gets DefaultMonthBuilder.
        if (country.toLowerCase().equals("cn")) {
            setBuilder(new CnMonthBuilder());
        } else {
            setBuilder(new DefaultMonthBuilder());
        }
    }

    /**
     *
     * @param lastDayOfWeek 0<=lastDayOfWeek<=6
     * @return 0<=result<=6
     */
    public int previousDay(int lastDayOfWeek) {
        // Wraps 0 (Sunday) to 6; 3 gives 2.
        if (lastDayOfWeek == 0) {
            return 6;
        }
        return lastDayOfWeek - 1;
    }

    private static int firstWeekday = 0;
    private static int cachedCount = 0;

    public int getFirstWeekdayOfMonth(CalendarData data) {
        Calendar calendar = Calendar.getInstance();
        // month - 1 because Calendar months are 0-based; if the 1st has DAY_OF_WEEK 4, the result
        // is 3.
        calendar.set(data.year, data.month - 1, 1);
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return firstWeekday;
    }

    public Map<Integer, List<CalendarData>> groupByWeek(List<CalendarData> calendarDataList) {
        Map<Integer, List<CalendarData>> result = new LinkedHashMap<Integer, List<CalendarData>>();
        List<CalendarData> dates ;
        // Integer division drops a tail shorter than a week: 38 cells give 5 weeks, keyed 0 to 4,
        // and the last 3 cells are left out.
        int weekCount = calendarDataList.size() / 7;
        for (int i = 0; i < weekCount; i++) {
            dates = new ArrayList<CalendarData>();
            for (int j = i * 7 ; j < i * 7 + 7 ; j++) {
                dates.add(calendarDataList.get(j));
                result.put(i, dates);
            }
        }
        return result;
    }

    private MonthBuilder builder;

    public void setBuilder(MonthBuilder builder) {
        this.builder = builder;
    }

    public CalendarData[][] buildMonth(int year, int month) {
        CalendarData[][] result = new CalendarData[6][7];
        // Every cell gets the requested year and month, blank grid positions included.
        String[][] days = builder.buildMonthGrid(year, month);
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result[i].length; j++) {
                CalendarData data = new CalendarData();
                data.year = year;
                data.month = month;
                data.day = days[i][j];
                result[i][j] = data;
            }
        }
        return result;
    }

    public int getLastWeekdayOfMonth(CalendarData monthCalendarData){
        // If next month starts on weekday 0, the last day of this month falls on 6.
        return  previousDay(getFirstWeekdayOfMonth(nextMonth(monthCalendarData)));
    }

    public int getWeekOfMonth(CalendarData data) {
        Calendar calendar = Calendar.getInstance();
        // day must hold digits; WEEK_OF_MONTH also depends on the default locale's first day of
        // week.
        calendar.set(data.year, data.month - 1, Integer.valueOf(data.day));
        return calendar.get(Calendar.WEEK_OF_MONTH);
    }

    public CalendarData nextMonth(CalendarData current) {
        CalendarData result = new CalendarData();
        // December rolls into January of the next year; day is copied as is and may not exist in
        // the new month.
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

    public CalendarData previousMonth(CalendarData current) {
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

    public List<CalendarData> getMonthDays (CalendarData data) {
        return builder.getMonthCells(data);
    }
}
