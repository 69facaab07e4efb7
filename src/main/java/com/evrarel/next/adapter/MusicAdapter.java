/*
 * Lists MusicBean titles with a checkbox per row. Tapping a row plays its uri through
 * RingtonePlayer, and only when playback reports a start is the item added to selectedList, the
 * rows refreshed and the listener told. onBindViewHolder draws each checkbox from selectedList, so
 * every selection change goes through that list and a notify call. selectItem and clearSelection
 * let outside code set or empty the selection without playing anything.
 */
package com.evrarel.next.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.bean.MusicBean;
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.RingtonePlayer;
import com.evrarel.next.view.SmoothCheckBox;

import java.util.ArrayList;

public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, SmoothCheckBox.OnCheckedChangeListener {

    /**
     * Optional; the playback callback checks it for null before use.
     */
    private OnSelectListener listener;
    public interface OnSelectListener {
        void onItemSelected(MusicBean music);
        void onSelectionCleared();
    }

    private ArrayList<MusicBean> musicList = new ArrayList<>();
    /**
     * Rows drawn as checked; matched with contains, so MusicBean equality decides which rows count
     * as selected.
     */
    private ArrayList<MusicBean> selectedList = new ArrayList<>();

    private Context context;

    public MusicAdapter(Context context) {
        this.context = context;
    }

    public void clearSelection() {
        selectedList.clear();
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any selection with this item and rebinds all rows; no sound plays and the listener
     * is not called.
     */
    public void selectItem(MusicBean music) {
        selectedList.clear();
        selectedList.add(music);
        notifyDataSetChanged();
    }
    @Override
    public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
        // Clears the selection without a refresh and writes the state into the bean held in the
        // checkbox's tag, which must be a MusicBean or the cast fails.
        selectedList.clear();
        MusicBean music = (MusicBean) checkBox.getTag();
        music.checked = isChecked;
    }

    public void setMusicList(ArrayList<MusicBean> musics) {
        // Copies the items into the adapter's own list, so later changes to the caller's list show
        // only after another call.
        musicList.clear();
        musicList.addAll(musics);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MusicViewHolder vh = ((MusicViewHolder) holder);
        final MusicBean music = musicList.get(position);
        vh.nameView.setText(music.title);

        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!", "音乐路径 = " + music.uri);

        // Taps are taken by the whole row, whose tag carries its holder so onClick can find the
        // current position.
        vh.checkBox.setClickable(false);
        vh.itemView.setTag(vh);
        vh.itemView.setOnClickListener(this);

        // Both states are set because holders are reused and may still show a previous row's
        // check.
        if (selectedList.contains(music)) {
            vh.checkBox.setChecked(true);
        } else {
            vh.checkBox.setChecked(false);
        }

    }

    @Override
    public void onClick(View view) {
        MusicViewHolder vh = (MusicViewHolder) view.getTag();
        if (vh == null) return;
        // The old selection is dropped before playback starts; if playback then fails, onFailed
        // rebinds and no row remains checked.
        selectedList.clear();
        // The live position is read at tap time; NO_POSITION means the row is not currently bound,
        // so the tap is ignored.
        final int position = vh.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        final MusicBean music = musicList.get(position);
        RingtonePlayer.play(context, music.uri, new RingtonePlayer.PlayerCallback() {
            @Override
            public void onStarted() {
                // The row becomes checked only after the player reports that the sound started.
                selectedList.add(music);
                notifyItemChanged(position);
                //100毫秒后刷新整个列表
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                }, 100);
                if (listener != null) {
                    // On every successful start both callbacks fire, onItemSelected first and then
                    // onSelectionCleared.
                    listener.onItemSelected(music);
                    listener.onSelectionCleared();
                }
            }
            @Override
            public void onFailed() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MusicViewHolder(LayoutInflater.from(context).inflate(R.layout.item_music, parent, false));
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final CheckBox checkBox;

        public MusicViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_music_tv_name);
            checkBox = itemView.findViewById(R.id.item_music_cb_check);
            // Gives each row a ripple background in place of its own.
            LollipopDrawablesCompat.setBackground(itemView, R.drawable.ripple_background_white, null);
        }
    }
}
