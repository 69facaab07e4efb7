package com.evrarel.next.utils;

import android.content.Context;

import com.evrarel.next.R;

import java.util.Calendar;

public class DateUtils2 {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Sets calendar to 00:00:00.000 of its day and returns it.
     */
    public static Calendar getDayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * A new Calendar at the start of the day holding millis.
     */
    public static Calendar toDayCalendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return getDayStart(calendar);
    }

    /**
     * Calendar days from the day of from to the day of to; negative when to is an earlier day.
     */
    public static int daysBetween(Calendar from, Calendar to) {
        long start = getDayStart((Calendar) from.clone()).getTimeInMillis();
        long end = getDayStart((Calendar) to.clone()).getTimeInMillis();
        // Rounding absorbs the hour a daylight-saving change adds or removes.
        return (int) Math.round((end - start) / (double) DAY);
    }

    public static boolean isExpired(long millis) {
        return millis < System.currentTimeMillis();
    }

    /**
     * The countdown number: minutes (rounded up) under an hour, whole hours under a day, else
     * whole days. Empty for a time already past.
     */
    public static String formatCountDown(long remaining) {
        if (remaining < 0) return "";
        if (remaining < HOUR) return String.valueOf((remaining + MINUTE - 1) / MINUTE);
        if (remaining < DAY) return String.valueOf(remaining / HOUR);
        return String.valueOf(remaining / DAY);
    }

    /**
     * The unit line under the countdown number.
     */
    public static String formatCountDownDesc(Context context, long remaining) {
        if (remaining < HOUR) return context.getString(R.string.count_down_minutes);
        if (remaining < DAY) return context.getString(R.string.count_down_hours);
        return context.getString(R.string.count_down_days);
    }

    /**
     * 2 under an hour, 1 under a day, 0 later.
     */
    public static int getCountDownLevel(long remaining) {
        if (remaining < HOUR) return 2;
        if (remaining < DAY) return 1;
        return 0;
    }

    /**
     * The countdown number with its unit, e.g. "3 hours later"; empty for a time already past.
     */
    public static String formatRemaining(Context context, long remaining) {
        String countDown = formatCountDown(remaining);
        if (countDown.isEmpty()) return "";
        return countDown + " " + formatCountDownDesc(context, remaining);
    }

    /**
     * The time from now until millis in days, hours and minutes (rounded up), leaving out
     * zero parts, e.g. "1 d 2 h 5 min".
     */
    public static String formatInterval(Context context, long millis) {
        long minutes = Math.max(0, (millis - System.currentTimeMillis() + MINUTE - 1) / MINUTE);
        long days = minutes / (24 * 60);
        long hours = minutes / 60 % 24;
        minutes = minutes % 60;
        StringBuilder builder = new StringBuilder();
        if (days > 0) builder.append(context.getString(R.string.interval_days, days)).append(' ');
        if (hours > 0) builder.append(context.getString(R.string.interval_hours, hours)).append(' ');
        if (minutes > 0 || builder.length() == 0) {
            builder.append(context.getString(R.string.interval_minutes, minutes));
        }
        return builder.toString().trim();
    }
}
