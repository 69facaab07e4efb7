/*
 * Sets up process-wide services when the app starts. It keeps the application context in a static
 * field and installs CrashHandler as the default uncaught-exception handler. It then starts
 * RemindService and, on Lollipop and later, schedules a persisted periodic job for
 * JobSchedulerService. CrashHandler formats each crash like a Java stack trace, with its causes,
 * and writes it to a cache file. It then hands the exception on to the handler that was in place
 * before it.
 */
package com.evrarel.next.base;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.evrarel.next.service.JobSchedulerService;
import com.evrarel.next.service.RemindService;
import com.evrarel.next.utils.StorageUtils;

import java.text.SimpleDateFormat;

public class BaseApplication extends Application implements Thread.UncaughtExceptionHandler {
    private CrashHandler crashHandler;

    private static Context appContext;

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return appContext;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
    }

    public static void saveCrashLog(String crashLog) {
        try {
            // Failures are swallowed, so a crash log that cannot be written never throws from
            // inside the crash handler.
            StorageUtils.saveToCache("DoAlarmCrash.txt", crashLog.getBytes());
        } catch (Exception e) {
        }
    }

    static class CrashHandler implements Thread.UncaughtExceptionHandler {

        private static CrashHandler INSTANCE = new CrashHandler();

        private Context context;
        private Thread.UncaughtExceptionHandler defaultHandler;

        private CrashHandler() {
        }

        public static CrashHandler getInstance() {
            return INSTANCE;
        }

        public void init(Context context) {
            this.context = context;
            // The previous handler must be read before it is replaced, otherwise this handler
            // would end up delegating to itself.
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // handleCrash always returns false, so after logging, the previous handler still
            // receives the crash whenever one exists.
            if (!handleCrash(ex) && defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }

        private boolean handleCrash(Throwable throwable) {
            StringBuilder exceptionLog = new StringBuilder();
            appendThrowable(throwable, exceptionLog, null);

            // The kk pattern gives hours from 1 to 24.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd kk:mm:ss");
            saveCrashLog("\n\n================================================\n\n"
                    + format.format(System.currentTimeMillis()) + "\n"
                    + exceptionLog.toString());
            return false;
        }
    }

    /**
     * Frames shared with the enclosing trace are left out and summarised as a count. Each cause is
     * appended recursively after "Caused by: ", with this trace passed as its parent.
     */
    private static void appendThrowable(Throwable throwable, StringBuilder crashLog, StackTraceElement[] parentStack) {
        crashLog.append(throwable.toString()).append("\n");

        int commonFrames = 0;
        StackTraceElement[] stack = throwable.getStackTrace();
        if (stack != null) {

            if (parentStack != null) {
                commonFrames = countCommonFrames(stack, parentStack);
            }

            for (int i = 0; i < stack.length - commonFrames; ++i) {
                crashLog.append(stack[i].toString()).append("\n");
            }

            if (commonFrames > 0) {
                crashLog.append("\t… ").append(commonFrames).append(" more\n");
            }
        }

        Throwable cause = throwable.getCause();
        if (cause != null) {
            crashLog.append("Caused by: ");
            appendThrowable(cause, crashLog, stack);
        }
    }

    // counts the trailing frames shared with the enclosing trace, stopping at the first difference
    private static int countCommonFrames(StackTraceElement[] stack, StackTraceElement[] parentStack) {
        int count = 0;
        int top = parentStack.length;
        int i = stack.length;
        // Walks both arrays from their ends. For stack a, b, c, d and parent x, c, d it matches d
        // and c, stops at b, and returns 2.
        while (--i >= 0 && --top >= 0 && parentStack[top].equals(stack[i])) {
            ++count;
        }
        return count;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getContext already works for anything that runs from here
        // on.
        appContext=getApplicationContext();
        super.onCreate();

        crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        RemindService.start(getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            // Job id 1; scheduling again with the same id replaces the pending job, so each app
            // start leaves a single job.
            JobInfo.Builder builder = new JobInfo.Builder(1,
                    new ComponentName(getPackageName(), JobSchedulerService.class.getName()));
            // The period is 300000 ms, which is five minutes. The job runs only while the device
            // is charging and idle, and setPersisted keeps it across reboots.
            builder.setPeriodic(60 * 5 * 1000);
            builder.setRequiresCharging(true);
            builder.setPersisted(true);
            builder.setRequiresDeviceIdle(true);
            scheduler.schedule(builder.build());
        }
    }

}
