package com.evrarel.graphics.drawables;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Sets (ripple) drawable resources as view backgrounds.
 */
public class LollipopDrawablesCompat {

    public static void setBackground(View view, int drawableRes, Resources.Theme theme) {
        setBackground(view, drawableRes, theme, false);
    }

    /**
     * @param insideScrollContainer true for views in scrolling lists; the platform ripple already
     *                              delays its press there, so both forms set the same drawable
     */
    public static void setBackground(View view, int drawableRes, Resources.Theme theme,
                                     boolean insideScrollContainer) {
        Drawable drawable = ResourcesCompat.getDrawable(view.getResources(), drawableRes,
                theme != null ? theme : view.getContext().getTheme());
        ViewCompat.setBackground(view, drawable);
    }
}
