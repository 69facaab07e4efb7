/*
 * Posts and cancels alarm notifications in the high-importance "alarm" channel. Each one is keyed
 * by the alarm instance's hashCode, used both as notification id and PendingIntent request code.
 * So the snooze and missed notices for one instance replace each other, and cancelNotification
 * removes whichever is shown. The instance must hash the same when cancelled as when posted.
 */
package com.evrarel.next.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evrarel.next.R;
import com.evrarel.next.activity.MainActivity;
import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.receiver.AlarmStateManager;

public class NotificationHelper {

    /**
     * Shared by both notification kinds. The importance set on first creation applies to both.
     */
    private static final String CHANNEL_ID = "alarm";

    /**
     * Android 8.0 and later post a notification only into a channel.
     */
    private static String getChannelId(Context context, NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so calling
            // this before every post is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        return CHANNEL_ID;
    }


    /**
     * Shows "snooze until" with the alarm time. Tapping it opens MainActivity with the instance's
     * alarm id in the intent.
     */
    public static void showSnoozeNotification(Context context, AlarmInstance alarmInstance) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context, nm))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(
                        context.getString(R.string.alarm_alert_snooze_until,
                        DateFormatUtils.formatTimeInMillis(context, alarmInstance.getAlarmTime().getTimeInMillis())) + " "
                        + context.getString(R.string.later))
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notifaction);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        long id = alarmInstance.alarmId == -1 ? -1 : alarmInstance.alarmId;
        Intent viewAlarmIntent = AlarmTemplateDao.createIntent(context, MainActivity.class, id);
        // NEW_TASK is needed when starting from a notification. RESET_TASK_IF_NEEDED and
        // SINGLE_TOP reuse an existing MainActivity rather than stacking another.
        viewAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        viewAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT lets a repeat post for the same instance carry the newest intent
        // under the same request code.
        PendingIntent viewAlarmPendingIntent = PendingIntent.getActivity(context, alarmInstance.hashCode(), viewAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(viewAlarmPendingIntent);
        LogUtils.debugWithTag("!!!!!!!!!!!!" ,"显示通知 = " + alarmInstance.hashCode() + "，id = " + alarmInstance.alarmId);
        // Cancelling first makes this a fresh post instead of a quiet update to one already shown
        // under this id.
        nm.cancel(alarmInstance.hashCode());
        nm.notify(alarmInstance.hashCode(), builder.build());

    }

    /**
     * Shows the missed alarm's date and time. Tapping it sends SHOW_AND_DISMISS_ACTION with the
     * instance id to AlarmStateManager.
     */
    public static void showMissedNotification(Context context, AlarmInstance  alarmInstance) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the content text
        String timeStr = DateFormatUtils.formatDateTime(context, alarmInstance.getAlarmTime());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context, nm))
                .setContentTitle(context.getString(R.string.misss_alarm))
                .setContentText(timeStr)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notifaction);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Intent viewAlarmIntent = AlarmInstanceDao.createIntent(context, AlarmStateManager.class, alarmInstance.id);
        viewAlarmIntent.setAction(AlarmStateManager.SHOW_AND_DISMISS_ACTION);
        // A broadcast, not an activity, so AlarmStateManager handles the tap.
        PendingIntent viewAlarmPendingIntent = PendingIntent.getBroadcast(context, alarmInstance.hashCode(), viewAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(viewAlarmPendingIntent);
        LogUtils.debugWithTag("!!!!!!!!!!!" ,"取消错过闹钟 = " + alarmInstance.hashCode());
        nm.cancel(alarmInstance.hashCode());
        nm.notify(alarmInstance.hashCode(), builder.build());
    }

    public static void cancelNotification(Context context, AlarmInstance alarmInstance) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!" ,"取消通知 == " + alarmInstance + ", hashCode = " + alarmInstance.hashCode());

        // Removes the snooze or missed notification posted for this instance.
        nm.cancel(alarmInstance.hashCode());
    }
}
