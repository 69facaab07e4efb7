/*
 * Callback pair for a pull-down refresh and for loading more items.
 */
package com.evrarel.next.view.refersh;

public interface RefreshListener {

    void onPullRefresh();

    void onLoadMore();
}
