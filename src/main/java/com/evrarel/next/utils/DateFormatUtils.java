package com.evrarel.next.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;

public class DateFormatUtils {

    /**
     * The time of day, in the user's 12/24-hour setting.
     */
    public static String formatTimeInMillis(Context context, long timeInMillis) {
        return DateFormat.getTimeFormat(context).format(timeInMillis);
    }

    /**
     * The date and the time of day.
     */
    public static String formatDateTime(Context context, Calendar calendar) {
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
