/*
 * Writes debug and info messages to the Android log under a fixed prefix joined to the given tag.
 * Each message starts with the calling thread id, file, line and method. Setting disabled stops
 * all output.
 */
package com.evrarel.next.utils;

import android.util.Log;

public class LogUtils {

    public static boolean disabled = false;

	private static String getCallerInfo() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        if (frames == null) return "";
        // Skips frames belonging to the stack walk and to this class, so the first frame left is
        // the code that called a logging method.
        for (StackTraceElement frame : frames) {
            if (frame.isNativeMethod()) continue;
            if (frame.getClassName().equals(Thread.class.getName())) continue;
            if (frame.getClassName().equals(LogUtils.class.getName())) continue;
            return "[" + Thread.currentThread().getId() + ": " + frame.getFileName() + " : " + frame.getLineNumber() + " : " + frame.getMethodName() + "]" + "---";
        }

        return "";
    }

    public static void debug(String msg) {
    	debugWithTag("", msg);
    }

    public static void debugWithTag(String tag, String msg) {
    	if (!disabled) {
            Log.d("log_alarm" + "-" + tag, getCallerInfo() + msg);
        }
    }

    public static void info(String msg) {
        infoWithTag("", msg);
    }

    public static void infoWithTag(String tag, String msg) {
    	if (!disabled) {
            Log.i("log_alarm" + "-" + tag, getCallerInfo() + msg);
        }
    }

}
