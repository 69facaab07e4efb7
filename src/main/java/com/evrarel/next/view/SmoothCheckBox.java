/*
 * Draws its own round box in place of CheckBox's button and background, and onDraw reads only
 * progress to decide how much of the checked look to show. setChecked keeps progress in step with
 * the checked state. While the view is attached and shown, it animates progress from wherever it
 * is. Otherwise it jumps to the end value. The listener is this class's own field, separate from
 * CompoundButton's, and it is told only when the state really changes.
 */
package com.evrarel.next.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A round check box: an empty ring when unchecked, a filled circle with a tick when checked. A
 * change on screen grows or shrinks the circle smoothly.
 */
public class SmoothCheckBox extends CheckBox {

    private static final long ANIM_DURATION = 250;

    private Paint ringPaint;
    private Paint fillPaint;
    private Paint tickPaint;
    private final Path tickPath = new Path();
    /**
     * 0 shows the unchecked ring, 1 the full checked circle.
     */
    private float progress;
    private ValueAnimator animator;
    private OnCheckedChangeListener listener;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.5f * density);
        ringPaint.setColor(0xFFBDBDBD);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xFF2BA6F2);
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(2 * density);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(0xFFFFFFFF);
        setButtonDrawable(null);
        setBackground(null);
        // Starting at the end value of the current state lets a box first shown checked appear
        // full without animating.
        progress = isChecked() ? 1f : 0f;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // This is read before super changes the state, so setting the same value again neither
        // animates nor notifies.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // CompoundButton calls this from its constructor, before the paints exist.
        if (ringPaint == null || !changed) {
            return;
        }
        // Stopping a running animation makes a quick second toggle start from the progress
        // reached, e.g. 0.4 back to 0.
        if (animator != null) {
            animator.cancel();
        }
        float end = checked ? 1f : 0f;
        // Off screen there is nothing to see, so progress jumps to its end and the next draw shows
        // the final look.
        if (ViewCompat.isAttachedToWindow(this) && isShown()) {
            animator = ValueAnimator.ofFloat(progress, end);
            animator.setDuration(ANIM_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            progress = end;
            invalidate();
        }
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The box asks for 24 dp plus padding, e.g. 72 px at density 3, and resolveSize fits that
        // to the parent's limit.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // Keeping the stroke width clear holds the ring inside the content area; e.g. 72 px at
        // density 3 gives 36 - 4.5 = 31.5.
        float radius = Math.min(width, height) / 2f - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // The fill grows from the centre and the tick fades in together, so at 0.5 both are half
        // way.
        if (progress > 0f) {
            canvas.drawCircle(cx, cy, radius * progress, fillPaint);
            tickPaint.setAlpha((int) (255 * progress));
            tickPath.reset();
            tickPath.moveTo(cx - radius * 0.45f, cy);
            tickPath.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            tickPath.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
            canvas.drawPath(tickPath, tickPaint);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }
}
