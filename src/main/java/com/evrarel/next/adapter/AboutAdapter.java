/*
 * Shows a list of strings as tappable rows in a RecyclerView and reports the tapped row's position
 * to an optional listener. Each row view carries its bound position as a tag. The adapter itself
 * is the one click handler for all rows: it reads that tag back and forwards it. A click does
 * nothing until setListener has given it a listener.
 */
package com.evrarel.next.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;

import java.util.List;

public class AboutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<String> items;
    private Context context;
    public OnItemClickListener listener;

    public AboutAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AboutViewHolder viewHolder = (AboutViewHolder) holder;
        viewHolder.text.setText(items.get(position));
        // The tag is the only link from a clicked view back to its row; onClick casts it back to
        // int, so it must be set on every bind.
        viewHolder.itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemSelected((int) v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = new AboutViewHolder(LayoutInflater.from(context).inflate(R.layout.item_about, parent, false));
        // Each new row gets the ripple background once, at creation, rather than on every bind.
        LollipopDrawablesCompat.setBackground(holder.itemView, R.drawable.ripple_background_demo, null, true);
        return holder;
    }

    class AboutViewHolder extends RecyclerView.ViewHolder {

        public TextView text;

        public AboutViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.about_item_text);
            // Every holder registers the same adapter instance as its click listener instead of
            // creating one listener per row.
            itemView.setOnClickListener(AboutAdapter.this);
        }
    }

    public interface OnItemClickListener {
        void onItemSelected(int position);
    }
}
