/*
 * Draws the adapter's strings as rows around a middle row, using position as the scroll offset in
 * pixels: row i is drawn at centerY + i * itemHeight - position. A drag changes position directly.
 * On release, a Scroller either flings or snaps, and scrollRunnable advances it each animation
 * frame. Once position is a whole multiple of itemHeight, settle records the new current item and
 * calls the WheelChangeListener. setCurrentItem jumps without animation and settles at once, and
 * PickerStateListener hears each press and release.
 */
package com.evrarel.next.view.timewheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A vertical wheel of numbers. The item in the middle row is the current item; a drag or fling
 * scrolls the wheel and it settles on the nearest item, telling the WheelChangeListener when that
 * item differs from the last one.
 */
public class WheelView extends View {

    /**
     * Length in milliseconds of the snap animation to the nearest row.
     */
    private static final int SNAP_DURATION = 200;

    private NumericWheelAdapter adapter;
    private int currentItem;
    private int itemsVisible = 5;
    private String label;
    /**
     * When true, the middle row is drawn with a tinted background.
     */
    private boolean pickerVisible;
    /**
     * A cleared wheel shows "--" in the middle row until a scroll or an uncleared setting.
     */
    private boolean cleared;

    private WheelChangeListener changeListener;
    private PickerStateListener stateListener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row height is 2.2 times the text size; for example, 18sp at a density of 2 with font scale 1
     * gives 36px of text and a 79px row.
     */
    private final int itemHeight;

    /**
     * How far the wheel is scrolled in pixels; item i sits in the middle row at i * itemHeight.
     */
    private int position;
    private float lastY;
    private VelocityTracker velocityTracker;
    private final Scroller scroller;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF9E9E9E);
        centerPaint.setTextSize(textSize * 1.15f);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.setColor(0xFF212121);
        labelPaint.setTextSize(textSize * 0.7f);
        labelPaint.setColor(0xFF212121);
        linePaint.setColor(0xFF2BA6F2);
        // One pixel of line width for each 18px of text, and never less than 1.
        linePaint.setStrokeWidth(Math.max(1, textSize / 18));
        pickerPaint.setColor(Color.argb(0x22, 0x2B, 0xA6, 0xF2));
        itemHeight = (int) (textSize * 2.2f);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        // The current item is kept even when the new adapter is shorter: the caller clamps it with
        // setCurrentItem, which then reports the change.
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setItemsVisible(int count) {
        itemsVisible = count;
        requestLayout();
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves straight to index (kept inside the adapter's range) and reports it to the
     * WheelChangeListener when it differs from the current item.
     */
    public void setCurrentItem(int index) {
        if (adapter != null) {
            // Example: with 10 items, 12 becomes 9 and -3 becomes 0; with no adapter set, the
            // index is used as given.
            index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        }
        // Stops any running fling or snap so that it cannot overwrite the new position.
        scroller.forceFinished(true);
        position = index * itemHeight;
        invalidate();
        // force is false, so the listener hears only a real change; setting the same item twice
        // reports it once.
        settle(index, false);
    }

    void setCleared(boolean cleared) {
        this.cleared = cleared;
        invalidate();
    }

    public void setOnItemSelectedListener(WheelChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPickerStateListener(PickerStateListener listener) {
        stateListener = listener;
    }

    public void setPickerVisible() {
        pickerVisible = true;
        invalidate();
    }

    public void setPickerInVisible() {
        pickerVisible = false;
        invalidate();
    }

    private void settle(int index, boolean force) {
        // force lets an unchanged index reach the listener; scrollRunnable passes it when the
        // wheel was cleared.
        if (index != currentItem || force) {
            currentItem = index;
            if (changeListener != null) {
                changeListener.onWheelChanged(this, index);
            }
        }
    }

    private int maxPosition() {
        // This is the offset of the last item; with 24 items and a 79px row it is 23 * 79 = 1817,
        // and an empty or missing adapter gives 0.
        return adapter == null ? 0 : Math.max(0, adapter.getItemsCount() - 1) * itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width fits the widest item plus two digit widths of margin, measured with the larger
        // centre paint; "%02d" items give 4 widths of "0", and a label adds twice its own width.
        int length = adapter == null ? 2 : adapter.getMaximumLength();
        float width = centerPaint.measureText("0") * (length + 2);
        if (label != null) {
            width += labelPaint.measureText(label) * 2;
        }
        int w = (int) width + getPaddingLeft() + getPaddingRight();
        // Asks for exactly itemsVisible rows; resolveSize lets the parent's measure spec cap or
        // override this.
        int h = itemHeight * itemsVisible + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float rowTop = centerY - itemHeight / 2f;
        float rowBottom = centerY + itemHeight / 2f;
        if (pickerVisible) {
            canvas.drawRect(0, rowTop, getWidth(), rowBottom, pickerPaint);
        }
        canvas.drawLine(0, rowTop, getWidth(), rowTop, linePaint);
        canvas.drawLine(0, rowBottom, getWidth(), rowBottom, linePaint);
        if (adapter == null) {
            return;
        }
        // Index of the row nearest the centre; for example, position 200 with a 79px row gives
        // 2.53, which rounds to 3.
        int middle = Math.round((float) position / itemHeight);
        // One row beyond the visible ones is drawn on each side so rows scroll in without a gap;
        // with 5 visible, rows middle-3 to middle+3 are drawn. Indexes outside the adapter return
        // null and are skipped.
        int half = itemsVisible / 2 + 1;
        for (int i = middle - half; i <= middle + half; i++) {
            String text = adapter.getItem(i);
            if (text == null) {
                continue;
            }
            float y = centerY + i * itemHeight - position;
            boolean inMiddle = i == middle;
            Paint paint = inMiddle ? centerPaint : textPaint;
            if (inMiddle && cleared) {
                text = "--";
            }
            // Opacity falls linearly to 20% at half + 0.5 rows from the centre; with half = 3, a
            // row one step away gets distance 1/3.5 = 0.286 and alpha 196.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half + 0.5f)));
            paint.setAlpha((int) (255 * (1f - distance * 0.8f)));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Moving the baseline by half of ascent + descent centres the glyphs vertically on y.
            canvas.drawText(text, centerX, y - (metrics.ascent + metrics.descent) / 2, paint);
        }
        if (label != null) {
            Paint.FontMetrics metrics = labelPaint.getFontMetrics();
            // Puts the label just right of the middle text: half the widest item plus half a digit
            // width from the centre.
            float x = centerX + centerPaint.measureText("0") * (adapter.getMaximumLength() / 2f + 0.5f);
            canvas.drawText(label, x, centerY - (metrics.ascent + metrics.descent) / 2, labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled wheel, or one with no adapter, leave the touch to other
        // views.
        if (!isEnabled() || adapter == null) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                removeCallbacks(scrollRunnable);
                lastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (stateListener != null) {
                    stateListener.onWheelPressed(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                lastY = event.getY();
                // Dragging the finger down (dy > 0) lowers position and brings earlier items into
                // view; the clamp to 0..maxPosition stops any overscroll.
                position = Math.max(0, Math.min(maxPosition(), (int) (position - dy)));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is measured in pixels per second and capped at the system maximum fling
                // speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                // The tracker is released at every up or cancel, and the next event obtains a new
                // one.
                velocityTracker = null;
                if (stateListener != null) {
                    stateListener.onWheelReleased(this);
                }
                if (Math.abs(velocity) > minFlingVelocity) {
                    // The velocity is negated because a downward fling, with positive velocity,
                    // must decrease position.
                    scroller.fling(0, position, 0, -velocity, 0, 0, 0, maxPosition());
                    // Ends the fling on an item so it does not need a second snap.
                    int end = Math.round((float) scroller.getFinalY() / itemHeight) * itemHeight;
                    // Example: with a 79px row, a fling ending at 500 gives 500 / 79 = 6.33, which
                    // rounds to 6, so it ends at 474.
                    scroller.setFinalY(Math.max(0, Math.min(maxPosition(), end)));
                } else {
                    snap();
                }
                // The runnable drives the animation and performs the final settle, including after
                // a snap that covers zero distance.
                ViewCompat.postOnAnimation(this, scrollRunnable);
                break;
        }
        return true;
    }

    private void snap() {
        // Example: position 120 with a 79px row gives 1.52, which rounds to 2, so the target is
        // 158 and the wheel scrolls by +38.
        int target = Math.round((float) position / itemHeight) * itemHeight;
        scroller.startScroll(0, position, 0, target - position, SNAP_DURATION);
    }

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                position = scroller.getCurrY();
                invalidate();
                ViewCompat.postOnAnimation(WheelView.this, this);
            } else if (position % itemHeight != 0) {
                snap();
                ViewCompat.postOnAnimation(WheelView.this, this);
            } else {
                // A scroll on a cleared wheel picks its item even when the index is unchanged.
                boolean wasCleared = cleared;
                cleared = false;
                // position is a whole multiple of itemHeight here, so the division is exact.
                settle(position / itemHeight, wasCleared);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes any pending frame so that the animation stops once the view leaves the window.
        removeCallbacks(scrollRunnable);
    }

    public interface PickerStateListener {
        /**
         * Called at ACTION_DOWN; onWheelReleased is called at up or cancel, before the fling or
         * snap begins.
         */
        void onWheelPressed(WheelView wheelView);

        void onWheelReleased(WheelView wheelView);
    }
}
