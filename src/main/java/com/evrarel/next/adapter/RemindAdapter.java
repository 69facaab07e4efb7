/*
 * Shows NoteItem rows as text, image or voice views chosen by each item's type. Voice rows report
 * playback to this adapter through OnPlayListener. The adapter tracks the one row showing player
 * state in currentHolder and the row that last started in playingPosition, so a new start resets
 * the previous row. Rebinding a holder moves currentHolder with the playing row or drops it. Text
 * rows take their size from a stored level that setTextSizeLevel maps to integer resources.
 */
package com.evrarel.next.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrarel.frame.utils.BitmapUtils;
import com.evrarel.next.R;
import com.evrarel.next.bean.NoteItem;
import com.evrarel.next.utils.CommonUtils;
import com.evrarel.next.view.RecordPlayView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RecordPlayView.OnPlayListener {
    private List<NoteItem> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private float textSize;

    private RecyclerView recyclerView;

    /**
     * The voice row whose view currently shows player state; null when none does.
     */
    private VoiceViewHolder currentHolder;
    /**
     * Adapter position of the row that last started playing, -1 before any start; onPlayStop
     * clears currentHolder but leaves this value.
     */
    private int playingPosition = -1;

    public RemindAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        inflater = LayoutInflater.from(context);
        // Stored level under "text_size", default 1, which maps to the middle size.
        setTextSizeLevel(BitmapUtils.getInt(context, "text_size", 1));
    }

    /**
     * findViewHolderForAdapterPosition returns only a holder currently laid out, so this expects
     * the started row to be on screen.
     */
    private void showPlayer(int position){
        currentHolder = (VoiceViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        currentHolder.playView.setPlayorStopIcon();
        currentHolder.playView.onPlayReady();
    }

    @Override
    public void onPlayStart(int position) {

        // A start on a different row first resets the previous row's view, so at most one row
        // shows playing; a repeat start on the same row just redraws it.
        if (playingPosition != position) {
            //如果不是一个Item
            if (currentHolder != null) {
                //恢复原位来Item
                currentHolder.playView.resetPlayer();
            }
            //显示自己
            showPlayer(position);

            //记录当前播放Item的位置
            playingPosition = position;
        }else{
            //直接显示
            showPlayer(position);
        }
    }

    @Override
    public void onPlayPause() {
        // With no current row, a pause changes nothing.
        if (currentHolder != null) {//切换为暂停图标并停止声浪
            currentHolder.playView.setPlayPauseIcon();
            currentHolder.playView.stopWave();
        }
    }

    @Override
    public void onPlayProgress(int progress) {

        // Progress is drawn only while the current holder still sits at the playing position, so a
        // holder recycled onto another row is left alone.
        if (currentHolder != null && currentHolder.getAdapterPosition() == playingPosition) {
            currentHolder.playView.setPlayText(progress);
            currentHolder.playView.setPlayorStopIcon();
            currentHolder.playView.onPlayReady();
        }
    }

    @Override
    public void onPlayStop() {
        // Because playingPosition is kept, a later start on the same row takes the same-row branch
        // and resets no other holder.
        if (currentHolder != null) {
            currentHolder.playView.resetPlayer();
            currentHolder = null;
        }

    }

    /**
     * Levels 0, 1 and 2 map to the min, mid and max integer resources; any other level keeps the
     * current size. Going from level 1 to 2 changes the size and rebinds every row, while setting
     * 1 again does nothing.
     */
    public void setTextSizeLevel(int level) {
        float oldSize = this.textSize;
        if (level == 0) {
            this.textSize = context.getResources().getInteger(R.integer.text_size_min);
        } else if (level == 1) {
            this.textSize = context.getResources().getInteger(R.integer.text_size_mid);
        } else if (level == 2) {
            this.textSize = context.getResources().getInteger(R.integer.text_size_max);
        }
        if (oldSize != this.textSize) {
            // Rebinding runs applyTextSize on every text row.
            notifyItemRangeChanged(0, items.size());
        }
    }

    public void setItems(List<NoteItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Item type 0 gives view type 1 (text), 1 gives 3 (image), and any other value gives 2
     * (voice); onCreateViewHolder uses the same numbers.
     */
    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).type;
        if (type == 0) {//text
            return 1;
        }
        if (1 == type) {//image
            return 3;
        }
        return 2;//voice
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) return;
        if (position > items.size()) return;
        NoteItem item = items.get(position);
        if (holder instanceof TextViewHolder) {
            ((TextViewHolder) holder).textView.setText(item.content);
            ((TextViewHolder) holder).applyTextSize();
        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bindImage(item);
        } else if (holder instanceof VoiceViewHolder) {
            ((VoiceViewHolder) holder).bindVoice(item);
            ((VoiceViewHolder) holder).playView.setOnPlayListener(this);
            // After scrolling, the playing row may be bound into a different holder, so that
            // holder becomes current and later callbacks reach the view on screen.
            if (playingPosition == position) {
                currentHolder = (VoiceViewHolder)holder;
            } else if (currentHolder == holder) {
                // The current holder bound to another row stops playing and is dropped.
                currentHolder = null;
                ((VoiceViewHolder) holder).playView.resetPlayer();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type outside 1, 2 and 3, which getItemViewType never returns.
        RecyclerView.ViewHolder vh = null;
        if (viewType == 1) {
            vh = new TextViewHolder(inflater.inflate(R.layout.item_remind_text, parent, false));
        } else if (viewType == 3) {
            vh = new ImageViewHolder(inflater.inflate(R.layout.item_remind_image, parent, false));
        } else if (viewType == 2) {
            vh = new VoiceViewHolder(inflater.inflate(R.layout.item_remind_voice, parent, false));
        }
        return vh;
    }

    private class TextViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.item_remind_tv_text);
        }

        public void applyTextSize() {
            textView.setTextSize(textSize);
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_remind_iv_image);
        }

        public void bindImage(NoteItem item) {
            // The map must hold "_width" and "_height", or unboxing them fails; they size the view
            // before loading starts.
            Map<String, Integer> sizeMap = CommonUtils.getImageSize(context, item.content);
            int width = sizeMap.get("_width");
            int height = sizeMap.get("_height");
            // The cast needs the image view's parent in the layout to be a RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            imageView.setLayoutParams(lp);
            Glide.with(context)
                    .load(item.content)
                    .error(R.drawable.img_null)
                    .error(R.drawable.img_null)
                    .into(imageView);
        }
    }

    private class VoiceViewHolder extends RecyclerView.ViewHolder {

        private final RecordPlayView playView;

        public VoiceViewHolder(View itemView) {
            super(itemView);
            playView = itemView.findViewById(R.id.item_remind_paly_view);

        }

        public void bindVoice(NoteItem item) {
            // Hands the play view the file path and the holder's adapter position as it stands at
            // bind time.
            playView.setPalyPath(item.content, getAdapterPosition());
        }
    }
}
