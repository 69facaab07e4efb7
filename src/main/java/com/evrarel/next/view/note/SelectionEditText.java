/*
 * EditText that shows a selection as a background-colour span instead of the platform selection,
 * and maps handle drags from a SelectionRecyclerView into text offsets. applySelectionSpan checks
 * and clamps the range, rebuilds the text with one highlight span, and swaps it in while the
 * registered TextWatchers are detached. The add and remove listener overrides keep the watcher
 * list in step for that swap.
 */
package com.evrarel.next.view.note;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

/** 这个类具有支持文本选择的特性，方便在界面上创建自定义的EditText的时候可以方便实现文本选择 */
public class SelectionEditText extends EditText {

  /**
   * Copy of the TextWatchers registered through this view, kept so applySelectionSpan can detach
   * and reattach them.
   */
  private ArrayList< TextWatcher > watchers;
  /**
   * Highlighted range in character offsets, stored after clamping; computeHandlePosition reads
   * them to keep the other end fixed.
   */
  private int selectionStart;
  private int selectionEnd;
  private Point offsetPoint = new Point();
  /**
   * Last value given to setEnabled; false until setEnabled(true) is called.
   */
  private boolean enabledFlag;

  public SelectionEditText( Context context ) {
    super( context );
  }

  public SelectionEditText( Context context, AttributeSet attrs ) {
    super( context, attrs );
  }

  public SelectionEditText( Context context, AttributeSet attrs, int defStyleAttr ) {
    super( context, attrs, defStyleAttr );
  }

  private void detachWatchers() {
    if( watchers != null ) {
      for( TextWatcher watcher : watchers ) {
        super.removeTextChangedListener( watcher );
      }
    }
  }

  private void attachWatchers() {
    if( watchers != null ) {
      for( TextWatcher watcher : watchers ) {
        super.addTextChangedListener( watcher );
      }
    }
  }

  /**计算选区域句柄的位置;
   * 该方法是为了让SelectionEditText拥有在同一个父view下部分拖选的效果;
   * 有些是如果使用父布局控件进行拖选,
   * 就需要对父布局控件和这子控件内的象素区间进行对应;
   * 该方法内自动处理了将这种对应关系;
   * @param parent 拖选功能的父布局控件;
   * @param type 要移动的拖选句柄的类型，目前只有START(0), END(1)两种可选值
   * @param x 原始坐标系下的X值;
   * @param y 原始坐标系下的Y值;
   * @return 返回计算好的句柄的原点坐标，以父view为坐标系;
   * */
  public Point computeHandlePosition(SelectionRecyclerView parent, int type,
      int x, int y) {
    // Only the horizontal offset is removed; y is expected to be relative to this view already.
    Point offset = parent.getOffsetOfView(this );
    int textOffset = this.getOffsetForPosition(x - offset.x, y);
    // getOffsetForPosition can return -1, for example before layout; that becomes offset 0.
    if (textOffset < 0) {
      textOffset = 0;
    }
    if( type == 0) {
      //START Handle
      // 如果end没选中，开始拖动的时候自动生成end;
      int end = this.getSelectionTextEnd();
      if (end == 0) {
        end = getText().length();
      }
      //更新start
      if (!selectRange(textOffset, end))
        return null;
    } else {
      //END handle;
      if (!selectRange(getSelectionTextStart(), textOffset))
        return null;

    }
    Layout layout = getLayout();
    int line = layout.getLineForOffset(textOffset);
    int handleX = (int) layout.getPrimaryHorizontal(textOffset);
    // Returns the shared offsetPoint instance, which the next call overwrites. Its x is in parent
    // coordinates, and its y is the bottom of the text line in this view's coordinates.
    offsetPoint.set(handleX + offset.x, layout.getLineBottom(line));
    return offsetPoint;
  }

  /**
   * 指定一个选择区域;
   * 这个方法只是利用span做字句高亮;
   * 在实际的拖选场景里能使用此方法的前提是用户自己需要维护start-end这个区间;
   * @param start 区域开始(inclusive);start <= end;
   * @param end 区域结束
   * @return 当执行了更新操作的时候返回true;否则不做任何操作并返回false;
   */
  public boolean selectRange(int start, int end) {
    return applySelectionSpan(start, end, false);
  }

  /**设定一个选择区域;
   * @param start 区域开始(inclusive)
   * @param end  区域结束(exclusive)
   * @param force 若为true，则即使区域与当前选择区域相同也重新设置高亮;
   * @return 如果执行了更新操作会返回true;否则会返回false;
   */
  public boolean applySelectionSpan(int start, int end, boolean force) {
    // A start after the end is rejected. An empty range is rejected unless it is (0, 0), which
    // rebuilds the text with a zero-width span and so shows no highlight. An unchanged range is
    // skipped unless force is true.
    if (!( start <= end )) {
      return false;
    }
    if (start == end && start != 0) {
      return false;
    }
    if (!force
        && (start == selectionStart && end == selectionEnd)) {
      return false;
    }

    // toString drops any existing spans, so after this call the highlight is the only span.
    SpannableString text = new SpannableString(getText().toString());
    final int len = text.length();
    // Clamp example: on 10 characters, (-3, 15) becomes (0, 10). The fields are assigned before
    // the next check, so a rejected call such as (12, 15) still leaves them at 12 and 10.
    selectionStart = start < 0 ? 0 : start;
    selectionEnd = end >= len ? len : end;
    if (selectionStart > selectionEnd) {
      return false;
    }
    text.setSpan(new BackgroundColorSpan(ResourcesCompat.getColor(getResources(), android.R.color.darker_gray, null)), selectionStart, selectionEnd,
        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    // Detaching around setText keeps the span rewrite from reaching the text watchers.
    detachWatchers();
    setText(text);
    attachWatchers();
    return true;
  }

  /**
   * Records the watcher after registering it so detachWatchers can find it; a watcher added twice
   * is listed twice.
   */
  @Override public void addTextChangedListener( TextWatcher watcher ) {
    super.addTextChangedListener( watcher );
    if( watchers == null ) {
      watchers = new ArrayList<>();
    }
    watchers.add( watcher );
  }

  /** @return 返回高亮选择的结束位置 */
  public int getSelectionTextEnd() {
    return selectionEnd;
  }

  /** @return 返回高亮选择的起始位置 */
  public int getSelectionTextStart() {
    return selectionStart;
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // 这里需要重新设置一下enabled状态
    try {
      // Toggling off and back on re-applies the enabled state on attach; this runs only if the
      // last setEnabled call passed true.
      if( enabledFlag ) {
        super.setEnabled( false );
        super.setEnabled( enabledFlag );
      }
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  @Override public void removeTextChangedListener( TextWatcher watcher ) {
    super.removeTextChangedListener( watcher );
    if( watchers != null ) {
      watchers.remove( watcher );
    }
  }

  @Override public void setEnabled( boolean enabled ) {
    enabledFlag = enabled;
    super.setEnabled( enabled );
  }
}
