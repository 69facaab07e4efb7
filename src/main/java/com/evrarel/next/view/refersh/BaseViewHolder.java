/*
 * Wraps an item view for RecyclerView adapters, passing it straight to the base view holder.
 */
package com.evrarel.next.view.refersh;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder{

    private final String tag = "RecyclerView_BaseViewHolder";

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
