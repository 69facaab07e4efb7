/*
 * Records a voice note while a client is bound. The client passes the file name in the bind
 * intent, gets the service through RecorderBinder, sets a RecorderListener and calls
 * toggleRecording. state is 0 when idle and 1 while recording. While recording, timerHandler ticks
 * every second, reports the elapsed time to the listener and rewrites the time in an ongoing
 * notification. Toggling again, unbinding, onDestroy or a call going off-hook stops the recorder,
 * passes the file path to onStopped and removes the notification.
 */
package com.evrarel.next.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.evrarel.next.R;
import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.utils.AudioRecorder;
import com.evrarel.next.utils.CommonUtils;

/**
 * Bound service. onBind takes the voice file name, and unbinding stops the recording, so one bind
 * covers one recording.
 */
public class RecorderService extends Service {

    /**
     * A new AudioRecorder is created for each recording.
     */
    private AudioRecorder recorder;
    private RecorderListener listener;
    /**
     * Used by showNotification as the click action of the stop button.
     */
    public PendingIntent getBroadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Only this app's (non-exported) receiver may get it.
        intent.setPackage(getPackageName());
        // Request code 0 makes every call with the same action return the same PendingIntent.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManager notificationManager;
    private RemoteViews notificationView;
    private Notification notification;

    /**
     * Tick period in milliseconds for the listener and the notification time.
     */
    private final long updateInterval = 1000;
    /**
     * Full path of the current recording as resolved by AudioRecorder, for example the voice
     * directory plus "/note1.amr" for the name "note1". It is handed to onStopped and is null
     * while idle.
     */
    private String recordPath = null;
    /**
     * Name received in onBind, used for every recording started during this bind.
     */
    private String voicePath = null;
    /**
     * 0 is idle and 1 is recording. onUnbind, onDestroy and the call listener check it so they
     * only stop a running recording.
     */
    private int state = 0;

    /**
     * Starts a recording when idle and stops it otherwise. It runs on the handler's thread, so the
     * immediate tick queued here is handled only after showNotification has built the notification
     * it updates.
     */
    public void toggleRecording() {
        if (state == 0) {
            state = 1;
            recorder = new AudioRecorder(this, AudioRecorder.MODE_STANDARD, voicePath);
            recordPath = recorder.outputPath;
            if (recorder.startRecording()) {
                // Set only after a successful start, so elapsed time counts from when the
                // microphone is actually recording.
                startTime = System.currentTimeMillis();
                timerHandler.sendEmptyMessage(0);
                showNotification();
            } else {
                // Nothing records, so the service is idle again.
                state = 0;
                if (listener != null) {
                    listener.onError();
                }
            }
            return;
        }

        // onStopped gets the path before recordPath is cleared below.
        recorder.stopRecording();

        if (listener != null) {
            listener.onStopped(recordPath);
        }

        cancelNotification();

        // Removes the pending tick so the notification is not posted again after being cancelled.
        timerHandler.removeMessages(0);
        // Holds the final duration of the recording that just ended.
        elapsedTime = System.currentTimeMillis() - startTime;
        recordPath = null;
        state = 0;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }


    public void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same id as in showNotification, so this removes the recording notification.
        manager.cancel(R.id.notification_root);
    }

    public void showNotification() {
        // Starts the shown time at zero, for example "0:00" if formatDuration gives minutes and
        // seconds.
        notificationView.setTextViewText(R.id.notification_time, CommonUtils.formatDuration(0));
        notificationView.setOnClickPendingIntent(R.id.notification_stop, getBroadcastIntent("com.evrarel.notes.recorder.stop"));

        // Android 8.0 and later post only into a channel; a quiet one, as the time is posted anew every second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("recorder", getString(R.string.being_recording), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "recorder");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notifaction);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setContent(notificationView);
        // Ongoing, so the user cannot swipe the notification away while recording.
        builder.setOngoing(true);
        builder.setTicker(getString(R.string.being_recording));

        Intent intent = new Intent(this, EditActivity.class);
        // Tapping opens EditActivity, and SINGLE_TOP reuses it if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,intent , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        notification = builder.build();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.id.notification_root, notification);

        // This is the second tick queued at start. handleMessage removes queued ticks first, so
        // the two collapse into one chain of ticks.
        timerHandler.sendEmptyMessageDelayed(0, updateInterval);
    }

    /**
     * Created without a Looper, so it runs on the thread that built the service, the same thread
     * as toggleRecording and onDestroy.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops any other queued tick, so exactly one chain of one-second updates stays alive.
            timerHandler.removeMessages(0);
            elapsedTime = System.currentTimeMillis() - startTime;

            if (listener != null) {
                listener.onTick(elapsedTime);
            }
            notificationView.setTextViewText(R.id.notification_time, CommonUtils.formatDuration(elapsedTime));
            // Re-posting under the same id updates the existing notification in place with the new
            // time.
            notification.contentView = notificationView;
            notificationManager.notify(R.id.notification_root, notification);
            timerHandler.sendEmptyMessageDelayed(0, updateInterval);

        }
    };
    private long elapsedTime = 0;
    private long startTime = 0;
    private PhoneCallListener phoneCallListener;

    public RecorderService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The name stays in voicePath until the next onBind and is used by toggleRecording.
        voicePath = intent.getStringExtra("_voicePath");

        return new RecorderBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Listening starts here so that a call can stop a recording, and ends in onDestroy.
        // Without the phone permission (Android 12 and later then refuse the call state) the
        // recording goes on without it.
        phoneCallListener = new PhoneCallListener();
        try {
            manager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
        }

        // Built once and reused by every showNotification and tick, which only change its text.
        notificationView = new RemoteViews(getPackageName(), R.layout.layout_notification_record);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops a running recording. One that a call or a failed start already ended is left so.
        if (state == 1) {
            toggleRecording();
        }
        // The base class returns false, so onRebind is not called on a later bind.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Call events stop first, so the listener cannot toggle while the recording is being
        // stopped here.
        super.onDestroy();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        if (state == 1) {
            toggleRecording();
        }
    }

    /**
     * Only the off-hook state, a call answered or dialled, acts. Ringing alone does not stop a
     * recording.
     */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (RecorderService.this.state == 1) {
                            toggleRecording();
                            // Stops the service as well as the recording when a call takes the
                            // line.
                            RecorderService.this.stopSelf();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////              Binder


    public class RecorderBinder extends Binder {

        /**
         * Gives a client in the same process direct access to the service, to set a listener and
         * toggle recording.
         */
        public RecorderService getService() {
            return RecorderService.this;
        }

    }

    /**
     * onError means a start failed and the service is idle again. onTick gets elapsed milliseconds
     * each second. onStopped gets the file path of the finished recording.
     */
    public interface RecorderListener {
        void onError();
        void onTick(long duration);
        void onStopped(String path);
    }

}
