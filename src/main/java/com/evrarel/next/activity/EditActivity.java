package com.evrarel.next.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.adapter.ImagePagerAdapter;
import com.evrarel.next.adapter.NoteListAdapter;
import com.evrarel.next.alarm.AlarmCalculator;
import com.evrarel.next.animation.SlideAnimations;
import com.evrarel.next.base.BaseActivity;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.bean.NoteItem;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.receiver.AlarmStateManager;
import com.evrarel.next.service.RecorderService;
import com.evrarel.next.toast.ToastUtils;
import com.evrarel.next.utils.CommonUtils;
import com.evrarel.next.utils.ContentJson;
import com.evrarel.next.utils.DateUtils2;
import com.evrarel.next.view.ExtendedViewPager;
import com.evrarel.next.view.SelectTimeView;
import com.evrarel.next.view.note.SelectionRecyclerView;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The note and alarm editor. It opens empty (a new note), on an AlarmTemplate
 * (ActivityLauncher.EXTRA_TEMPLATE), or with shared text ("_content") or shared image paths
 * ("_image", "_images"). Back saves the note; a note with a ringing time is planned and
 * registered to ring, one without lives in the events box.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener,
        NoteListAdapter.ImageClickListener, SelectTimeView.PickDayTimeListener,
        RecorderService.RecorderListener {

    private static final int REQUEST_PICK_IMAGES = 1;
    private static final int REQUEST_RECORD_AUDIO = 2;
    /**
     * Sent by the stop button of RecorderService's notification.
     */
    public static final String ACTION_RECORDER_STOP = "com.evrarel.notes.recorder.stop";

    /**
     * The alarm being edited; null for a new note until it is saved.
     */
    private AlarmTemplate template;
    /**
     * The ringing date and time; null when the note has none.
     */
    private Calendar alarmCalendar;
    private List<NoteItem> noteList = new ArrayList<>();
    private NoteListAdapter adapter;

    private SelectionRecyclerView recyclerView;
    private SelectTimeView selectTimeView;
    private ExtendedViewPager imagePager;
    private ImagePagerAdapter pagerAdapter;
    private TextView timeText;
    private TextView recordTimeText;
    private View bottomBar;
    private View copyBar;

    private boolean recording;

    private ServiceConnection recorderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            RecorderService recorderService = ((RecorderService.RecorderBinder) service).getService();
            recorderService.setListener(EditActivity.this);
            // One bind is one recording: it starts here and stops when the editor unbinds.
            recorderService.toggleRecording();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private BroadcastReceiver recorderStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopRecording();
        }
    };

    @Override
    protected void parseIntent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit);
        template = getIntent().getParcelableExtra(ActivityLauncher.EXTRA_TEMPLATE);
        if (template != null && !template.unPlanEvent) {
            alarmCalendar = Calendar.getInstance();
            alarmCalendar.setTimeInMillis(AlarmCalculator.getAlarmTime(template));
        }
    }

    @Override
    protected void initView() {
        recyclerView = findViewById(R.id.activity_edit_rv_notes);
        selectTimeView = findViewById(R.id.activity_edit_select_time);
        imagePager = findViewById(R.id.activity_edit_vp_images);
        timeText = findViewById(R.id.activity_edit_tv_time);
        recordTimeText = findViewById(R.id.activity_edit_tv_record_time);
        bottomBar = findViewById(R.id.activity_edit_bottom_bar);
        copyBar = findViewById(R.id.activity_edit_copy_bar);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NoteListAdapter(this, noteList, recyclerView, this, 0, 0);
        recyclerView.setAdapter(adapter);
        adapter.setImageClickListener(this);

        pagerAdapter = new ImagePagerAdapter(this);
        imagePager.setAdapter(pagerAdapter);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (template != null) {
            noteList.addAll(ContentJson.parseContent(template.content));
            // A loaded note does not open the keyboard on its own.
            adapter.setNoteList(noteList);
        } else {
            String content = intent.getStringExtra("_content");
            if (content != null) {
                noteList.add(adapter.makeTextItem(null, content));
            }
            ArrayList<String> images = new ArrayList<>();
            if (intent.getStringExtra("_image") != null) {
                images.add(intent.getStringExtra("_image"));
            }
            if (intent.getStringArrayListExtra("_images") != null) {
                images.addAll(intent.getStringArrayListExtra("_images"));
            }
            noteList.addAll(makeImageItems(images));
            // Shared pictures are followed by a text row to type into.
            if (!images.isEmpty()) {
                noteList.add(adapter.makeTextItem(null, ""));
            }
        }
        if (noteList.isEmpty()) {
            noteList.add(adapter.makeTextItem(null, ""));
        }
        adapter.notifyDataSetChanged();
        updateTimeText();
    }

    @Override
    protected void initListener() {
        findViewById(R.id.activity_edit_iv_back).setOnClickListener(this);
        findViewById(R.id.activity_edit_iv_delete).setOnClickListener(this);
        findViewById(R.id.activity_edit_iv_time).setOnClickListener(this);
        findViewById(R.id.activity_edit_iv_picture).setOnClickListener(this);
        findViewById(R.id.activity_edit_iv_record).setOnClickListener(this);
        timeText.setOnClickListener(this);
        findViewById(R.id.activity_edit_tv_copy).setOnClickListener(this);
        findViewById(R.id.activity_edit_tv_cut).setOnClickListener(this);
        findViewById(R.id.activity_edit_tv_paste).setOnClickListener(this);
        findViewById(R.id.activity_edit_tv_clear).setOnClickListener(this);
        findViewById(R.id.activity_edit_tv_done).setOnClickListener(this);
        selectTimeView.setOnPickDayTimeListener(this);

        IntentFilter filter = new IntentFilter(ACTION_RECORDER_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(recorderStopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(recorderStopReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_edit_iv_back:
                onBackPressed();
                break;
            case R.id.activity_edit_iv_delete:
                deleteNote();
                break;
            case R.id.activity_edit_iv_time:
            case R.id.activity_edit_tv_time:
                showTimePanel();
                break;
            case R.id.activity_edit_iv_picture:
                pickImages();
                break;
            case R.id.activity_edit_iv_record:
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            case R.id.activity_edit_tv_copy:
                adapter.copySelection();
                adapter.clearSelection();
                ToastUtils.show(getString(R.string.edit_copied));
                break;
            case R.id.activity_edit_tv_cut:
                adapter.cutSelection();
                adapter.clearSelection();
                break;
            case R.id.activity_edit_tv_paste:
                if (!ActivityLauncher.clipboardItems.isEmpty()) {
                    adapter.pasteClipboardItems();
                }
                break;
            case R.id.activity_edit_tv_clear:
                adapter.deleteSelection();
                break;
            case R.id.activity_edit_tv_done:
                adapter.clearSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Closes what is open over the note first (picture pager, time panel, copy mode) and stops a
     * running recording; otherwise saves the note and leaves.
     */
    @Override
    public void onBackPressed() {
        if (imagePager.getVisibility() == View.VISIBLE) {
            imagePager.setVisibility(View.GONE);
        } else if (selectTimeView.getVisibility() == View.VISIBLE) {
            SlideAnimations.slideOut(selectTimeView, false);
        } else if (copyBar.getVisibility() == View.VISIBLE) {
            adapter.clearSelection();
        } else if (recording) {
            // The voice row arrives through onStopped; the next back saves it with the note.
            stopRecording();
        } else {
            saveNote();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        unregisterReceiver(recorderStopReceiver);
        super.onDestroy();
    }

    /**
     * Stores the note: a new one is inserted, an edited one updated, and the alarm is registered
     * to ring (or cancelled when it has no time). An empty note is not saved. Returns whether
     * it was saved.
     */
    private boolean saveNote() {
        if (!adapter.hasText()) {
            return false;
        }
        JSONObject json = adapter.getNotesJson();
        if (json == null) {
            return false;
        }
        boolean isNew = template == null || template.id == -1;
        if (template == null) {
            template = new AlarmTemplate();
        }
        template.content = json.toString();
        if (alarmCalendar != null) {
            long dayStart = DateUtils2.getDayStart((Calendar) alarmCalendar.clone()).getTimeInMillis();
            int hour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
            int minutes = alarmCalendar.get(Calendar.MINUTE);
            // A new or moved time rings again.
            if (isNew || template.unPlanEvent || template.alarmDate != dayStart
                    || template.hour != hour || template.minutes != minutes) {
                template.alarmDate = dayStart;
                template.hour = hour;
                template.minutes = minutes;
                template.reminded = false;
                template.expired = DateUtils2.isExpired(AlarmCalculator.getAlarmTime(template));
            }
            template.unPlanEvent = false;
            template.enabled = true;
        } else {
            if (isNew) {
                // A note without a time keeps the time it was written at, for the events box order.
                Calendar now = Calendar.getInstance();
                template.hour = now.get(Calendar.HOUR_OF_DAY);
                template.minutes = now.get(Calendar.MINUTE);
                template.alarmDate = DateUtils2.getDayStart(now).getTimeInMillis();
            }
            template.unPlanEvent = true;
            template.enabled = false;
        }
        ContentResolver cr = getContentResolver();
        if (isNew) {
            if (AlarmTemplateDao.insert(cr, template) == -1) {
                return false;
            }
        } else if (!AlarmTemplateDao.update(cr, template)) {
            return false;
        }
        // Replaces any earlier ringing; a note without a time gets none.
        AlarmStateManager.registerAlarm(this, template);
        return true;
    }

    /**
     * Deletes the stored alarm (a new note is just dropped) with its picture and voice files.
     */
    private void deleteNote() {
        stopRecording();
        if (template != null && template.id != -1) {
            AlarmStateManager.cancelAlarm(this, template.id);
            AlarmTemplateDao.delete(getContentResolver(), template);
        }
        adapter.deleteMediaFiles();
        finish();
    }

    private void updateTimeText() {
        if (alarmCalendar == null) {
            timeText.setText(R.string.edit_no_time);
        } else {
            timeText.setText(DateUtils.formatDateTime(this, alarmCalendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
        }
    }

    private void showTimePanel() {
        hideKeyboard();
        if (alarmCalendar != null) {
            selectTimeView.setCalendar(alarmCalendar);
        } else {
            selectTimeView.setCalendar(Calendar.getInstance());
            selectTimeView.setClearTime();
        }
        SlideAnimations.slideIn(selectTimeView, false);
    }

    @Override
    public void onPickDayTime(Calendar calendar) {
        alarmCalendar = (Calendar) calendar.clone();
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);
        updateTimeText();
    }

    @Override
    public void onClearTime() {
        alarmCalendar = null;
        updateTimeText();
    }

    /**
     * Picture rows for paths; content stays empty until NoteListAdapter has copied the picture
     * into the app, so the original file is never the note's own.
     */
    private List<NoteItem> makeImageItems(List<String> paths) {
        List<NoteItem> items = new ArrayList<>();
        for (String path : paths) {
            items.add(adapter.makeImageItem(null, System.currentTimeMillis(), path, "", 0));
        }
        return items;
    }

    private void pickImages() {
        hideKeyboard();
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("select_count_mode", 1);
        intent.putExtra("show_camera", true);
        // The picker returns these with the new ones, so it starts with none.
        intent.putStringArrayListExtra("default_list", new ArrayList<String>());
        startActivityForResult(intent, REQUEST_PICK_IMAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGES && resultCode == RESULT_OK && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && !paths.isEmpty()) {
                adapter.addImageItems(makeImageItems(paths));
            }
        }
    }

    @Override
    public void onImageClick(View imageView, int position, List<String> paths) {
        hideKeyboard();
        pagerAdapter.setPaths(new ArrayList<>(paths));
        // Setting the adapter again rebuilds the pages the pager already holds.
        imagePager.setAdapter(pagerAdapter);
        imagePager.setCurrentItem(position, false);
        imagePager.setVisibility(View.VISIBLE);
    }

    private void startRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        recording = true;
        Intent intent = new Intent(this, RecorderService.class);
        // The file name; AudioRecorder puts it in the voice directory as .amr.
        intent.putExtra("_voicePath", String.valueOf(System.currentTimeMillis()));
        bindService(intent, recorderConnection, Context.BIND_AUTO_CREATE);
        recordTimeText.setText(CommonUtils.formatDuration(0));
        recordTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Unbinding makes RecorderService stop and report the file through onStopped.
     */
    private void stopRecording() {
        if (recording) {
            recording = false;
            unbindService(recorderConnection);
            recordTimeText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    @Override
    public void onError() {
        ToastUtils.show(getString(R.string.edit_record_failed));
        stopRecording();
    }

    @Override
    public void onTick(long duration) {
        recordTimeText.setText(CommonUtils.formatDuration(duration));
    }

    @Override
    public void onStopped(String path) {
        // A failed start reports a file that was never written.
        if (CommonUtils.fileExists(path)) {
            adapter.addRecordItem(path);
        }
    }

    // Called by NoteListAdapter.

    public void enterCopyMode() {
        hideKeyboard();
        recyclerView.setInSelectionMode(true);
        bottomBar.setVisibility(View.GONE);
        copyBar.setVisibility(View.VISIBLE);
    }

    public void exitSelectionMode() {
        recyclerView.setInSelectionMode(false);
        copyBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * A picture or voice row copied from its control panel, pasted in copy mode.
     */
    public void setPendingItem(NoteItem item) {
        ActivityLauncher.clipboardItems.clear();
        ActivityLauncher.clipboardItems.add(NoteItem.duplicateItem(item));
        ToastUtils.show(getString(R.string.edit_copied));
    }

    /**
     * Shares a picture row's file.
     */
    public void shareItem(NoteItem item) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.content)));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.edit_share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a voice row's file (the adapter's voice panel calls this).
     */
    public void shareAudioFile(String path) {
        CommonUtils.shareAudio(this, getString(R.string.app_name), "", path);
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
