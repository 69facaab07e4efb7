/*
 * RecyclerView that, in selection mode, draws start and end handle bitmaps over the rows holding
 * the selection and lets the user drag them. It registers itself as its own item-touch listener.
 * onInterceptTouchEvent claims a touch that lands on a drawn handle, and onTouchEvent maps the
 * finger to a row, asks that row's SelectionHolder for the new handle point, and notifies the rows
 * passed over. It is also its own Runnable, re-posted every 100 ms to scroll while the finger
 * stays in an edge band.
 */
package com.evrarel.next.view.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evrarel.next.R;
import com.evrarel.next.utils.CommonUtils;

/** 用于在RecyclerView上尝试实现部分拖选的功能;
 *
 * @see {@link SelectionHolder} 需要子view拥有选择功能，需要实现这个view holder;
 *
 *      Draw a {@link Bitmap} of two markers at the start and the end of the selected text.
 */
public class SelectionRecyclerView extends RecyclerView implements
    RecyclerView.OnItemTouchListener, Runnable {

  /**
   * Implemented by view holders whose rows take part in selection. onTouchEvent casts the
   * in-between holders to this type without an instanceof check, so every bound row in that span
   * must implement it.
   */
  public interface SelectionHolder {

    /** 返回拖动句柄的原点坐标，START(0) 是左侧的，END(1)是右侧的,
     * START这个实现应该返回在那根竖线的左侧(坐标系在移动句柄所在的当前view部位的左上角,
     * x正方向向右,y正方向向下);
     * END的实现应该返回竖线右侧的坐标(同上)
     * @param parent main surface SelectionRecyclerView;
     * @param type handle type START(0) END(1)
     * @param x X of origin of original location of dragging;
     * @param y Y of origin of original location of  handle  dragging
     * @return 选择句柄的原点坐标
     * @see SelectionRecyclerView#getOffsetOfView(View)
     */
    public Point computeHandlePoint(SelectionRecyclerView parent, int type, int x,
        int y);

    /**用于在选择句柄拖动后更新选择区域（或同时更新其他显示view）
     * 一些动画效果可以在这里实现;
     * @param parent main surface SelectionRecyclerView;
     * @param type START(0) END(1)
     * @param scrollToTail
     */
    public void onHandleMoved(SelectionRecyclerView parent, int type,
        boolean scrollToTail);

  }

  private boolean inSelectionMode;
  private Drawable leftMarker;
  private Drawable rightMarker;
  /**
   * Full bounds of the left marker bitmap, used as the source rectangle when drawing both markers.
   */
  private Rect markerSourceRect;

  /**
   * Rectangles where the markers were last drawn, in this view's coordinates; null until drawn,
   * and used for hit testing on ACTION_DOWN.
   */
  private Rect leftMarkerBounds;
  private Rect rightMarkerBounds;
  private Paint markerPaint;
  /**
   * startPoint and currentPoint are relative to the top of the row at selectionStart and
   * selectionEnd; dispatchDraw adds that row's top.
   */
  private Point startPoint = new Point();
  private Point currentPoint = new Point();

  /**
   * Row the dragged handle sat in at the previous move; -1 until a drag starts.
   */
  private int originPosition = -1;
  /**
   * -1 when no handle is held, 0 for the start handle, 1 for the end handle.
   */
  private int dragHandle = -1;
  /**
   * Adapter positions of the rows holding the start and end handles.
   */
  private int selectionStart, selectionEnd;

  public SelectionRecyclerView( Context context ) {
    super( context );
  }

  public SelectionRecyclerView( Context context, @Nullable AttributeSet attrs ) {
    super( context, attrs );
  }

  public SelectionRecyclerView( Context context, @Nullable AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
  }

  private int edgeSlop = 0;

  /**
   * Called from run(); the sign of autoScrollDelta, set in onTouchEvent, picks up or down.
   */
  private void autoScroll() {
    this.scrollBy( 0, autoScrollDelta );
  }

  /**
   * Starts at 0 and becomes the edge slop when the view is first attached.
   */
  private int autoScrollDelta = 0;

  public Point getOffsetOfView( View subview ) {
    return CommonUtils.getRelativeOffset( this, subview );
  }

  /**设置选择的起始位置;
   * @param x
   * @param y
   */
  public void setStartPoint( float x, float y ) {
    startPoint.x = (int) x;
    startPoint.y = (int) y;
    invalidate();
  }

  /** @return 返回当前选择的范围是不是一个点 */
  public boolean isSelectionCollapsed() {
    // Compares row positions only, so a selection inside one row counts as collapsed.
    return getSelectionPositionEnd() == getSelectionPositionStart();
  }

  /** 设置选择后的终点坐标
   * @param x
   * @param y
   */
  public void setEndPoint( float x, float y ) {
    currentPoint.x = (int) x;
    currentPoint.y = (int) y;
    invalidate();
  }

  @Override protected void dispatchDraw( Canvas canvas ) {
    super.dispatchDraw( canvas );
    if( !inSelectionMode )
      return;
    // 绘制选择句柄；
    // TODO 需要将这个操作封装到{@link Adapter}中去；用以在不同布局的项目里实现拖选功能;
    int markerWidth = leftMarker.getIntrinsicWidth();
    int markerHeight = rightMarker.getIntrinsicHeight();
    final int count = getChildCount();
    for( int i = 0; i < count; i++ ) {
      View child = getChildAt( i );
      int pos = getChildAdapterPosition( child );
      int childTop = child.getTop();
      // Example: startPoint (120, 40) in a row with top 300 and a 48 px marker fills (72, 340) to
      // (120, 388), ending at the point; the end marker starts at currentPoint instead.
      if( pos == selectionStart ) {
        Bitmap bitmap = ( (BitmapDrawable) leftMarker ).getBitmap();
        leftMarkerBounds = new Rect( startPoint.x - markerWidth, startPoint.y + childTop, startPoint.x,
            startPoint.y + childTop + markerHeight );
        canvas.drawBitmap( bitmap, markerSourceRect, leftMarkerBounds, markerPaint );
      }
      if( pos == selectionEnd ) {
        Bitmap bitmap = ( (BitmapDrawable) rightMarker ).getBitmap();
        rightMarkerBounds = new Rect( currentPoint.x, currentPoint.y + childTop, currentPoint.x + markerWidth,
            currentPoint.y + childTop + markerHeight );
        canvas.drawBitmap( bitmap, markerSourceRect, rightMarkerBounds, markerPaint );
        // Children are checked in order, so the loop stops once the end row's marker is drawn.
        break;
      }
    }
  }

  /** Sets the list positions of the rows that hold the start and the end handle. */
  public void setSelectionPositions( int start, int end ) {
    selectionStart = start;
    selectionEnd = end;
  }

  /** @return 返回选择终点所在的列表项ID */
  public int getSelectionPositionEnd() {
    return selectionEnd;
  }

  /** @return 返回选择起点所在的列表项ID */
  public int getSelectionPositionStart() {
    return selectionStart;
  }

  public Point getStartPoint() {
    return startPoint;
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Loads resources once per instance, and the colour filter tints both markers with the accent
    // colour. The edge slop sets both the height of the auto-scroll band and the scroll step.
    if( leftMarker == null ) {
      leftMarker = ResourcesCompat.getDrawable( getResources(), R.drawable.ic_selection_marker_left, null );
      rightMarker = ResourcesCompat.getDrawable( getResources(), R.drawable.ic_selection_marker_right, null );
      markerPaint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
      markerPaint.setColorFilter( new PorterDuffColorFilter( ResourcesCompat.getColor( getResources(), R.color.accent_material_light, null ), PorterDuff.Mode.SRC_ATOP ) );
      Bitmap bitmap = ( (BitmapDrawable) leftMarker ).getBitmap();
      markerSourceRect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
      ViewConfiguration configuration = ViewConfiguration.get( getContext() );
      edgeSlop = configuration.getScaledEdgeSlop();
      autoScrollDelta = edgeSlop;
    }
  }

  @Override public boolean onInterceptTouchEvent( RecyclerView rv, MotionEvent e ) {
    switch( e.getAction() ) {
      case MotionEvent.ACTION_DOWN:
        try {
          int px=(int)e.getX();
          int py=(int)e.getY();
          // Before the first draw the bounds are null; the exception is caught and ignored, so
          // dragHandle keeps its previous value.
          if( leftMarkerBounds.contains( px, py ) ) {
            // START handle
            dragHandle = 0;
            originPosition = selectionStart;
          } else if( rightMarkerBounds.contains( px, py ) ) {
            // END handle
            dragHandle = 1;
            originPosition = selectionEnd;
          }else{
            dragHandle=-1;
          }
        } catch( Exception ignore ) {
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragHandle = -1;
        break;
    }
    // Returning true sends the rest of the gesture to onTouchEvent instead of to the rows.
    return dragHandle > -1;
  }

  @Override public void onRequestDisallowInterceptTouchEvent( boolean disallowIntercept ) {

  }

  @Override public void onTouchEvent( RecyclerView rv, MotionEvent e ) {
    int x = (int) e.getX();
    int y = (int) e.getY();
    switch( e.getAction() ) {
      case MotionEvent.ACTION_MOVE:
        if( dragHandle > -1 ) {
          // TODO 短时间内的滚动和截止到端点的滚动
          if( y < edgeSlop ) {
            autoScrollDelta = -edgeSlop;
            postDelayed( this, 100 );
          } else if( getHeight() - y < edgeSlop ) {
            autoScrollDelta = edgeSlop;
            postDelayed( this, 100 );
          } else {
            removeCallbacks( this );
          }
          // The probe point sits three quarters of a marker height above the finger and half a
          // marker width toward the text, so it lands on the text line above the marker. Example:
          // with a 40 px marker, a finger at (200, 500) on the start handle probes (220, 470).
          final int targetY = (int) ( y - markerSourceRect.height() * 0.75 );
          final int tx = ( ( dragHandle == 0 ) ?
              x + markerSourceRect.width() / 2 :
              x - markerSourceRect.width() / 2 );
          final View v = rv.findChildViewUnder( tx, targetY );
          if( v == null )
            break;
          final ViewHolder vh = rv.getChildViewHolder( v );
          if( vh != null ) {
            if( vh.getAdapterPosition() == NO_POSITION ) {
              //adapter not ready.
              break;
            }
            final boolean isStartHandle = dragHandle == 0;
            final int pos = vh.getAdapterPosition();
            // A handle may not move past the other handle's row; such moves are ignored.
            if( isStartHandle && pos > selectionEnd ) {
            } else if( !isStartHandle && selectionStart > pos ) {
            } else {
              // Row-relative y, matching the coordinates computeHandlePoint expects.
              final int ty = targetY - v.getTop();
              if( vh instanceof SelectionHolder ) {
                Point origin = ( (SelectionHolder) vh ).computeHandlePoint( this, dragHandle, tx, ty );
                if( origin != null ) {
                  if( isStartHandle ) {
                    setStartPoint( origin.x, origin.y );
                    selectionStart = pos;
                  } else {
                    selectionEnd = pos;
                    setEndPoint( origin.x, origin.y );
                  }
                  // 更新选择区间中间item
                  int start = Math.min( pos, originPosition );
                  int end =  Math.max( pos, originPosition );
                  for( int p = start; p <= end; ++p) {
                    if (p == pos)
                      continue;
                    SelectionHolder holder = (SelectionHolder) findViewHolderForAdapterPosition( p );
                    // Rows that are not currently bound return null and are skipped.
                    if (holder != null)
                      holder.onHandleMoved( this, dragHandle, (isStartHandle?1:-1) * (pos - originPosition) < 0);
                  }
                  originPosition = pos;
                }
              }
            }
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Releasing ends the drag and the auto-scroll loop.
        dragHandle = -1;
        removeCallbacks( this );
        break;
    }
  }

  /**
   * removeCallbacks clears every pending post, including the repeats queued by each move in the
   * edge band, so only one 100 ms loop runs.
   */
  @Override public void run() {
    autoScroll();
    removeCallbacks( this );
    postDelayed( this, 100 );
  }

  /**
   * Adding the listener is what lets this view handle touches at all; turning the mode off also
   * hides the markers on the next draw.
   */
  public void setInSelectionMode( boolean yn ) {
    inSelectionMode = yn;
    if( inSelectionMode ) {
      addOnItemTouchListener( this );
    } else {
      removeOnItemTouchListener( this );
      // A handle held in the edge band no longer gets its UP here, so its auto-scroll stops now.
      removeCallbacks( this );
    }
    invalidate();
  }

}
