/*
 * Wraps a RecyclerView in a SwipeRefreshLayout inside a FrameLayout, passes list setup calls
 * straight to the inner RecyclerView, and turns two gestures into RefreshListener calls. A
 * pull-down goes to the refresh action, which must later call finishRefresh to hide the spinner;
 * with no refresh action set, the spinner is hidden at once. A downward scroll that brings the
 * last adapter position into view calls the load-more action and raises a flag. That flag blocks
 * further calls until finishLoadMore clears it. Load-more detection runs only when the layout
 * manager is a LinearLayoutManager or a subclass of it.
 */
package com.evrarel.next.view.refersh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evrarel.next.animation.ItemAnimatorFactory;

/**
 * A SwipeRefreshLayout holding a RecyclerView (MonthViewScrollingBehavior looks them up as child 0
 * and its RecyclerView). Pulling down calls RefreshListener.onPullRefresh, reaching the last item
 * calls onLoadMore once until finishLoadMore.
 */
public class RefreshRecyclerView extends FrameLayout {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RefreshListener refreshAction;
    private RefreshListener loadMoreAction;
    /**
     * True from an onLoadMore call until finishLoadMore; while it is set, scrolling never calls
     * onLoadMore again.
     */
    private boolean loadingMore;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        refreshLayout.addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(refreshLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshAction != null) {
                    refreshAction.onPullRefresh();
                } else {
                    // Without this the spinner would keep turning, since nothing else would call
                    // finishRefresh.
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only scrolls toward the end of the list (dy > 0) can trigger a load; other
                // layout managers skip detection entirely.
                if (dy <= 0 || loadingMore || loadMoreAction == null
                        || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                    return;
                }
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Example: with 20 items the threshold is position 19, so the load starts once
                // item 19 is at least partly visible.
                if (manager.findLastVisibleItemPosition() >= manager.getItemCount() - 1) {
                    loadingMore = true;
                    loadMoreAction.onLoadMore();
                }
            }
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Animates added and removed items (ItemAnimatorFactory).
     */
    public void setItemAnimator() {
        recyclerView.setItemAnimator(ItemAnimatorFactory.create());
    }

    /**
     * Draws the children last to first, so the first card of a stack lies on top.
     */
    public void setChildDrawingOrder() {
        recyclerView.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
            @Override
            public int onGetChildDrawingOrder(int childCount, int i) {
                // The callback is asked which child to draw at step i; returning childCount - 1 -
                // i gives, with 3 children, the order 2, 1, 0, so child 0 is drawn last.
                return childCount - 1 - i;
            }
        });
    }

    public void setSwipeRefreshColors(int... colors) {
        refreshLayout.setColorSchemeColors(colors);
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    public int getScrollState() {
        return recyclerView.getScrollState();
    }

    /**
     * Scrolls the list by dy pixels.
     */
    public void scrollByOffset(int dy) {
        // The scroll is animated; a positive dy moves the content up and shows later items.
        recyclerView.smoothScrollBy(0, dy);
    }

    /**
     * Scrolls smoothly until the item is in view, so a scroll listener sees the list go idle.
     */
    public void jumpToPosition(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    public void setRefreshAction(RefreshListener listener) {
        refreshAction = listener;
    }

    public void setLoadMoreAction(RefreshListener listener) {
        loadMoreAction = listener;
    }

    public void finishRefresh() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Call this after every load-more, whether it succeeded or failed, or the list never asks for
     * more again.
     */
    public void finishLoadMore() {
        loadingMore = false;
    }
}
