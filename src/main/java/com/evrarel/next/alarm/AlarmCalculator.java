package com.evrarel.next.alarm;

import com.evrarel.next.bean.AlarmTemplate;

import java.util.Calendar;

/**
 * Alarm times of a template, from its day (alarmDate) and its hour and minutes.
 */
public class AlarmCalculator {

    /** The time the alarm rings, in millis. */
    public static long getAlarmTime(AlarmTemplate template) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(template.alarmDate);
        calendar.set(Calendar.HOUR_OF_DAY, template.hour);
        calendar.set(Calendar.MINUTE, template.minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Milliseconds until the alarm rings; negative once its time is past. */
    public static long getRemainingTime(AlarmTemplate template) {
        return getAlarmTime(template) - System.currentTimeMillis();
    }
}
