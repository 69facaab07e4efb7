/*
 * Horizontal scroller holding a menu row beside a full-screen content row: scroll 0 shows the
 * menu, and scroll menuScrollX shows only the content. onMeasure sets both row widths before the
 * first layout, onLayout snaps the scroll to the current open state, and onScrollChanged scales
 * and fades both rows by how far the scroll has gone. Edge drags are claimed in
 * onInterceptTouchEvent. On release, onTouchEvent settles to fully open or fully closed from the
 * scroll position and fling speed, then tells the listener.
 */
package com.evrarel.next.view.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.evrarel.next.R;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.ScreenUtils;

/**
 * 左右侧滑布局控件
 */
public class SlidingMenu extends HorizontalScrollView {
	/**
	 * True while the menu is shown; closeMenu, onLayout and onTouchEvent read and set it.
	 */
	public boolean menuOpen;
	private int menuReserveWidth;
	/**
	 * Half of menuScrollX; on release, a scroll of at least 1.3 times this closes the menu.
	 */
	private int menuHalfScroll;
	/**
	 * Scroll offset at which the menu is hidden: screen width minus menuReserveWidth, set in
	 * onMeasure.
	 */
	private int menuScrollX;
	/**
	 * Set by the first changed layout, after which onMeasure stops resizing the rows.
	 */
	private boolean layoutDone;
	private ViewGroup menuView;
	private ViewGroup contentView;
	private SlidingMenuListener menuListener;
	private float lastTouchX;

	private VelocityTracker velocityTracker = null;
	private int flingVelocityThreshold;
	private int maxFlingVelocity;
	/**
	 * Set on ACTION_DOWN in onInterceptTouchEvent; onTouchEvent uses it to detect a quick tap.
	 */
	private long touchDownTime;
	private int screenWidth;

	public SlidingMenu( Context context ) {
		this( context, null, 0 );
	}

	public SlidingMenu( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}

	public SlidingMenu( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		screenWidth = ScreenUtils.getScreenWidth(context);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlidingMenu, defStyle, 0);
		int n = a.getIndexCount();
		// Only attributes present in the XML are visited, so without menuReserveWidth the field
		// stays 0 and the menu row spans the whole screen.
		for( int i = 0; i < n; i++ ) {
			int attr = a.getIndex( i );
			switch( attr ) {
				case R.styleable.SlidingMenu_menuReserveWidth:
					menuReserveWidth = a.getDimensionPixelSize( attr, (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50f, getResources().getDisplayMetrics() ) );
					break;
			}
		}
		a.recycle();
		velocityTracker = VelocityTracker.obtain();
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// Fling threshold of 400 dp per second, e.g. 1200 px/s at density 3.
		flingVelocityThreshold = (int) (400 * getResources().getDisplayMetrics().density);
	}

	/*
	 * @Title: computeFlingVelocity
	 * @Description: 计算滑动速度
	 */
	private int computeFlingVelocity() {
		// Velocity in pixels per second, clamped to the platform's maximum fling speed; a negative
		// value means the finger moved left.
		velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
		return (int) velocityTracker.getXVelocity();
	}

	/*
	 * <br>Title: closeMenu
	 * <br>Description: 只负责关闭Menu的方法
	 */
	public void closeMenu() {
		if( menuOpen ) {
			// Scrolling to menuScrollX hides the menu; the listener is not called here.
			smoothScrollTo( menuScrollX, 0 );
			menuOpen = false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev ) {
		boolean isIntercept = false;
		float x = ev.getX();
		float y = ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchX = x;
			touchDownTime = System.currentTimeMillis();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dis = x - lastTouchX;
			LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "移动 = " + dis + ", " + x);
			// Claim the gesture in two cases. The first is when the menu is open and the finger is
			// in the rightmost 60 dp, outside a 75 dp band that starts at 5% of screen height. The
			// second is when the finger is in the leftmost 20 dp and moving right. Other moves
			// reach the children.
			if (menuOpen
					&& x > ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dpToPx(60)
					&& (y < ScreenUtils.getScreenHeight(getContext()) * 0.05f || y > ScreenUtils.getScreenHeight(getContext()) * 0.05f + ScreenUtils.dpToPx(75))) {
				isIntercept = true;
			} else if (x < ScreenUtils.dpToPx(20) && dis > 0) {
				isIntercept = true;
			} else {
				isIntercept = false;
			}
			// Each move updates the reference point, so dis is the step since the previous event,
			// not since the down.
			lastTouchX = x;
		}
		return isIntercept;
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		super.onLayout( changed, l, t, r, b );
		if( changed ) {
			// Every changed layout scrolls back to the menu's state: 0 while open, else menuScrollX.
			this.scrollTo( menuOpen ? 0 : menuScrollX, 0 );
			layoutDone = true;
		}
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		if( !layoutDone ) {
			// Expects one LinearLayout child whose first two children are ViewGroups, the menu and
			// the content. Their widths are written into the layout params before super.onMeasure,
			// so they take effect in this pass.
			LinearLayout linearLayout = (LinearLayout) getChildAt( 0 );
			menuView = (ViewGroup) linearLayout.getChildAt( 0 );
			contentView = (ViewGroup) linearLayout.getChildAt( 1 );
			//一般是屏幕宽度
			menuScrollX = screenWidth - menuReserveWidth;
			// Example: a 1080 px screen with a 150 px reserve gives menuScrollX 930 and
			// menuHalfScroll 465.
			menuHalfScroll = menuScrollX / 2;
			menuView.getLayoutParams().width = menuScrollX;
			contentView.getLayoutParams().width = screenWidth;
		}
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}

	@Override
	protected void onScrollChanged( int left, int top, int oldLeft, int oldTop ) {
		super.onScrollChanged( left, top, oldLeft, oldTop );
		// leftProportion runs from 0 when open to 1 when closed. Open gives menu scale 1, alpha 1,
		// no shift and content scale 0.9. Closed gives menu scale 0.8, alpha 0.6, a shift right by
		// 0.8 of menuScrollX and content scale 1.
		float leftProportion = left * 1.0f / menuScrollX;
		float menuScale = 1.0f - 0.20f * leftProportion;
		float contentScale = 0.9f + 0.1f * leftProportion;
		ViewCompat.setScaleX( menuView, menuScale);
		ViewCompat.setScaleY(menuView, menuScale);
		ViewCompat.setAlpha(menuView, 0.6f + 0.4f * (1 - leftProportion));
		// The rightward shift offsets most of the scroll, so the menu moves at about a fifth of
		// the content's speed.
		ViewCompat.setTranslationX(menuView, menuScrollX * leftProportion * 0.8f);
		// Content shrinks toward its left edge at mid-height, so it stays against the menu.
		ViewCompat.setPivotX(contentView, 0);
		ViewCompat.setPivotY(contentView, contentView.getHeight() / 2);
		ViewCompat.setScaleX(contentView, contentScale);
		ViewCompat.setScaleY(contentView, contentScale);
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		int action = ev.getAction();
		float x = ev.getX();
		boolean result = true;
		switch (action) {
		case MotionEvent.ACTION_UP:
			int xVelocity = computeFlingVelocity();
			int scrollX = getScrollX();
			// A tap under 200 ms on the still-open menu, with scroll below 20 px, closes it.
			if (System.currentTimeMillis() - touchDownTime < 200 && menuOpen && scrollX < 20) {
				closeMenu();
				if (menuListener != null) {
					menuListener.onClosed();
				}
			} else {
				// Example with menuHalfScroll 465: releasing at scroll 605 or more, or flinging
				// left faster than the threshold, closes the menu. Anything else opens it, since
				// the next branch's scrollX test covers every remaining case.
				if (scrollX >= menuHalfScroll * 1.3 || xVelocity < -flingVelocityThreshold) {
					// 关闭menu
					smoothScrollTo(menuScrollX, 0);
					menuOpen = false;
					if (menuListener != null) {
						menuListener.onClosed();
					}
				} else if (scrollX < menuHalfScroll * 1.3 || xVelocity > flingVelocityThreshold) {
					// 打开menu
					smoothScrollTo(0, 0);
					menuOpen = true;
					if (menuListener != null) {
						menuListener.onOpened();
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			velocityTracker.addMovement(ev);
			// ACTION_MOVE falls through to default, so the base scroller still drags the view.
			velocityTracker.computeCurrentVelocity(500);
		default:
			result = super.onTouchEvent(ev);
			break;
		}
		return result;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// onTouchEvent obtains a new tracker if the view is touched again.
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	public void setOnMenuListener( SlidingMenuListener listener ) {
		this.menuListener = listener;
	}

	/**
	 * Callbacks fired from onTouchEvent when a release settles the menu; closeMenu does not fire
	 * them.
	 */
	public static interface SlidingMenuListener {
		void onOpened();
		void onClosed();
	}

}
