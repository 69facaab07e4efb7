/*
 * Base behavior that lets subclasses position a child through the overridable layoutChild. After
 * each layout it reapplies stored offsets through a ViewOffsetHelper.
 */
package com.evrarel.next.view.collapse;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    private ViewOffsetHelper offsetHelper;

    private int pendingTopOffset = 0;
    private int pendingLeftOffset = 0;

    public ViewOffsetBehavior() {
    }

    public ViewOffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void layoutChild(CoordinatorLayout parent, V view, int layoutDirection) {
        // Let the parent lay it out by default
        parent.onLayoutChild(view, layoutDirection);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        layoutChild(parent, child, layoutDirection);

        // The helper is created lazily on the first layout and stays bound to that child.
        if (offsetHelper == null) {
            offsetHelper = new ViewOffsetHelper(child);
        }
        // Records the new layout position, then reapplies the stored top and left offsets so they
        // survive a relayout.
        offsetHelper.captureAndApply();

        // Pending offsets are applied once and reset; a value of 0 means nothing is pending.
        if (pendingTopOffset != 0) {
            offsetHelper.setTopOffset(pendingTopOffset);
            pendingTopOffset = 0;
        }

        if (pendingLeftOffset != 0) {
            offsetHelper.setLeftOffset(pendingLeftOffset);
            pendingLeftOffset = 0;
        }
        // Returning true tells CoordinatorLayout the behavior has laid out the child.
        return true;
    }
}
