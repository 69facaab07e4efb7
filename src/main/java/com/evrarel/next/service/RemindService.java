package com.evrarel.next.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.receiver.AlarmStateManager;

import java.util.List;

/**
 * Registers the stored alarm instances with AlarmManager again, as JobSchedulerService does
 * periodically. Started when the app starts and after a reboot. It runs as queued work, which may
 * be started while the app is in the background.
 */
public class RemindService extends JobIntentService {

    /**
     * JobSchedulerService uses job id 1.
     */
    private static final int JOB_ID = 2;

    public static void start(Context context) {
        enqueueWork(context, RemindService.class, JOB_ID, new Intent(context, RemindService.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final List<AlarmInstance> alarmInstances = AlarmInstanceDao.query(getContentResolver(), null, new String[0]);
        for (AlarmInstance alarmInstance : alarmInstances) {
            AlarmStateManager.registerInstance(this, alarmInstance, false);
        }
        AlarmStateManager.updateNextAlarm(this);
    }
}
