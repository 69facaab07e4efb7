/*
 * Keeps at most one wake lock in a static field shared across the app. Either acquire method does
 * nothing while a lock is held, so nested acquires do not stack, and one releaseWakeLock frees it.
 * Acquired locks have no timeout and stay held until released.
 */
package com.evrarel.next.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {


    private static PowerManager.WakeLock wakeLock;
    /**
     * 创建一个WakeLock
     */
    public static PowerManager.WakeLock createWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may stay off.
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alarmalertwakelock");
    }

    /**
     * 释放WakeLock
     */
    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            // Only created when none is held. A second call reuses the first lock, as the ringing
            // service does after sendStartAlarm.
            wakeLock = createWakeLock(context);
            wakeLock.acquire();
        }
    }


    public static void acquireWakeUpWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // A screen level: the wake-up flags do nothing on a partial lock.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE,
                    "alarmalertwakelock");
            wakeLock.acquire();
        }
    }
}
