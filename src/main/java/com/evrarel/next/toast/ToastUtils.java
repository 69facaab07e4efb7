/*
 * Shows text briefly as a toast through the application context, needing no caller Context.
 */
package com.evrarel.next.toast;

import android.widget.Toast;

import com.evrarel.next.base.BaseApplication;

public class ToastUtils {
    public static void show(String text) {
        Toast.makeText(BaseApplication.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
