package com.evrarel.next.utils;

import android.util.Log;

public class LogUtils {

    /**
     * When set, every debug and info call is dropped.
     */
    public static boolean disabled = false;

	/**
	 * Returns the first frame outside Thread and LogUtils, which is the logger's caller, with
	 * thread id, file, line and method.
	 */
	private static String getCallerInfo() {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts == null) return "";
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) continue;
            if (st.getClassName().equals(Thread.class.getName())) continue;
            if (st.getClassName().equals(LogUtils.class.getName())) continue;
            return "[" + Thread.currentThread().getId() + ": " + st.getFileName() + " : " + st.getLineNumber() + " : " + st.getMethodName() + "]" + "---";
        }

        return "";
    }

    public static void debug(String msg) {
    	debugWithTag("", msg);
    }

    public static void debugWithTag(String tag, String msg) {
    	if (!disabled) {
            // The tag always starts with log_alarm-, even for the empty tag.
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
