/*
 * Draws a dot of 2.2 dp radius in a fixed color at the center of the given rectangle; the color is
 * set on the caller's Paint and stays there afterwards.
 */
package com.evrarel.next.view.calendar.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evrarel.next.utils.ScreenUtils;

public class DayMarkDrawer {

    public void draw(Canvas canvas, Rect rect, Paint paint) {
        paint.setColor(0xFF27A2F1);
        canvas.drawCircle(rect.centerX(),rect.centerY(), ScreenUtils.dpToPx(2.2F),paint);
    }

}
