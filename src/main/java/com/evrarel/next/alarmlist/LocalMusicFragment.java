/*
 * Lists the device's MP3 and WMA tracks that MediaStore flags as music, marks the track whose Uri
 * came in as "old_uri", and passes taps on to a MusicCallback. Each onStart runs setupList, which
 * rebuilds the adapter and either asks for the read permission or loads the list on a new thread.
 * That thread posts messages 3 and 4 to the handler, which shows and hides the loading view and
 * then fills the list and applies the saved selection. Clearing the selection here also clears the
 * selection in the SystemMusicFragment held by MusicSelectActivity.
 */
package com.evrarel.next.alarmlist;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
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
import com.evrarel.next.utils.LogUtils;
import com.evrarel.next.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;

public class LocalMusicFragment extends BaseFragment implements MusicAdapter.OnSelectListener {

    private MusicAdapter musicAdapter;
    private RecyclerView recyclerView;
    private View loadingView;
    private View emptyView;
    private PreferenceHelper preferences;

    /**
     * The query covers external audio only, keeping rows whose MIME type is audio/mpeg or
     * audio/x-ms-wma and whose IS_MUSIC value is above zero.
     */
    private Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private ArrayList<MusicBean> musicList = new ArrayList<>();
    private Uri selectedUri;
    private String[] projection = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA };
    private String selection = MediaStore.Audio.Media.MIME_TYPE + " in ('audio/mpeg','audio/x-ms-wma') and " + MediaStore.Audio.Media.IS_MUSIC + " > 0 ";
    /**
     * Set by setCallback; while it is null, taps are not reported.
     */
    private MusicCallback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new PreferenceHelper(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedUri = bundle.getParcelable("old_uri");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ringtone_music, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Runs the query on the calling thread, on the loader thread from loadRunnable and on the main
     * thread after a permission grant. Each row becomes a MusicBean of type 1 with a file Uri; a
     * null or empty cursor gives an empty list, and the cursor is closed in both cases.
     */
    private ArrayList<MusicBean> queryMusic(ContentResolver contentResolver) {
        ArrayList<MusicBean> musicArrayList = new ArrayList<>();
        Cursor cursor = contentResolver.query(audioUri, projection, selection,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            do {
                String title = cursor.getString(titleIndex);
                String path = cursor.getString(pathIndex);
                MusicBean musicBean = new MusicBean();
                musicBean.title = title;
                musicBean.type = 1;
                try {
                    musicBean.uri = Uri.fromFile(new File(path));
                } catch (Exception e) {
                    // an unusable path leaves the uri unset
                }
                musicArrayList.add(musicBean);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return musicArrayList;
    }


    private void bindViews(View v) {
        recyclerView = v.findViewById(R.id.rv_local_music_list);
        loadingView = v.findViewById(R.id.pb_loading_progress);
        emptyView = v.findViewById(R.id.tv_empty_music);
    }

    private void showSettingsDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setTitle(getString(R.string.help))
                .setPositiveButton(getString(R.string.setting), onClickListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * Runs on every onStart, so each start makes a new adapter and loads the list again.
     */
    private void setupList() {
        // 初始化数据
        musicAdapter = new MusicAdapter(getActivity());
        musicAdapter.setOnSelectListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(musicAdapter);

        // From Android 6.0, if the read permission is missing: when no rationale would be shown
        // and "is_first_read_local" is already false, the user is sent to the settings screen;
        // otherwise it asks with code 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean isFirst = preferences.readBoolean("is_first_read_local", true);
            LogUtils.debugWithTag("!!!!!!!!!!!!!", "isFirst = " + isFirst + ", 是否显示自己的 = " +  ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE));
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) && !isFirst ) {
                showSettingsDialog(getString(R.string.allow_permission, getString(R.string.read_local)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", LocalMusicFragment.this.getContext().getPackageName(), null));
                        startActivity(intent);
                    }
                });
            } else {
                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
            }
        } else {
            new Thread(loadRunnable).start();
        }

    }

    /**
     * musicList is assigned before message 4 is sent, so the handler sees the new list when it
     * handles that message.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(3);
            musicList = queryMusic(getActivity().getContentResolver());
            handler.sendEmptyMessage(4);
        }
    };

    /**
     * Handler built with no looper argument, so it runs on the looper of the thread that creates
     * the fragment. Message 3 shows the loading view and message 4 hides it and applies the
     * result.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 3:
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    loadingView.setVisibility(View.GONE);
                    applySelectedMusic();
                    break;
            }
        }
    };

    /**
     * Shows or hides the empty view, then picks the first track whose Uri equals selectedUri. If
     * none matches, selectedMusic keeps its earlier value when it is passed to the adapter.
     */
    private void applySelectedMusic() {

        updateEmptyView();

        if (selectedUri != null) {
            for (MusicBean musicBean : musicList) {
                if (selectedUri.equals(musicBean.uri)) {
                    selectedMusic = musicBean;
                    break;
                }
            }
            musicAdapter.selectItem(selectedMusic);
        }
    }

    /**
     * The adapter gets the list only when it has rows; an empty list shows the empty view instead.
     */
    private void updateEmptyView() {
        if (musicList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            musicAdapter.setMusicList(musicList);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setupList();
    }

    /**
     * The track matched to selectedUri by applySelectedMusic.
     */
    private MusicBean selectedMusic;

    @Override
    public void onSelectionCleared() {

        // Only works when the host is a MusicSelectActivity; it clears the system fragment's
        // selection when this list's selection is cleared.
        SystemMusicFragment fragment = ((MusicSelectActivity) getActivity()).getSystemFragment();
        if (fragment != null) {
            fragment.clearSelection();
        }
    }

    @Override
    public void onItemSelected(MusicBean musicBean) {
        if (callback != null) {
            callback.onMusicUriSelected(musicBean.uri);
        }

    }

    public void setCallback(MusicCallback callback) {
        this.callback = callback;
    }

    /**
     * musicAdapter exists only after the first onStart has run setupList.
     */
    public void clearSelection() {
        musicAdapter.clearSelection();
    }

    public interface MusicCallback{
        void onMusicUriSelected(Uri uri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // The first-ask flag is cleared whatever the answer. On a grant the list is
                // queried on this thread and the selection applied; on a refusal, updateEmptyView
                // shows the empty view while musicList has no rows.
                preferences.saveBoolean("is_first_read_local", false);
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    musicList = queryMusic(getActivity().getContentResolver());
                    musicAdapter.setMusicList(musicList);
                    applySelectedMusic();
                } else {
                    LogUtils.debugWithTag("!!!!!!!!!!!!!", "权限被拒绝");
                    updateEmptyView();
                }
                break;
            default:
                break;
        }
    }
}
