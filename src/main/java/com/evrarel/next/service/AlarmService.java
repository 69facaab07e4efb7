/*
 * Rings an alarm instance from a started service. sendStartAlarm takes the wake lock and starts
 * the service with the "start_alarm" action and the instance id in the intent data. onStartCommand
 * loads that instance, and handleAlarm opens RemindActivity, records the call state, listens for
 * call changes and starts sound and vibration. alarmInstance and callState are shared with the
 * call listener, which posts MISSED_STATE for the ringing instance. sendStopAlarm leads to
 * stopSelf, and onDestroy then undoes the ringing in releaseAlarm.
 */
package com.evrarel.next.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evrarel.next.activity.RemindActivity;
import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.data.AlarmNotifier;
import com.evrarel.next.core.RemindNotifier;
import com.evrarel.next.receiver.AlarmStateManager;
import com.evrarel.next.utils.AlarmSerializer;
import com.evrarel.next.utils.AlarmSoundPlayer;
import com.evrarel.next.utils.AppUtils;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.WakeLockManager;

/**
 * 鸣响服务
 */
public class AlarmService extends Service {
    /**
     * The instance now ringing. handleAlarm sets it, the call listener reports it as missed, and
     * releaseAlarm clears it.
     */
    private AlarmInstance alarmInstance;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Call state read when ringing began. The listener compares each new state against it.
     */
    private int callState;


    public AlarmService() {
        // The listener is built once here but only receives events between handleAlarm and
        // releaseAlarm.
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int newState, String ignored) {
                // Returning to idle, or a report of the state already seen when ringing began,
                // sends nothing. Only a new non-idle call state posts MISSED_STATE for the
                // ringing alarm.
                if ( newState == TelephonyManager.CALL_STATE_IDLE || newState == callState) {
                    return;
                }
                sendBroadcast(AlarmStateManager.createStateChangeIntent(AlarmService.this, "AlarmService",
                        alarmInstance, AlarmStateManager.MISSED_STATE));
            }
        };
    }

    /**
     * Runs from onDestroy. It stops sound and vibration, stops call events, announces ALARM_DONE
     * and lets the wake lock go last, once nothing is left playing.
     */
    private void releaseAlarm() {
        AlarmSoundPlayer.stopAlarmSound(this);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        sendBroadcast(new Intent("com.android.deskclock.ALARM_DONE"));
        alarmInstance = null;
        WakeLockManager.releaseWakeLock();
    }

    /**
     * A null instance sends nothing. Otherwise the service is started with the stop action, which
     * ends it through stopSelf.
     */
    public static void sendStopAlarm(Context context, AlarmInstance instance) {
        if (instance != null) {
            Intent intent = AlarmInstanceDao.createIntent(context, AlarmService.class, instance.id);
            intent.setAction("stop_alarm");
            context.startService(intent);
        }
    }


    /**
     * A second start while ringing replaces alarmInstance, and playAlarm stops the earlier sound
     * before starting the new one.
     */
    private void handleAlarm(AlarmInstance instance) {
        alarmInstance = instance;
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!" ,"应该显示的 == " + instance);
        WakeLockManager.acquireWakeLock(this);

        boolean isOngoingAlarm = AlarmNotifier.getInstance().isEnabled();
        if (isOngoingAlarm) {

        }


        // 启动活动
        Intent intent = new Intent(this, RemindActivity.class);
        // The activity gets the whole instance in serialized form under "ring_alarm" rather than
        // just its id.
        intent.putExtra("ring_alarm", AlarmSerializer.serialize(instance));
        intent.setExtrasClassLoader(AlarmInstance.class.getClassLoader());
        intent.setAction("alarm_action");
        // If RemindActivity is already in front, RemindNotifier is also told of this alarm. The
        // activity is still started below.
        boolean onTop = AppUtils.isActivityOnTop(this, getPackageName(), getPackageName() + ".activity.RemindActivity");

        if (onTop) {
            RemindNotifier.getInstance().notifyAlarm(instance);
        }

        // NEW_TASK is needed to start an activity from a service context. REORDER_TO_FRONT brings
        // an existing RemindActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);


        // The current call state is captured before listening starts. The listener's first report
        // repeats this state and is then ignored.
        // Without the phone permission (Android 12 and later then refuse the call state) the
        // alarm rings as outside a call.
        try {
            callState = telephonyManager.getCallState();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            callState = TelephonyManager.CALL_STATE_IDLE;
        }
        // When ringing begins during a call, playAlarm plays the tone at an eighth of full volume.
        boolean inCall = callState != TelephonyManager.CALL_STATE_IDLE;
        AlarmSoundPlayer.playAlarm(this, alarmInstance, inCall);

    }

    /**
     * The instance must not be null. The wake lock is taken before startService so the device
     * stays awake until handleAlarm runs, and there the second acquire finds the lock already
     * held.
     */
    public static void sendStartAlarm(Context context, AlarmInstance instance) {
        Intent intent = AlarmInstanceDao.createIntent(context, AlarmService.class, instance.id);
        intent.setAction("start_alarm");
        WakeLockManager.acquireWakeLock(context);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for handleAlarm and releaseAlarm.
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        // The id comes from the data URI that AlarmInstanceDao.createIntent set in sendStartAlarm
        // or sendStopAlarm.
        long id = AlarmInstanceDao.getIdFromUri(intent.getData());
        if ("start_alarm".equals(action)) {
            handleAlarm(AlarmInstanceDao.getById(getContentResolver(), id ));
        } else if ("stop_alarm".equals(action)) {
            stopSelf();
        }
        // The system does not recreate the service after its process is killed, so a ringing alarm
        // does not resume by itself.
        return START_NOT_STICKY;

    }

}
