/*
 * Drives a LinearLayoutManager's children between an expanded list and a collapsed pile by setting
 * or animating each child's translation and scale. It does not change their layout bounds. A
 * card's stack index comes from stackIndex, which skips an ArrowRefreshHeader in child slot 0.
 * Pull and drag progress set the transforms frame by frame, and release, stack and expand calls
 * animate them over 200 to 300 ms. The listener hears of a finished state either directly from the
 * progress methods or through handler messages that are posted to land after an animation.
 * moveRatio is shared state written by the progress methods.
 */
package com.evrarel.next.view.stacklist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.view.loadmorerecyclerview.ArrowRefreshHeader;

public class StackLayoutManager extends LinearLayoutManager {

    /**
     * Defers listener callbacks on the looper of the thread that built this manager, so they come
     * after the animations started here.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 1 为打开
                case 1:
                    if(listener != null)
                        listener.onExpanded();
                    break;
                // 2 为关闭
                case 2:
                   if(listener != null)
                       listener.onCollapsed();
                    break;
            }
        }
    };

    private Listener listener;
    /**
     * Last progress ratio from onPullProgress or onDragProgress. animateRelease only logs it.
     */
    private float moveRatio;

    public StackLayoutManager(Context context) {
        super(context);
    }

    /**
     * Child i's place in the stack: the refresh header, when it is child 0, does not count as a
     * stacked card, so the cards after it count from 0.
     */
    private int stackIndex(int i) {
        return getChildAt(0) instanceof ArrowRefreshHeader ? i - 1 : i;
    }

    public void animateToStack(){
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view instanceof ArrowRefreshHeader)
                continue;
            int index = stackIndex(i);
            // Collapsed pose for card index: it moves up 0.9 of its height per step for index <= 1
            // and a full height after that, and shrinks 10% per step. For example, card 2 at
            // height 100 goes to translationY -200 and scale 0.8.
            ViewCompat.animate(view)
                    .translationX(0)
                    .translationY(-view.getHeight() * index * (index <=1 ? 0.9f : 1.0f))
                    .scaleX(1 - index * 0.1f)
                    .scaleY(1 - index * 0.1f)
                    .setDuration(200)
                    .start();
        }
        // 220 ms is set just past the 200 ms animation, so the collapsed callback follows the last
        // frame.
        handler.sendEmptyMessageDelayed(2, 220);
    }

    public void onPullProgress(float percentage, float percentageMax) {
        // Clamped to 1. For example, percentage -50 of 100 gives 0.5.
        moveRatio = Math.abs(percentage) * 1.0f / percentageMax;
        if (moveRatio >= 1.0F)
            moveRatio = 1.0F;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view instanceof ArrowRefreshHeader)
                continue;
            int index = stackIndex(i);
            view.setTranslationX(0);
            // Moves from the collapsed offset to 0 as moveRatio goes from 0 to 1. For example,
            // card 2 at height 100 and ratio 0.5 gives -180 + 90 = -90 and scale 0.8 + 0.1 = 0.9.
            view.setTranslationY( -(0.9f * view.getHeight() * index) + (0.9f * view.getHeight() * index) * moveRatio);
            view.setScaleX(1 - index * 0.1f + (index * 0.1f) * moveRatio);
            view.setScaleY((index * 0.1f) * moveRatio + (1 - index*0.1f) );
        }
        // Called directly, and again on every call while the ratio stays at 1.
        if(moveRatio >= 1.0F && listener != null)
            listener.onExpanded();
    }

    public void animateRelease(float offset, float maxOffset, boolean isPullDown) {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "moveRatio = "+ moveRatio);

        // The duration 300 * (1 - ratio) equals 300 * |offset| / maxOffset. For example, offset 60
        // of 100 gives 180 ms, and an offset beyond maxOffset makes it longer than 300 ms.
        float ratio = (maxOffset - Math.abs(offset)) / maxOffset;

        if(isPullDown) {    // 向下移动
            int offsetY = 0;
            // Top of the first card, stepping past the header when one holds slot 0.
            if(getChildAt(0) instanceof ArrowRefreshHeader)
                offsetY = getChildAt(1).getTop();
            else
                offsetY = getChildAt(0).getTop();
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "向下移动 top = "+offsetY);
            // When the first card has scrolled above the top, transforms are cleared at once
            // instead of animated.
            if(offsetY < 0) {
                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    view.setTranslationY(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);

                    // Uses the raw child slot and not stackIndex. Slot 1 stays put, and slot 2
                    // goes 0.9 of its height up at 90% scale.
                    if(i == 1) {
                        view.setTranslationY(0);
                    }

                    else if(i == 2) {
                        view.setTranslationY(-0.9f * view.getHeight());
                        view.setScaleX(0.9f);
                        view.setScaleY(0.9f);
                    }
                }
                handler.sendEmptyMessageDelayed(2, (long)(300 * (1.0f - ratio)));
            }

            else {
                for (int i = 0; i < getChildCount(); i++) {
                    int index = stackIndex(i);

                    View view = getChildAt(i);

                    // Only the header in slot 0 has index -1.
                    if(index != -1)
                        ViewCompat.animate(view)
                            .translationX(0)
                            .translationY((-view.getHeight() * index * (index<=1?0.9f:1)) - offsetY)
                            .scaleX(1 - index * 0.1f)
                            .scaleY(1 - index * 0.1f)
                            .setDuration((long) (300 * (1.0f - ratio)))
                            .start();


                }
                handler.sendEmptyMessageDelayed(2, (long)(300 * (1.0f - ratio)));
            }
        }

        else {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                // A release upward expands every child, the header included.
                ViewCompat.animate(view)
                        .translationX(0)
                        .translationY(0)
                        .scaleX(1)
                        .scaleY(1)
                        .setDuration((long)(300 * (1.0f - ratio)))
                        .start();
            }
            // A fixed 200 ms, whatever animation duration was computed above.
            handler.sendEmptyMessageDelayed(1, 200);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onExpanded();

        void onCollapsed();
    }

    public void animateExpand() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            ViewCompat.animate(view)
                    .translationX(0)
                    .translationY(0)
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(200)
                    .start();
        }

        // A collapse still pending from animateToStack would otherwise be reported last.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(1, 200);
    }

    public void onDragProgress(float percentage, float percentageMax) {
        // Not clamped. The refresh header is left out of the stack, as in onPullProgress.
        moveRatio = Math.abs(percentage) * 1.0f / percentageMax;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view instanceof ArrowRefreshHeader)
                continue;
            int index = stackIndex(i);
            view.setTranslationX(0);
            // Runs the other way from onPullProgress: ratio 0 is expanded and ratio 1 collapsed.
            // For example, card 2 at height 100 and ratio 0.5 goes to -100 and scale 0.9. Ratios
            // above 1 push past the collapsed pose.
            view.setTranslationY(-(view.getHeight() * index * (index <= 1 ? 0.9f : 1.0f)) * moveRatio);
            view.setScaleX(1 - index * 0.1f * moveRatio);
            view.setScaleY(1 - index * 0.1f * moveRatio);


        }

        if(moveRatio >= 1.0F && listener != null)
            listener.onCollapsed();
    }

    public void resetLayout(){
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setScaleX(1);
            view.setScaleY(1);

        }

        // Reports expanded shortly after snapping every child back to identity.
        handler.sendEmptyMessageDelayed(1, 40);
    }

    /**
     * Same snap as resetLayout, but no listener message is sent.
     */
    public void resetTransforms(){
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setScaleX(1);
            view.setScaleY(1);
        }
    }

    public void relayoutChildren(){
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!", "getChildCount = "+getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            int index = stackIndex(i);
            View view = getChildAt(i);
            LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "position == "+i+", view == "+ view);
            // The header, at index -1, is not moved.
            if(index != -1)
                ViewCompat.animate(view)
                    .translationX(0)
                    .translationY(-view.getHeight() * index * (index <=1 ? 0.9f : 1.0f))
                    .scaleX(1 - index * 0.1f)
                    .scaleY(1 - index * 0.1f)
                    .setDuration(0)
                    .start();
        }

        // Asks for a new layout pass after the transforms are set.
        requestLayout();
    }
}
