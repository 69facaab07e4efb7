/*
 * Stand-in for io.codetail.animation.SupportAnimator (CircularReveal), which no registry here serves.
 * Written from its one caller (AddRemoveItemAnimator): it wraps the framework's circular reveal Animator.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.view.animation.Interpolator;

/**
 * This class only ever wraps a framework Animator, whereas the library's SupportAnimator can also
 * run its own reveal on Android versions older than Lollipop.
 */
public class SupportAnimator {

    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    private final Animator animator;

    SupportAnimator(Animator animator) {
        this.animator = animator;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void addListener(final AnimatorListener listener) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }

    public void start() {
        animator.start();
    }
}
