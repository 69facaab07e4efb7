/*
 * Builds the sound list in a fixed order: the silent entry, the default alarm entry, then every
 * alarm and ringtone sound from RingtoneManager. It marks the entry matching the previously chosen
 * Uri and forwards taps to the callback. The starting Uri comes from the "old_uri" argument and
 * falls back to the default alarm Uri. The fragment must be hosted by MusicSelectActivity, because
 * clearing the selection reaches the local tab through that activity.
 */
package com.evrarel.next.alarmlist;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.next.R;
import com.evrarel.next.activity.MusicSelectActivity;
import com.evrarel.next.adapter.MusicAdapter;
import com.evrarel.next.base.BaseFragment;
import com.evrarel.next.bean.MusicBean;
import com.evrarel.next.data.Defaults;

import java.util.ArrayList;

/**
 * Lists the silent entry, the default alarm sound and the system alarm and ringtone sounds, and
 * reports the chosen Uri through SystemMusicListener.
 */
public class SystemMusicFragment extends BaseFragment implements MusicAdapter.OnSelectListener {

    private MusicAdapter musicAdapter;
    private RecyclerView recyclerView;
    private Uri selectedUri;
    private SystemMusicListener callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing bundle leaves selectedUri null, which the next step replaces.
            selectedUri = bundle.getParcelable("old_uri");
        }
        // Nothing saved yet: the alarm rings with the system default sound.
        if (selectedUri == null) {
            selectedUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_system_music, container, false);
        recyclerView = view.findViewById(R.id.rv_system_music_list);
        musicAdapter = new MusicAdapter(getActivity());
        musicAdapter.setOnSelectListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(musicAdapter);

        ArrayList<MusicBean> musicList = querySystemMusic();
        musicAdapter.setMusicList(musicList);
        // Only the first entry whose Uri equals selectedUri is marked. Silent and default come
        // first, so they win over a system row with the same Uri, and when nothing matches no
        // entry is marked.
        for (MusicBean musicBean : musicList) {
            if (musicBean.uri.equals(selectedUri)) {
                musicAdapter.selectItem(musicBean);
                break;
            }
        }
        return view;
    }

    private ArrayList<MusicBean> querySystemMusic() {
        ArrayList<MusicBean> musicArrayList = new ArrayList<>();
        MusicBean silent = new MusicBean();
        silent.title = getString(R.string.music_silent);
        // The silent entry takes its Uri from Defaults.alarmUri, so a saved silent choice must
        // equal that value to be marked again.
        silent.uri = Defaults.alarmUri;
        musicArrayList.add(silent);
        MusicBean defaultMusic = new MusicBean();
        defaultMusic.title = getString(R.string.music_default);
        defaultMusic.uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        musicArrayList.add(defaultMusic);

        RingtoneManager ringtoneManager = new RingtoneManager(getContext());
        // The flags are ORed so that one cursor returns both alarm and ringtone sounds.
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = ringtoneManager.getCursor();
        while (cursor.moveToNext()) {
            MusicBean musicBean = new MusicBean();
            musicBean.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // getRingtoneUri takes the row's position, so it is called while the cursor is still
            // on that row.
            musicBean.uri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            musicArrayList.add(musicBean);
        }
        // The cursor is closed once every row has been copied into a MusicBean.
        cursor.close();
        return musicArrayList;
    }

    @Override
    public void onItemSelected(MusicBean musicBean) {
        // Without a callback from setCallback, a tap is not reported.
        if (callback != null) {
            callback.onSystemMusicSelected(musicBean.uri);
        }
    }

    @Override
    public void onSelectionCleared() {
        // The local tab gives up its selection once a system sound plays.
        LocalMusicFragment fragment = ((MusicSelectActivity) getActivity()).getLocalFragment();
        // The cast requires the host to be MusicSelectActivity; a null local fragment is skipped.
        if (fragment != null) {
            fragment.clearSelection();
        }
    }

    public void setCallback(SystemMusicListener callback) {
        this.callback = callback;
    }

    /**
     * Clears the selection only; the preview that just started on the other tab keeps playing.
     */
    public void clearSelection() {
        musicAdapter.clearSelection();
    }

    public interface SystemMusicListener {
        void onSystemMusicSelected(Uri uri);
    }
}
