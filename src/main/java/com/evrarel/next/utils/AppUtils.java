/*
 * Static app helpers. They give the application context from BaseApplication, parse bracketed
 * integer lists, check whether an activity leads the most recent task, check whether packages are
 * installed, open social pages while ignoring any failure, and give API level flags.
 */
package com.evrarel.next.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evrarel.frame.utils.BitmapUtils;
import com.evrarel.next.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    /**
     * True on API levels above 19.
     */
    public static final boolean hasKitKat = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;

    public static Context getAppContext() {
        return BaseApplication.getContext();
    }


    /**
     * Drops the first and last characters, splits on commas and skips blank entries. For example,
     * "[1, 2,,3]" gives [1, 2, 3]. null or "[]" gives an empty list, and a non-number entry throws
     * NumberFormatException.
     */
    public static List<Integer> parseIntList(String source) {
        List<Integer> values = new ArrayList<Integer>();
        if (source != null && !"[]".equals(source)) {
            source = source.substring(1, source.length() - 1);
            for (String part : source.split(",")) {
                String entry = part.trim();
                if (entry != null && !"".equals(entry)){
                    values.add(Integer.parseInt(entry.trim()));
                }
            }
        }
        return values;
    }

    /**
     * Both names must match exactly, so the class name must be fully qualified. A null task gives
     * false.
     */
    private static boolean isTopActivity(ActivityManager.RunningTaskInfo runningTaskInfo, final String topActivityPkgName, final String topActivityClassName) {
        if (runningTaskInfo != null) {
            ComponentName top = runningTaskInfo.topActivity;
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "ComponentName = " + top.getPackageName() + ", className = " + top.getClassName());
            if (top.getPackageName().equals(topActivityPkgName) && top.getClassName().equals(topActivityClassName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 是否未安装Facebook且已安装Google+
     *
     * @param context Context
     * @return boolean 未安装Facebook且已安装Google+返回true，否则返回false
     */
    public static boolean isGooglePlusInstalled(Context context) {
        PackageManager pm = context.getPackageManager();

        boolean installed = false;

        if (isPackageInstalled(pm, "com.facebook.katana")) {
            installed = false;
        }else if(isPackageInstalled(pm, "com.google.android.apps.plus")) {
            installed = true;
        }else{
            installed = false;
        }

        return installed;
    }



    /**
     * getRunningTasks returns only the caller's own tasks from API 21 on, so this checks this
     * app's most recent task.
     */
    public static boolean isActivityOnTop(Context context, String topActivityPkgName, String topActivityClassName) {
        ActivityManager.RunningTaskInfo runningTaskInfo = getTopTask(context);

        return isTopActivity(runningTaskInfo, topActivityPkgName, topActivityClassName);
    }

    /**
     * 检查应用是否安装
     *
     * @param pm         PackageManager
     * @param packageName String 包名
     * @return boolean 安装返回true, 否则返回false
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        // Any exception from the lookup, such as an unknown package, counts as not installed.
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * 打开应用的Facebook主页
     */
    public static void openFacebookPage(Context context) {
        String url = "https://www.facebook.com/example-page-0000";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                url = CommonUtils.concat("fb://facewebmodal/f?href=", "https://www.facebook.com/example-page-0000");
            }
        } catch (PackageManager.NameNotFoundException e) {
            //Facebook应用不存在

        }
        //启动Intent
        try {
            // Failures to open the address are silently ignored.
            BitmapUtils.openUrl(context, url);
        } catch (Exception e) {

       }
    }

    /**
     * 是否是API > Build.VERSION_CODES.JELLY_BEAN_MR2
     *
     * @return true 表示 > Build.VERSION_CODES.JELLY_BEAN_MR2
     */
    public static boolean isKitKatOrLater() {
        // True on API level 19 and above.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static String getAppPackageName() {
        return getAppContext().getPackageName();
    }

    public static void openGooglePlusCommunity(Context context) {
        String url = "https://plus.google.com/u/0/communities/000000000000000000000";
        try {
            BitmapUtils.openUrl(context, url);
        } catch (Exception e) {

        }
    }

    private static ActivityManager.RunningTaskInfo getTopTask(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent. An empty result gives null.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            return runningTaskInfos.get(0);
        }

        return null;
    }
}
