/*
 * Stand-in for io.codetail.animation.ViewAnimationUtils (CircularReveal), which no registry here serves.
 * Hands the work on to the framework's android.view.ViewAnimationUtils.
 */
package io.codetail.animation;

import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY, startRadius, endRadius));
    }
}
