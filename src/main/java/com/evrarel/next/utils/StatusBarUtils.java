package com.evrarel.next.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;

public class StatusBarUtils {

    public static void setStatusBarColor(Activity activity, int color) {
        setStatusBarColor(activity, color, 0);
    }

    /**
     * @param statusBarAlpha 0-255, how much black is laid over color (0 = the colour itself)
     */
    public static void setStatusBarColor(Activity activity, int color, int statusBarAlpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(calculateStatusColor(color, statusBarAlpha));
        }
    }

    /**
     * Colours the status bar of a screen whose root is a DrawerLayout; the drawer draws the bar
     * behind an open menu too. The content (child 0) runs under the status bar with a top padding
     * of the bar's height, so a clip from that height down leaves all of its views whole.
     */
    public static void setColorForDrawerLayout(Activity activity, DrawerLayout drawerLayout, int color,
                                               int statusBarAlpha) {
        int statusColor = calculateStatusColor(color, statusBarAlpha);
        if (drawerLayout != null) {
            drawerLayout.setStatusBarBackgroundColor(statusColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawerLayout.getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                View content = drawerLayout.getChildAt(0);
                content.setPadding(content.getPaddingLeft(), getStatusBarHeight(activity),
                        content.getPaddingRight(), content.getPaddingBottom());
            }
        }
        setStatusBarColor(activity, color, statusBarAlpha);
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    private static int calculateStatusColor(int color, int alpha) {
        float factor = 1 - alpha / 255f;
        return Color.argb(255, (int) (Color.red(color) * factor + 0.5), (int) (Color.green(color) * factor + 0.5),
                (int) (Color.blue(color) * factor + 0.5));
    }
}
