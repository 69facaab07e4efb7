package com.evrarel.next.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrarel.next.service.RemindService;

/**
 * AlarmManager forgets its alarms on reboot: registers the stored ones again.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            RemindService.start(context);
        }
    }
}
