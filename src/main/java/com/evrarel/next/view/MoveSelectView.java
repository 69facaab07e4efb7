/*
 * Shows a vertical list of delay options from a string array resource. The user presses and slides
 * a finger, the row under it is highlighted, and lifting the finger reports that row's position to
 * an ItemSelectListener. onTouchEvent drives the highlight and the selection, while the adapter
 * also reports plain clicks on rows. After a lift, touchEnded stays true and later down and move
 * events are declined, so it must be cleared from outside before a new selection. A cancel clears
 * the highlights and reports -1.
 */
package com.evrarel.next.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.listener.ItemSelectListener;
import com.evrarel.next.utils.LogUtils;

public class MoveSelectView extends RecyclerView {

	/**
	 * Time of the down event; a lift counts as a selection only after a hold longer than 200 ms.
	 */
	private long pressTime;

	private ItemSelectListener itemSelectListener;

	/**
	 * Set on every lift and never cleared in this class. It is public so the owner can re-arm the
	 * view.
	 */
	public boolean touchEnded;

	private Context context;

	/**
	 * Never changed from false in this class, so a down or move after a lift returns false.
	 */
	private boolean active = false;

	public MoveSelectView(Context context) {
		this(context, null);
	}

	public MoveSelectView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MoveSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		this.setLayoutManager(new LinearLayoutManager(context));
		this.setAdapter(new DelayAdapter());
	}

	public void clearHighlight() {
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			// Opaque white is the unhighlighted color.
			this.getChildAt(i).setBackgroundColor(Color.WHITE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View view;
		int position;
		int childCount;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on a down declines the rest of that gesture.
			if (this.touchEnded)
				return (this.active);
			this.pressTime = System.currentTimeMillis();
			LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "DOWN事件....");
			break;
		case MotionEvent.ACTION_CANCEL:
			childCount = this.getChildCount();
			for (int i = 0; i < childCount; i++) {
				this.getChildAt(i).setBackgroundColor(Color.WHITE);
			}
			LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "CANCEL事件");
			if (itemSelectListener != null) {
				itemSelectListener.onItemSelected(-1);
			}
			break;
		case MotionEvent.ACTION_UP:
			childCount = this.getChildCount();
			for (int i = 0; i < childCount; i++) {
				this.getChildAt(i).setBackgroundColor(Color.WHITE);
			}
			LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "UP事件");
			this.touchEnded = true;
			// A lift within 200 ms of the down reports nothing here, though highlights are still
			// cleared. For example, a 150 ms press selects nothing.
			if (System.currentTimeMillis() - this.pressTime > 200) {
				position = getChildAdapterPosition(findChildViewUnder(event.getX(), event.getY()));
				if (itemSelectListener != null) {
					itemSelectListener.onItemSelected((position));
				}

			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.touchEnded)
				return (this.active);
			view = findChildViewUnder(event.getX(), event.getY());
			position = getChildAdapterPosition(view);
			LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "MOVE事件....");
			childCount = this.getChildCount();
			for (int i = 0; i < childCount; i++) {
				// The adapter position is compared with the child index i. On a match, the view
				// under the finger gets the highlight colour; every other child is set back to
				// white.
				if (position == i) {
					view.setBackgroundColor(Color.parseColor("#2BA6F2"));
				} else {
					this.getChildAt(i).setBackgroundColor(Color.WHITE);
				}
			}
			break;
		}
		// Every action that reaches here returns true, so the list keeps receiving the rest of the
		// gesture.
		return true;

	}

	public void setItemSelectListener(ItemSelectListener itemSelectListener) {
		this.itemSelectListener = itemSelectListener;
	}

	/**
	 * Each bound row stores its position as a tag, which onClick reads back to report the
	 * selection.
	 */
	class DelayAdapter extends RecyclerView.Adapter<ViewHolder> implements OnClickListener {
		private String[] delayTimes;

		private DelayAdapter() {
			delayTimes = getContext().getResources().getStringArray(R.array.delay_times);
		}

		@Override
		public int getItemCount() {
			// Guards against a null array by giving zero rows.
			return null == delayTimes ? 0 : delayTimes.length;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
			itemViewHolder.label.setText(delayTimes[position]);
			itemViewHolder.itemView.setOnClickListener(this);
			itemViewHolder.itemView.setTag(position);
		}

		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			if (itemSelectListener != null) {
				itemSelectListener.onItemSelected(position);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflates with the outer view's context, without attaching to the parent, as
			// RecyclerView requires.
			View view = LayoutInflater.from(context).inflate(R.layout.item_move, parent, false);
			return new ItemViewHolder(view);
		}
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {
		private final TextView label;

		public ItemViewHolder(View itemView) {
			super(itemView);
			label = itemView.findViewById(R.id.item_move_tv);
		}
	}
}
