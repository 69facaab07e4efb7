package com.evrarel.next.view.loadmorerecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Pull-to-refresh header row of a list. StackLayoutManager leaves it out of the card stack when it
 * is the first child. RefreshRecyclerView refreshes through its SwipeRefreshLayout and adds none.
 */
public class ArrowRefreshHeader extends LinearLayout {

    public ArrowRefreshHeader(Context context) {
        this(context, null);
    }

    public ArrowRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
