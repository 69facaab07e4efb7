/*
 * Flies a small dot along a curve. flyToTarget adds a 10 dp square view to the given group, moves
 * it by translation along a quadratic path from a point inside parent to the end coordinates over
 * 600 ms, and removes it when the animation ends. The point buffer is shared by every flight
 * started on one instance. rotateView is a separate static helper that turns a view about its
 * centre.
 */
package com.evrarel.next.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.evrarel.next.R;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.ScreenUtils;

public class FlyAnimator {

    private float point[] = new float[2];
    private int size = ScreenUtils.dpToPx(10f);

    public static void rotateView(final View view, final float fraction) {
        // The pivot is set to the centre so the view turns in place.
        view.setPivotX(view.getWidth() / 2);
        view.setPivotY(view.getHeight() / 2);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, -90);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The listener does not read the animated value; it sets fraction × -90 on every
                // frame, so a fraction of 0.5 leaves the view at -45 degrees.
                view.setRotation(fraction * -90);
            }
        });
        valueAnimator.start();
    }

    public void flyToTarget(Context context, final ViewGroup viewGroup, final View parent, float startX, float startY, float endX, float endY) {
        final View childView = new View(context);
        childView.setBackgroundResource(R.drawable.bg_move_view);
        viewGroup.addView(childView, new FrameLayout.LayoutParams(size, size));

        int parentLocation[] = new int[2];
        parent.getLocationInWindow(parentLocation);

        //向下抛物线
        float fromX = parentLocation[0] + startX - size/2;
        // Start point in window coordinates. The x value subtracts half the dot's size to centre
        // it, while y subtracts the full size so the dot sits just above the start point.
        float  fromY = parentLocation[1] + startY - size;
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!","开始坐标= "+fromX+", "+fromY+", "+parentLocation[1]+", parentLocation[0] = "+parentLocation[0]);
        //使用Path来实现
        Path path = new Path();
        path.moveTo(fromX, fromY);
        // The control point is at the horizontal midpoint but at the start height, so the path
        // leaves level and then bends toward the end; from (100, 200) to (300, 600) the control
        // point is (200, 200).
        path.quadTo((fromX + endX) / 2, fromY, endX, endY);

        //属性动画初始化
        final PathMeasure pathMeasure = new PathMeasure(path, false);
        // Animating the distance along the path linearly keeps the dot at a constant speed,
        // whatever the curve's shape.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, pathMeasure.getLength());
        valueAnimator.setDuration(600);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取路径上当前距离处的点坐标，写入point
                pathMeasure.getPosTan((Float) animation.getAnimatedValue(), point, null);
                //调整位置
                childView.setTranslationX(point[0]);
                childView.setTranslationY(point[1]);
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                viewGroup.removeView(childView);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueAnimator.start();
    }
}
