/*
 * Shows or hides a view with a combined fade and vertical slide. Both animators are added with
 * separate play calls, so they start together; the fade lasts 200 ms and the slide 300 ms. slideIn
 * makes the view visible when the set starts, and slideOut sets it GONE when the set ends.
 */
package com.evrarel.next.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.evrarel.next.listener.SimpleAnimatorListener;

public class SlideAnimations {

    public static void slideIn(final View view, boolean fromBelow) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator translation, alpha;

        if (fromBelow) {
            // The offset uses integer division, so a 100 px view enters from 33 px below.
            translation = ObjectAnimator.ofFloat(view, "translationY", view.getHeight() / 3, 0f)
                    .setDuration(300);

            alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1f)
                    .setDuration(200);
        } else {
            // From above, the offset is two thirds of the height; a 100 px view starts at -66 px.
            translation = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight() * 2 / 3, 0f)
                    .setDuration(300);

            alpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1f)
                    .setDuration(200);
        }

        animatorSet.play(alpha);
        animatorSet.play(translation);
        animatorSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // Visibility and the starting state are applied at start, so a hidden view appears
                // only as the set begins.
                view.setVisibility(View.VISIBLE);

                ViewCompat.setTranslationY(view, -view.getHeight() * 2 / 3);
                ViewCompat.setAlpha(view, 0f);
            }
        });
        animatorSet.start();
    }

    public static void slideOut(final View view, boolean fromBelow) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator translation, alpha;

        if (fromBelow) {
            alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0)
                    .setDuration(200);

            translation = ObjectAnimator.ofFloat(view, "translationY", 0, view.getHeight() / 3)
                    .setDuration(300);
        } else {
            alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0)
                    .setDuration(200);

            translation = ObjectAnimator.ofFloat(view, "translationY", 0, -view.getHeight() * 2 / 3)
                    .setDuration(300);
        }

        animatorSet.play(alpha);
        animatorSet.play(translation);
        animatorSet.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Set after both the fade and the slide end, so the view stops taking layout
                // space.
                view.setVisibility(View.GONE);
            }

        });
        animatorSet.start();
    }
}
