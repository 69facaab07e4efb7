/*
 * Settings screen that shows the stored text size, volume-button and mute choices and writes each
 * change back as soon as the user makes it. The stored values are read into the controls in
 * initData, and the listeners are attached only afterwards in initListener, so loading never
 * triggers a write. Text size and the volume-button flag go to the default preferences, and the
 * two mute flags go through PreferenceHelper. The toolbar's navigation button closes the screen.
 */
package com.evrarel.next.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.evrarel.frame.utils.BitmapUtils;
import com.evrarel.next.R;
import com.evrarel.next.base.BaseActivity;
import com.evrarel.next.utils.PreferenceHelper;

/**
 * Settings page: edits the settings the rest of the app reads.
 */
public class SettingActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private Toolbar toolbar;
    private RadioGroup textSizeGroup;
    private SwitchCompat volumeButtonSwitch;
    private SwitchCompat ringtoneMuteSwitch;
    private SwitchCompat vibrateMuteSwitch;

    /**
     * text_size (int 0/1/2 = min/mid/max, read through BitmapUtils.getInt by NoteListAdapter and
     * RemindAdapter) and volume_button_setting (a String, "2" shows the volume panel when the alarm
     * stream is raised) live in the default preferences.
     */
    private SharedPreferences defaultPreferences;
    /**
     * ringtone_mute and vibrate_mute, read by AlarmSoundPlayer.
     */
    private PreferenceHelper settings;

    @Override
    protected void parseIntent(Bundle savedInstanceState) {
        // The layout is set and the views are looked up here so that initView and initData, which
        // come later, find them ready.
        setContentView(R.layout.activity_setting);
        toolbar = findViewById(R.id.toolbar_setting);
        textSizeGroup = findViewById(R.id.setting_rg_text_size);
        volumeButtonSwitch = findViewById(R.id.setting_sw_volume_button);
        ringtoneMuteSwitch = findViewById(R.id.setting_sw_ringtone_mute);
        vibrateMuteSwitch = findViewById(R.id.setting_sw_vibrate_mute);
    }

    @Override
    protected void initView() {
        setSupportActionBar(toolbar);
        // This activity is the only click listener it registers, so onClick needs no id check.
        toolbar.setNavigationOnClickListener(this);
    }

    @Override
    protected void initData() {
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new PreferenceHelper(this);

        // Any stored value other than 0 or 2, including 1 or an out-of-range value such as 5,
        // selects the middle button.
        int textSize = BitmapUtils.getInt(this, "text_size", 1);
        if (textSize == 0) {
            textSizeGroup.check(R.id.setting_rb_text_min);
        } else if (textSize == 2) {
            textSizeGroup.check(R.id.setting_rb_text_max);
        } else {
            textSizeGroup.check(R.id.setting_rb_text_mid);
        }
        // Only the exact string "2" shows the switch on; any other value, e.g. "1", shows it off,
        // and it becomes "0" once the switch is toggled on and off again.
        volumeButtonSwitch.setChecked("2".equals(defaultPreferences.getString("volume_button_setting", "0")));
        ringtoneMuteSwitch.setChecked(settings.readBoolean("ringtone_mute", Boolean.FALSE));
        vibrateMuteSwitch.setChecked(settings.readBoolean("vibrate_mute", Boolean.FALSE));
    }

    @Override
    protected void initListener() {
        // Set after initData, so showing the stored values writes nothing.
        textSizeGroup.setOnCheckedChangeListener(this);
        volumeButtonSwitch.setOnCheckedChangeListener(this);
        ringtoneMuteSwitch.setOnCheckedChangeListener(this);
        vibrateMuteSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Mirrors the reading in initData: min is stored as 0, max as 2, and any other checked id
        // as 1.
        int textSize = 1;
        if (checkedId == R.id.setting_rb_text_min) {
            textSize = 0;
        } else if (checkedId == R.id.setting_rb_text_max) {
            textSize = 2;
        }
        // commit writes synchronously, so the new size is stored before the user can leave the
        // screen.
        defaultPreferences.edit().putInt("text_size", textSize).commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.setting_sw_volume_button:
                defaultPreferences.edit().putString("volume_button_setting", isChecked ? "2" : "0").commit();
                break;
            case R.id.setting_sw_ringtone_mute:
                settings.saveBoolean("ringtone_mute", isChecked);
                break;
            case R.id.setting_sw_vibrate_mute:
                settings.saveBoolean("vibrate_mute", isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
