/*
 * Inflates a row layout against its parent without attaching it, since RecyclerView attaches item
 * views itself, and gives subclasses access to the item view's context.
 */
package com.evrarel.next.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(Context context, ViewGroup viewGroup, int layoutResId) {
        super(LayoutInflater.from(context).inflate(layoutResId, viewGroup, false));
    }
    public Context getContext() {
        return itemView.getContext();
    }
}
