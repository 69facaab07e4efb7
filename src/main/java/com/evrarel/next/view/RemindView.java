/*
 * Draws a round reminder button: a soft dark disc, a filled core circle, two rings that fade as
 * they grow, and a bitmap icon on top. A Handler started in initView advances the phase counters
 * and invalidates, so onDraw reads those phases and the size cached in onMeasure to place each
 * ring. setRippleColor, called by the drag layout, switches the fill between a diagonal gradient
 * and the plain selected colour. The handler's messages are removed when the view is detached.
 */
package com.evrarel.next.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.evrarel.next.R;
import com.evrarel.next.utils.ScreenUtils;

public class RemindView extends View {

    private int pulsePhase1 = 0;
    /**
     * The second ring starts behind the first, so the two rings are out of step; the offset is in
     * pixels from dpToPx.
     */
    private int pulsePhase2 = - ScreenUtils.dpToPx(12);
    private int pulsePhase3 = - ScreenUtils.dpToPx(15);

    private Bitmap ringBitmap;
    /**
     * Half-width of the icon box; the icon is drawn 1.8 times this wide and 2.2 times this tall.
     */
    private float imageSize;
    private int color;
    private int selectColor;
    private Paint paint;
    private int viewWidth, viewHeight;
    private Paint shaderPaint;
    private Rect clipBounds;
    private boolean rippleActive;

    public RemindView(Context context) {
        this(context, null);
    }

    public RemindView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemindView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedarray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RemindView, defStyleAttr, 0);
        // Each attribute falls back to a resource value when the layout doesn't set it.
        imageSize = typedarray.getDimension(R.styleable.RemindView_remindImageSize, getResources().getDimensionPixelOffset(R.dimen.remind_view_img_wh));
        color = typedarray.getColor(R.styleable.RemindView_remindColor, ResourcesCompat.getColor(getResources(), R.color.remind_color, null));
        selectColor = typedarray.getColor(R.styleable.RemindView_remindSelectColor, ResourcesCompat.getColor(getResources(), R.color.remind_select_color, null));
        // Recycled once all three values are read; the TypedArray is not touched afterwards.
        typedarray.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shaderPaint.setStyle(Paint.Style.FILL);
        clipBounds = new Rect();
        ringBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ring);
        // Starts the redraw loop; handleMessage reposts message 1 itself.
        animHandler.sendEmptyMessage(1);
    }

    // Redraws and advances the ripple phases every 20 ms
    private Handler animHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RemindView.this.invalidate();
            pulsePhase1++;
            // Each phase wraps from 101 back to 0, so one ring cycle is 101 ticks, about two
            // seconds.
            if(pulsePhase1 > 100) pulsePhase1 = 0;
            pulsePhase2++;
            if(pulsePhase2 > 100) pulsePhase2 = 0;
            pulsePhase3++;
            if(pulsePhase3 > 100) pulsePhase3 = 0;
            sendEmptyMessageDelayed(1,20);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing message 1 stops the handler from reposting and redrawing a view that is no
        // longer shown.
        animHandler.removeMessages(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.getClipBounds(clipBounds);
        // Shadow disc: black at the centre fading to transparent at half the width.
        RadialGradient radialGradient = new RadialGradient(viewWidth / 2, viewHeight / 2, viewWidth / 2,
                new int[]{0xff000000, 0x00000000}, null, Shader.TileMode.CLAMP);
        shaderPaint.setShader(radialGradient);
        canvas.drawCircle(viewWidth/2,viewHeight/2,viewWidth/2,shaderPaint);
        // Diagonal gradient from selectColor at 35% of the clip bounds to color at 65%, clamped
        // beyond both points.
        LinearGradient linearGradient = new LinearGradient(clipBounds.right * 0.35f, clipBounds.bottom * 0.35f, clipBounds.right * 0.65f, clipBounds.bottom * 0.65f,
                selectColor, color, Shader.TileMode.CLAMP);
        // While the ripple is active the selected colour fills the circles without the gradient.
        paint.setShader(rippleActive ? null : linearGradient);
        // With width 200 the core radius is 65 and the rings can grow by about 30.
        float coreRadius = 6.5f * viewWidth / 20;
        float ringGrowth = 3.0f * viewWidth / 20;
        if (rippleActive) paint.setColor(selectColor);
        else paint.setColor(color);
        // The core is drawn opaque; each ring below sets its own alpha.
        paint.setAlpha(0xff);
        canvas.drawCircle(viewWidth/2,viewHeight/2,coreRadius,paint);
        // Alpha falls from 220 at phase 0 toward 0 at phase 100; phase 50 gives 110.
        int alpha1 = (int) (220 - 2.2f * pulsePhase1);
        paint.setAlpha(alpha1);
        // Radius grows by ringGrowth/90 per phase: with width 200, phase 90 gives 65 + 30 = 95.
        canvas.drawCircle(viewWidth/2,viewHeight/2,coreRadius + pulsePhase1 * ringGrowth/90,paint);
        int alpha2 = (int) (220 - 2.2f * pulsePhase2);
        paint.setAlpha(alpha2);
        canvas.drawCircle(viewWidth/2,viewHeight/2,coreRadius + pulsePhase2 * ringGrowth/90,paint);
        // Icon box centred on the clip bounds and scaled by imageSize.
        Rect rect = new Rect(
                (int) (clipBounds.centerX()-imageSize * 0.9f),
                (int) (clipBounds.centerY() - imageSize * 1.1f),
                (int) (clipBounds.centerX() + imageSize * 0.9f),
                (int) (clipBounds.centerY() + imageSize * 1.1f)
        );
        canvas.drawBitmap(ringBitmap,null,rect,null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for onDraw, which centres and sizes every circle from these.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(),getMeasuredHeight());
    }

    public void setRippleColor(boolean active) {
        rippleActive = active;
    }
}
