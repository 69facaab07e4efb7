/*
 * Static helpers for the app's screens: a screen size held for later decodes, an int setting, and
 * intents that open a link, write an e-mail, show the app's store page or share its store link.
 * Each intent helper builds the intent and starts it right away; only contactUs and rate handle a
 * failed start.
 */
package com.evrarel.frame.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evrarel.next.R;

public class BitmapUtils {
    /**
     * Stays null until init runs; each later init replaces it.
     */
    private static Point screenSize;

    /**
     * Keeps the screen size for later decodes.
     */
    public static void init(Context context) {
        screenSize = getScreenSize((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * An int from the app's settings.
     */
    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because context may be something other than an Activity, and starting an activity
        // from such a context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * An e-mail to the developer, with text as its body.
     */
    public static void contactUs(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // A chooser that cannot be started is ignored, so the call then does nothing.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.contact)));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * The app's page in the store, or in the browser when no store app is there.
     */
    public static void rate(Activity activity) {
        try {
            openUrl(activity, "market://details?id=" + activity.getPackageName());
        } catch (ActivityNotFoundException e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        }
    }

    public static void share(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The store link fills the argument of the share_text string.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static BitmapFactory.Options createDecodeOptions() {
        return new BitmapFactory.Options();
    }

    public static Point getScreenSize(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // widthPixels and heightPixels follow the current orientation, so the two values swap
        // after a rotation.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
