/*
 * Lays out adapter items as a pile of cards drawn over one another in a single rectangle, rather
 * than as a scrolling list. Each layout pass scraps the attached views and computes the visible
 * window of positions. It then attaches those cards back to front, so the front card is added last
 * and drawn on top. The cards right behind the front get a smaller scale, and the second card is
 * also pushed down. scrollToPosition moves the front of the pile and, through requestLayout,
 * starts a fresh layout pass that reapplies those transforms.
 */
package com.evrarel.next.view.stacklist;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.evrarel.next.utils.ScreenUtils;

public class HeapStackLayoutManager extends RecyclerView.LayoutManager
{

    private Context     context;
    private float       scaleStep   = 0.1f;
    private SparseArray<Float>  scaleCache  = new SparseArray();
    private SparseIntArray  offsetCache  = new SparseIntArray();
    private int         lastPosition;
    private int         visibleCount;
    private boolean     needsReset = true;
    /**
     * Adapter position of the front card. It defaults to 1, so position 0 stays out of the pile
     * unless another start is given.
     */
    private int         startPosition   = 1;
    private SparseArray<View>   viewCache   = new SparseArray();
    private SparseArray<Rect>   rectCache   = new SparseArray();
    /**
     * The one rectangle every laid-out card is placed in, at (0,0) with the measured size of the
     * first card that is not the last item. It is set only while null, so later size changes do
     * not move it.
     */
    private Rect                stackRect;

    public HeapStackLayoutManager(Context context, int visibleCount)
    {
        this(context, visibleCount, 1);
    }

    public HeapStackLayoutManager(Context context, int visibleCount, int startPosition)
    {
        this.context = context;
        this.visibleCount = visibleCount;
        // Passing NO_POSITION keeps the default start of 1.
        if(startPosition != RecyclerView.NO_POSITION)
        {
            this.startPosition = startPosition;
        }
    }

    private void fillStack(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // The window is clipped to the last adapter item. For example, with 3 items, start 1 and
        // visibleCount 3, 3 < 4 gives lastPosition 2; with 10 items it would be 3.
        if(getItemCount() < startPosition + visibleCount)
        {
            this.lastPosition = getItemCount() - 1;
        }
        else
        {
            this.lastPosition = (startPosition + visibleCount - 1);
        }

        // Walks from the back card to the front so that later-added views sit above earlier ones.
        for (int i = this.lastPosition; i >= this.startPosition; i--)
        {
            View view   = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width   = getDecoratedMeasuredWidth(view);
            int height  = getDecoratedMeasuredHeight(view);
            // Measuring here is what lets stackRect take its size before layoutCards needs it.
            if ((this.stackRect == null) && (i != getItemCount() - 1)){
                this.stackRect  = new Rect();
                this.stackRect.set(0, 0, width, height);
            }
        }

        layoutCards(recycler, state);
    }

    private void layoutCards(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        int emptyStackFront = this.startPosition;
        // Every child is recycled, including the views fillStack just attached, so each card below
        // is fetched again from the recycler.
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            removeAndRecycleViewAt(i, recycler);
        }

        for (int i = this.lastPosition; i >= this.startPosition; i--)
        {
            if (i >= emptyStackFront)
            {
                View v = recycler.getViewForPosition(i);
                measureChildWithMargins(v, 0, 0);
                addView(v);
                int width   = getDecoratedMeasuredWidth(v);
                int height  = getDecoratedMeasuredHeight(v);
                float scale = 0.0f;
                int offset  = 0;
                // Front card: full size, no shift. Second: 90% scale and 24 dp down. Third: 80%
                // scale. Any deeper card keeps scale 0, but it is never positioned.
                if (i == this.startPosition)
                {
                    scale   = 1f;
                    offset  = 0;
                }
                else if (i == this.startPosition + 1)
                {
                    offset  = ScreenUtils.dpToPx(24.0f);
                    scale   = 1f - scaleStep;
                }
                else if (i == this.startPosition + 2)
                {
                    scale   = 1f - scaleStep * 2;
                    offset  = 0;
                }

                // Cards past the third and the last adapter item are attached but get no layout
                // bounds.
                if ((i <= this.startPosition + 2) && (i != getItemCount() - 1))
                {
                    // needsReset is set at first and by scrollToPosition, and cleared once all
                    // cards are placed.
                    if (this.needsReset)
                    {
                        v.setScaleX(scale);
                        v.setScaleY(scale);
                        v.setTranslationY(offset);
                        v.setTranslationX(0);
                    }
                    layoutDecorated(v, this.stackRect.left, this.stackRect.top, this.stackRect.right, this.stackRect.bottom);
                }

            }
        }
        // Later passes keep whatever transforms the views already carry until scrollToPosition
        // asks for a reset.
        this.needsReset = false;
    }

    //实现此方法可以让RecyclerView纵向滚动
    @Override
    public boolean canScrollVertically()
    {
        return true;
    }

    //非常重要，起到初始化item LayoutParams的作用
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams()
    {
        return new RecyclerView.LayoutParams
                (RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    //当调用adapter的notify方法刷新数据时，将调用此方法重新进行childView的布局动作
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        super.onLayoutChildren(recycler, state);
        // With one item or no start position, the current children are left as they are.
        if ((getItemCount() > 1) && (this.startPosition != RecyclerView.NO_POSITION))
        {
            detachAndScrapAttachedViews(recycler);//将当前已经布局的视图放入废弃缓存器中，将要重新创建
            fillStack(recycler, state);
        }
    }

    @Override
    public void scrollToPosition(int position)
    {
        super.scrollToPosition(position);
        // The new front also becomes the start of every following pass, not only the next one.
        this.startPosition = position;
        this.needsReset = true;
        requestLayout();
    }

}
