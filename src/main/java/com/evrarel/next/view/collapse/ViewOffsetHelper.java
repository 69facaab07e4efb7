package com.evrarel.next.view.collapse;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Holds a view at a fixed offset from its laid-out position.
 */
class ViewOffsetHelper {

    private final View view;

    private int topOffset;
    private int leftOffset;

    private int layoutTop;
    private int layoutLeft;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    private void applyOffsets() {
        // Moves by the difference from the wanted offset. With layoutTop 100, top 100 and
        // topOffset 30, the view moves 30 to 130. A second call moves it by 30 - (130 - 100) = 0.
        ViewCompat.offsetTopAndBottom(view, topOffset - (view.getTop() - layoutTop));
        ViewCompat.offsetLeftAndRight(view, leftOffset - (view.getLeft() - layoutLeft));
    }

    public void captureAndApply() {
        // Must run right after layout, since a relayout drops earlier offsets and the new top
        // becomes the base.
        layoutTop = view.getTop();
        layoutLeft = view.getLeft();
        applyOffsets();
    }

    /**
     * Set the top and bottom offset for this {@link ViewOffsetHelper}'s view.
     *
     * @param offset the offset in px.
     * @return true if the offset has changed
     */
    public boolean setTopOffset(int offset) {
        // An unchanged offset neither moves the view nor returns true.
        if (topOffset != offset) {
            topOffset = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

    /**
     * Set the left and right offset for this {@link ViewOffsetHelper}'s view.
     *
     * @param offset the offset in px.
     * @return true if the offset has changed
     */
    public boolean setLeftOffset(int offset) {
        if (leftOffset != offset) {
            leftOffset = offset;
            applyOffsets();
            return true;
        }
        return false;
    }

}
