package com.evrarel.next.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evrarel.next.activity.MainActivity;
import com.evrarel.next.alarm.AlarmCalculator;
import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.data.AlarmNotifier;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.service.AlarmService;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.NotificationHelper;

import java.util.List;

/**
 * Moves each ringing of an alarm (AlarmInstance) through its states and keeps AlarmManager in
 * step. A waiting instance is set in AlarmManager for its time; then it fires (AlarmService rings
 * and opens RemindActivity). The ringing screen snoozes it (set again for later, with a
 * notification) or dismisses it (the alarm is marked reminded and the instance removed). A call
 * while it rings, or a time long past when it is registered, makes it missed: a notification
 * whose tap opens the alarm.
 */
public class AlarmStateManager extends BroadcastReceiver {

    /** Waiting for its time. */
    public static final int SILENT_STATE = 0;
    public static final int FIRED_STATE = 3;
    public static final int SNOOZE_STATE = 4;
    /** AlarmService sends this when a call comes in while the alarm rings. */
    public static final int MISSED_STATE = 5;

    public static final String CHANGE_STATE_ACTION = "change_state";
    public static final String SHOW_AND_DISMISS_ACTION = "show_and_dismiss_action";
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";

    private static final String ALARM_MANAGER_TAG = "ALARM_MANAGER";

    /** A waiting instance further past its time than this when registered is missed, not rung. */
    private static final long MISSED_TIME_OUT = 10 * 60 * 1000;

    /**
     * Saving an alarm: its old ringing is cancelled and, if it is on, planned and still ahead, a
     * new one is registered at its time. Call after AlarmTemplateDao.insert / update.
     */
    public static void registerAlarm(Context context, AlarmTemplate template) {
        cancelAlarm(context, template.id);
        long time = AlarmCalculator.getAlarmTime(template);
        if (template.enabled && !template.unPlanEvent && time > System.currentTimeMillis()) {
            AlarmInstance instance = new AlarmInstance();
            instance.alarmId = template.id;
            instance.time = time;
            instance.state = SILENT_STATE;
            if (AlarmInstanceDao.add(context.getContentResolver(), instance) != null) {
                registerInstance(context, instance, true);
            }
        }
    }

    /**
     * Removes every ringing of the alarm with this template id: from AlarmManager, the screen and
     * the notifications.
     */
    public static void cancelAlarm(Context context, long alarmId) {
        ContentResolver cr = context.getContentResolver();
        List<AlarmInstance> instances = AlarmInstanceDao.query(cr, "alarm_id = ?", new String[]{String.valueOf(alarmId)});
        for (AlarmInstance instance : instances) {
            PendingIntent operation = createFireIntent(context, instance, PendingIntent.FLAG_NO_CREATE);
            if (operation != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
                operation.cancel();
            }
            if (instance.state == FIRED_STATE) {
                AlarmService.sendStopAlarm(context, instance);
            }
            NotificationHelper.cancelNotification(context, instance);
            AlarmInstanceDao.delete(cr, instance);
        }
        updateNextAlarm(context);
    }

    /**
     * Sets a waiting or snoozed instance in AlarmManager; one whose time has just passed fires at
     * once. Fired and missed instances are left as they are.
     */
    public static void registerInstance(Context context, AlarmInstance instance, boolean updateNextAlarm) {
        if (instance.state == SILENT_STATE || instance.state == SNOOZE_STATE) {
            if (System.currentTimeMillis() - instance.time > MISSED_TIME_OUT) {
                setMissedState(context, instance);
            } else {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent operation = createFireIntent(context, instance, 0);
                // Exact, also in idle mode; such an alarm may start AlarmService from the
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, instance.time, operation);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, instance.time, operation);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, instance.time, operation);
                }
            }
        }
        if (updateNextAlarm) {
            updateNextAlarm(context);
        }
    }

    /**
     * Sets the next waiting instance again as the system's alarm clock (shown in the status bar
     * and rung also in idle mode). Setting the same PendingIntent replaces its earlier alarm.
     */
    public static void updateNextAlarm(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        List<AlarmInstance> instances = AlarmInstanceDao.query(context.getContentResolver(),
                "(state = ? OR state = ?) AND time > ?", new String[]{String.valueOf(SILENT_STATE),
                        String.valueOf(SNOOZE_STATE), String.valueOf(System.currentTimeMillis())});
        if (!instances.isEmpty()) {
            AlarmInstance next = instances.get(0);
            PendingIntent showIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(next.time, showIntent), createFireIntent(context, next, 0));
        }
    }

    /**
     * A broadcast to this receiver moving instance to newState; the tag tells who sent it.
     */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int newState) {
        Intent intent = AlarmInstanceDao.createIntent(context, AlarmStateManager.class, instance.id);
        intent.setAction(CHANGE_STATE_ACTION);
        intent.addCategory(tag);
        intent.putExtra(ALARM_STATE_EXTRA, newState);
        return intent;
    }

    /**
     * The AlarmManager operation firing instance. Its intent filter (action, data, category) and
     * request code are the same for every call, so it can be found again to replace or cancel.
     */
    private static PendingIntent createFireIntent(Context context, AlarmInstance instance, int flags) {
        Intent intent = createStateChangeIntent(context, ALARM_MANAGER_TAG, instance, FIRED_STATE);
        return PendingIntent.getBroadcast(context, instance.hashCode(), intent,
                flags | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setFiredState(Context context, AlarmInstance instance) {
        // Registered twice (at start and by AlarmManager): it rings once.
        if (instance.state == FIRED_STATE) {
            return;
        }
        instance.state = FIRED_STATE;
        AlarmInstanceDao.update(context.getContentResolver(), instance);
        // A snoozed alarm rings again: its snooze notice goes.
        NotificationHelper.cancelNotification(context, instance);
        AlarmNotifier.getInstance().setEnabled(true);
        AlarmService.sendStartAlarm(context, instance);
        updateNextAlarm(context);
    }

    /**
     * Rings the alarm again after the given minutes.
     */
    public static void setSnoozeState(Context context, AlarmInstance instance, int minutes) {
        if (instance.state == FIRED_STATE) {
            AlarmService.sendStopAlarm(context, instance);
        }
        AlarmNotifier.getInstance().setEnabled(false);
        instance.state = SNOOZE_STATE;
        instance.time = System.currentTimeMillis() + minutes * 60 * 1000L;
        AlarmInstanceDao.update(context.getContentResolver(), instance);
        registerInstance(context, instance, true);
        NotificationHelper.showSnoozeNotification(context, instance);
    }

    public static void setMissedState(Context context, AlarmInstance instance) {
        if (instance.state == FIRED_STATE) {
            AlarmService.sendStopAlarm(context, instance);
            AlarmNotifier.getInstance().setEnabled(false);
        }
        instance.state = MISSED_STATE;
        AlarmInstanceDao.update(context.getContentResolver(), instance);
        NotificationHelper.showMissedNotification(context, instance);
    }

    /**
     * The ringing is over: the instance is removed and its alarm marked reminded.
     */
    public static void setDismissState(Context context, AlarmInstance instance) {
        ContentResolver cr = context.getContentResolver();
        if (instance.state == FIRED_STATE) {
            AlarmService.sendStopAlarm(context, instance);
            AlarmNotifier.getInstance().setEnabled(false);
        }
        NotificationHelper.cancelNotification(context, instance);
        AlarmInstanceDao.delete(cr, instance);
        AlarmTemplate template = AlarmTemplateDao.findById(cr, instance.alarmId);
        if (template != null) {
            template.reminded = true;
            AlarmTemplateDao.update(cr, template);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The instance is read again: the stored state counts, not the one in the intent.
        AlarmInstance instance = AlarmInstanceDao.getById(context.getContentResolver(),
                AlarmInstanceDao.getIdFromUri(intent.getData()));
        LogUtils.debugWithTag("AlarmStateManager", action + " " + instance);
        if (instance == null) {
            return;
        }
        if (CHANGE_STATE_ACTION.equals(action)) {
            int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
            if (state == FIRED_STATE) {
                setFiredState(context, instance);
            } else if (state == MISSED_STATE) {
                setMissedState(context, instance);
            }
        } else if (SHOW_AND_DISMISS_ACTION.equals(action)) {
            // The missed notification was tapped: the main screen opens the alarm.
            Intent viewAlarmIntent = new Intent(context, MainActivity.class);
            viewAlarmIntent.setAction("intent_miss");
            viewAlarmIntent.putExtra("alarm_id", instance.alarmId);
            viewAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(viewAlarmIntent);
            setDismissState(context, instance);
        }
    }
}
