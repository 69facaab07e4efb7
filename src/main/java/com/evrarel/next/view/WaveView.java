/*
 * Animates a row of bars like a sound wave. startWave posts waveRunnable, which bumps frame,
 * redraws and reposts itself every FRAME_DELAY ms while waving is set. stopWave, also called on
 * detach, clears the flag, drops the pending frame and redraws. onDraw derives each bar's height
 * from frame and the bar's index.
 */
package com.evrarel.next.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of bars that rise and fall while a recording plays; stopped, the bars lie low and still.
 */
public class WaveView extends View {

    private static final int BAR_COUNT = 12;
    /**
     * Milliseconds between frames, as postDelayed takes them.
     */
    private static final long FRAME_DELAY = 60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean waving;
    private int frame;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(0xFF2BA6F2);
    }

    public void startWave() {
        // Without this guard a second call would post another runnable, and two chains would
        // advance frame twice as fast.
        if (!waving) {
            waving = true;
            post(waveRunnable);
        }
    }

    public void stopWave() {
        waving = false;
        // Drops a frame already queued; the redraw then paints the low still bars.
        removeCallbacks(waveRunnable);
        invalidate();
    }

    private final Runnable waveRunnable = new Runnable() {
        @Override
        public void run() {
            if (waving) {
                frame++;
                invalidate();
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopWave();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each bar takes the middle half of its slot, leaving a quarter slot of space on each
        // side.
        float slot = width / (float) BAR_COUNT;
        float barWidth = slot * 0.5f;
        float centerY = getPaddingTop() + height / 2f;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Neighbouring bars differ by two frames of phase. Bar 0 at frame 0 gives sin(0) = 0,
            // so level 0.2; the top is 1.0, the full height.
            float level = waving ? 0.2f + 0.8f * (float) Math.abs(Math.sin((frame + i * 2) * 0.35)) : 0.15f;
            float half = height * level / 2f;
            float left = getPaddingLeft() + i * slot + (slot - barWidth) / 2f;
            canvas.drawRect(left, centerY - half, left + barWidth, centerY + half, paint);
        }
    }
}
