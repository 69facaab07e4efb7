/*
 * A ViewPager that asks a TouchImageView child whether it can still pan before the pager takes a
 * horizontal drag.
 */
package com.evrarel.next.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The drag delta is negated before being handed to the image's pan check.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canPanHorizontally(-dx);
        } else {
            // Any other view keeps ViewPager's normal check for scrollable children.
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
