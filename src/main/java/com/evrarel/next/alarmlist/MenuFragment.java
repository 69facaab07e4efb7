/*
 * Builds a side menu of tappable rows that open settings, the guide, about, rating, contact,
 * sharing, a social page and music selection, and that toggle alarm vibration. onCreate creates
 * the preference helper. onCreateView then finds each row, restores the vibrate and music state
 * from preferences, fetches the audio and vibrator services, and only after that registers this
 * fragment as the click listener. Each click first notifies the attached MenuListener and then
 * dispatches on the view id. Music selection starts with request code 1, and onActivityResult
 * rereads the stored music to dim or restore the music row.
 */
package com.evrarel.next.alarmlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evrarel.frame.utils.BitmapUtils;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.next.R;
import com.evrarel.next.activity.AgentActivity;
import com.evrarel.next.activity.MusicSelectActivity;
import com.evrarel.next.activity.SettingActivity;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.utils.AppUtils;
import com.evrarel.next.utils.PreferenceHelper;

public class MenuFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Passed to Vibrator.vibrate with repeat -1: wait 200 ms, vibrate 200 ms, play once.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{200, 200};

    private View settingView;
    private TextView useGuideView;
    private TextView aboutView;
    private TextView rateView;
    private TextView contactView;
    private TextView shareView;
    private TextView facebookView;
    private TextView musicView;
    private TextView vibrateView;

    /**
     * Created in onCreate, before onCreateView reads from it; holds the "alarm_vibrate",
     * "alarm_music" and "alarm_vol" keys.
     */
    private PreferenceHelper settings;

    /**
     * Mirrors the "alarm_vibrate" preference; the vibrate click flips it and writes it back, so
     * the row and the stored value agree.
     */
    private boolean vibrateEnabled;

    /**
     * Stays null when the host does not implement MenuListener; onClick checks for this before
     * calling it.
     */
    private MenuListener listener;
    /**
     * Both services are fetched near the end of onCreateView; setAlarmEnabled and the vibrate
     * click use them, so neither may run before the view exists.
     */
    private AudioManager audioManager;
    private Vibrator vibrator;

    private void updateSocialItem() {
        // If the first social app is installed, its icon and label are used; otherwise the second
        // app's icon and label are used when that app is detected. The final fallback repeats the
        // first branch.
        if (AppUtils.isPackageInstalled(getActivity().getPackageManager(), "com.facebook.katana")) {
            setCompoundIcon(facebookView, R.drawable.ic_facebook);
            facebookView.setText(getString(R.string.facebook));
        } else if (AppUtils.isGooglePlusInstalled(getContext())) {
            setCompoundIcon(facebookView, R.drawable.ic_google);
            facebookView.setText(getString(R.string.google_plus));
        } else {
            setCompoundIcon(facebookView, R.drawable.ic_facebook);
            facebookView.setText(getString(R.string.facebook));
        }
    }

    private void setCompoundIcon(TextView v, int drawableId) {
        Drawable drawable = getResources().getDrawable(drawableId);
        // setCompoundDrawables draws nothing unless bounds are set, so the drawable is sized to
        // its minimum width and height.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        v.setCompoundDrawables(drawable, null, null, null);
    }

    private void setAlarmEnabled(boolean enabled) {
        // When enabled, the alarm stream is restored to the stored "alarm_vol" (0 if none was
        // saved) and VIBRATE_PATTERN plays once. When disabled, the stream is set to 0 and any
        // vibration is cancelled. Flag 0 shows no volume UI.
        if(enabled) {
            int volume = settings.readInt("alarm_vol", 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
            vibrator.cancel();
        }
    }

    private void setListeners() {
        settingView.setOnClickListener(this);
        useGuideView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        rateView.setOnClickListener(this);
        contactView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        musicView.setOnClickListener(this);
        vibrateView.setOnClickListener(this);
    }

    private void openSocialPage() {
        // Checks the two apps in the same order as updateSocialItem, so the page that opens
        // matches the row's label.
        if (AppUtils.isPackageInstalled(getActivity().getPackageManager(), "com.facebook.katana")) {
            AppUtils.openFacebookPage(getContext());
        } else if (AppUtils.isPackageInstalled(getActivity().getPackageManager(), "com.google.android.apps.plus")) {
            AppUtils.openGooglePlusCommunity(getContext());
        } else {
            AppUtils.openFacebookPage(getContext());
        }
    }

    private void openContact() {
        BitmapUtils.contactUs(getContext(), "");
    }

    private void rateApp() {
        BitmapUtils.rate(getActivity());
    }

    private void openAbout() {
        startActivity(AgentActivity.createIntent(getActivity(), 1));
    }

    private void openUseGuide() {
        startActivity(AgentActivity.createIntent(getActivity(), 0));
    }

    private void openSettings() {
        ActivityLauncher.launch(getContext(), SettingActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the music row's startActivityForResult call; all other results
        // are ignored. The default is the system alarm ringtone URI, so the row is dimmed only
        // when an empty string is stored.
        if(resultCode == Activity.RESULT_OK && requestCode == 1) {
            String music = settings.readString("alarm_music", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
            if(TextUtils.isEmpty(music)) {
                musicView.setAlpha(0.5f);
            } else {
                musicView.setAlpha(1.0f);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setAlarmEnabled(isChecked);
    }

    @Override
    public void onClick(View v) {
        // The host hears every click, including ids that no case below handles, and it hears it
        // before the action runs.
        if(listener != null) {
            listener.onAction();
        }

        switch (v.getId()) {
            case R.id.fragment_menu_tv_setting:
                openSettings();
                break;

            case R.id.fragment_menu_tv_vibrate:
                // Flips the flag, then updates the icon, label and colour (white when on,
                // translucent white when off). It saves the new value and buzzes once as feedback
                // only when vibration is turned on.
                vibrateEnabled = !vibrateEnabled;
                setCompoundIcon(vibrateView, vibrateEnabled ? R.drawable.ic_vibrate : R.drawable.ic_unvibrate);
                vibrateView.setText(vibrateEnabled ? getString(R.string.vibrate) : getString(R.string.un_vibrate));
                if(vibrateEnabled) {
                    vibrateView.setTextColor(Color.WHITE);
                } else  {
                    vibrateView.setTextColor(Color.parseColor("#7FFFFFFF"));
                }
                settings.saveBoolean("alarm_vibrate", vibrateEnabled);
                if(vibrateEnabled) {
                    vibrator.vibrate(VIBRATE_PATTERN, -1);
                }
                break;

            case R.id.fragment_menu_tv_music:
            {
                // Request code 1 is what onActivityResult checks to refresh the music row.
                Intent intent = new Intent(getActivity(), MusicSelectActivity.class);
                startActivityForResult(intent, 1);
                break;
            }

            case R.id.fragment_menu_tv_rate:
                rateApp();
                break;

            case R.id.fragment_menu_tv_contact:
                openContact();
                break;

            case R.id.fragment_menu_tv_share:
                BitmapUtils.share(getActivity());
                break;

            case R.id.fragment_menu_tv_facebook:
                openSocialPage();
                break;

            case R.id.fragment_menu_tv_about:
                openAbout();
                break;

            case R.id.fragment_menu_tv_use_guide:
                openUseGuide();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host that owns the drawer (MainActivity) hears each menu action.
        if (context instanceof MenuListener) {
            listener = (MenuListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new PreferenceHelper(getContext());
        vibrateEnabled = settings.readBoolean("alarm_vibrate", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, layout parameters declared on the layout's root are not applied.
        final View v = inflater.inflate(R.layout.layout_menu, null);
        settingView = v.findViewById(R.id.fragment_menu_tv_setting);
        useGuideView = v.findViewById(R.id.fragment_menu_tv_use_guide);
        aboutView = v.findViewById(R.id.fragment_menu_tv_about);
        rateView = v.findViewById(R.id.fragment_menu_tv_rate);
        contactView = v.findViewById(R.id.fragment_menu_tv_contact);
        shareView = v.findViewById(R.id.fragment_menu_tv_share);
        facebookView = v.findViewById(R.id.fragment_menu_tv_facebook);
        musicView = v.findViewById(R.id.fragment_menu_tv_music);
        vibrateView = v.findViewById(R.id.fragment_menu_tv_vibrate);

        LollipopDrawablesCompat.setBackground(useGuideView, R.drawable.ripple_background_white, null);
        LollipopDrawablesCompat.setBackground(aboutView, R.drawable.ripple_background_white, null);
        LollipopDrawablesCompat.setBackground(rateView, R.drawable.ripple_background_white, null);
        LollipopDrawablesCompat.setBackground(contactView, R.drawable.ripple_background_white, null);
        LollipopDrawablesCompat.setBackground(shareView, R.drawable.ripple_background_white, null);
        LollipopDrawablesCompat.setBackground(facebookView, R.drawable.ripple_background_white, null);
        LollipopDrawablesCompat.setBackground(musicView, R.drawable.ripple_background_white, null);
        LollipopDrawablesCompat.setBackground(vibrateView, R.drawable.ripple_background_white, null);

        // Rereads the flag from preferences; with nothing stored this gives true and replaces the
        // value read in onCreate.
        vibrateEnabled = settings.readBoolean("alarm_vibrate", true);
        setCompoundIcon(vibrateView, vibrateEnabled ? R.drawable.ic_vibrate : R.drawable.ic_unvibrate);
        vibrateView.setText(vibrateEnabled ? getString(R.string.vibrate) : getString(R.string.un_vibrate));
        if(vibrateEnabled) {
            vibrateView.setTextColor(Color.WHITE);
        } else  {
            vibrateView.setTextColor(Color.parseColor("#7FFFFFFF"));
        }

        // Uses the same rule as onActivityResult: alpha 0.5 only when an empty string is stored,
        // otherwise full opacity.
        String music = settings.readString("alarm_music", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
        if(TextUtils.isEmpty(music)) {
            musicView.setAlpha(0.5f);
        } else {
            musicView.setAlpha(1.0f);
        }

        audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.hasVibrator();
        audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        // Listeners are attached last, after every row field and service is assigned, so no click
        // can reach an unset field.
        updateSocialItem();
        setListeners();
        return v;
    }

    /**
     * Implemented by the host activity, which onAttach picks up; onAction fires on every menu
     * click before that click's own action runs.
     */
    public interface MenuListener {
        void onAction();
    }
}
