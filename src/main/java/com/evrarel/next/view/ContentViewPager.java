/*
 * A ViewPager that, for a touch that went down inside a vertical band, asks its ancestors not to
 * intercept the moves that follow. The band runs strictly between bottom and bottom + top, set by
 * setHeight or setInterceptHeight. It only applies while interceptEnabled is true.
 */
package com.evrarel.next.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ContentViewPager extends ViewPager {
	
	public boolean interceptEnabled;
	
	public ContentViewPager(Context context) {
		super(context);
	}

	public ContentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	private float downY;
	private int top;
	private int bottom;
	
	/**
	 * Changes only the band's height; the bottom edge set earlier by setHeight stays.
	 */
	public void setInterceptHeight(int top) {
		this.top = top;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			try {
				downY = ev.getY();
				// Each new gesture starts with interception allowed again.
				requestDisallowInterceptTouchEvent(false);
			} catch (Exception e) {
			}

			break;
		case MotionEvent.ACTION_MOVE:
			try {
				// For example, after setHeight(300, 100) a touch that went down at y between 100
				// and 400, exclusive, is kept here. A touch that went down at 50 lets ancestors
				// intercept.
				if (this.downY > this.bottom && this.downY < this.bottom + this.top && interceptEnabled) {
					requestDisallowInterceptTouchEvent(true);
				} else {
					requestDisallowInterceptTouchEvent(false);
				}
			} catch (Exception e) {
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setHeight(int top, int bottom) {
		this.top = top;
		this.bottom = bottom;
	}

}
