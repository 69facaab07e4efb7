/*
 * Builds the list item animator: an AddRemoveItemAnimator with an accelerate-decelerate
 * interpolator, a 200 ms add duration and a 700 ms move duration.
 */
package com.evrarel.next.animation;

import android.support.v7.widget.RecyclerView;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ItemAnimatorFactory {

    public static RecyclerView.ItemAnimator create() {
        AddRemoveItemAnimator addRemoveAnimation = new AddRemoveItemAnimator(
                new AccelerateDecelerateInterpolator());
        addRemoveAnimation.setAddDuration(200);
        addRemoveAnimation.setMoveDuration(700);

        return addRemoveAnimation;
    }
}
