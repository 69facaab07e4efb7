package com.evrarel.next.view.collapse;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Base behavior that places a view directly beneath a header found among its CoordinatorLayout
 * dependencies. Subclasses choose which dependency is the header.
 */
public abstract class HeaderScrollingViewBehavior extends ViewOffsetBehavior<View> {

    /** The {@link Rect} used to capture bounds for {@link #layoutChild} */
    private final Rect availableRect = new Rect();

    /** The {@link Rect} used to capture bounds for {@link #layoutChild} */
    private final Rect childRect = new Rect();

    /**
     * Distance between the child's top and the header's bottom after the last layout.
     */
    private int lastChildOffset = 0;

    private int headerScrollRange;

    public HeaderScrollingViewBehavior() {
        super();
    }

    public HeaderScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract View findDependentHeader(List<View> dependencies);

    private static int resolveGravity(int gravity) {
        // NO_GRAVITY resolves to start|top, so GravityCompat.apply pins the child to the top-start
        // corner of the available area.
        return gravity == Gravity.NO_GRAVITY ? GravityCompat.START | Gravity.TOP : gravity;
    }

    private int clamp(int value, int minValue, int maxValue) {
        if (value < minValue) {
            return minValue;
        } else if (value > maxValue) {
            return maxValue;
        } else {
            return value;
        }
    }

    private float getScrollFraction(View view) {
        return 1.0f;
    }

    private int getHeaderScrollOffset(View header) {
        // A range of 0 gives no offset. Otherwise the fraction is 1, so the offset is the whole
        // range, clamped to [0, headerScrollRange].
        return headerScrollRange == 0
                ? 0 : clamp(Math.round(getScrollFraction(header) * headerScrollRange), 0,
                headerScrollRange);
    }

    /**
     * Lays the child out below its dependent header, or lets the parent lay it out
     * when there is no header.
     */
    @Override
    protected void layoutChild(final CoordinatorLayout parent,
                               final View child, final int layoutDirection) {
        final View header = findDependentHeader(parent.getDependencies(child));
        if (header != null) {
            final CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            final Rect available = availableRect;
            // The area starts at the header's bottom and extends header.getBottom() past the
            // parent's bottom. With parent height 1000, header bottom 300 and no padding or
            // margins, the area is 300..1300, so a child as tall as the parent still fits.
            available.set(parent.getPaddingLeft() + lp.leftMargin,
                    header.getBottom() + lp.topMargin,
                    parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
                    parent.getHeight() + header.getBottom()
                            - parent.getPaddingBottom() - lp.bottomMargin);

            final int gravity = resolveGravity(lp.gravity);
            final Rect out = childRect;
            GravityCompat.apply(gravity,
                        child.getMeasuredWidth(), child.getMeasuredHeight(),
                        available, out, layoutDirection);

            final int scrollOffset = getHeaderScrollOffset(header);
            // Shifts the child up by the header's scroll offset and keeps its measured size.
            child.layout(out.left, out.top - scrollOffset,
                            out.right, out.bottom - scrollOffset);
            // Usually lp.topMargin, but bottom or centre gravity can make it larger.
            lastChildOffset = out.top - header.getBottom();
        } else {
            super.layoutChild(parent, child, layoutDirection);
            lastChildOffset = 0;
        }
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child,
                                  int parentWidthMeasureSpec, int widthUsed,
                                  int parentHeightMeasureSpec, int heightUsed) {
        final int childLpHeight = child.getLayoutParams().height;
        // Fixed heights fall through and return false, so the parent measures them normally.
        if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT
                || childLpHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // If the child's height is set to match_parent/wrap_content then measure it
            // with the space left beside the header

            final List<View> dependencies = parent.getDependencies(child);
            final View header = findDependentHeader(dependencies);
            if (header != null) {
                if (ViewCompat.getFitsSystemWindows(header)
                        && !ViewCompat.getFitsSystemWindows(child)) {
                    // If the header is fitting system windows then we need to also
                    ViewCompat.setFitsSystemWindows(child, true);

                    // Returning true skips measuring in this pass. The requested layout measures
                    // again with the new flag.
                    if (ViewCompat.getFitsSystemWindows(child)) {
                        // The child now fits system windows too, so lay it out again
                        child.requestLayout();
                        return true;
                    }
                }

                // The header's measured height is needed below. Until the header is laid out, this
                // returns false and the parent measures the child.
                if (ViewCompat.isLaidOut(header)) {
                    int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
                    // A spec with size 0 gives no usable bound, so the parent's current height is
                    // used instead.
                    if (availableHeight == 0) {
                        // If the measure spec doesn't specify a size, use the current height
                        availableHeight = parent.getHeight();
                    }

                    // With available 1000, header measured 600 and getHeaderHeight 480, the height
                    // is 880. With the default getHeaderHeight the result equals the available
                    // height.
                    int height = availableHeight - header.getMeasuredHeight()
                            + getHeaderHeight(header);

                    // Now measure the child with a modified height spec.
                    final int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                            height, childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT
                                    ? View.MeasureSpec.EXACTLY
                                    : View.MeasureSpec.AT_MOST);
                    parent.onMeasureChild(child, parentWidthMeasureSpec,
                            widthUsed, childHeightMeasureSpec, heightUsed);
                    return true;
                }
            }
        }

        // Did not measure, has not handled
        return false;
    }

    /**
     * Subclasses override this to report how much of the header can scroll away. By default it is
     * the whole measured height.
     */
    protected int getHeaderHeight(View header) {
        return header.getMeasuredHeight();
    }

}
