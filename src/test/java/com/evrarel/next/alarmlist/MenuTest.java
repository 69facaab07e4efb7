/*
 * Robolectric tests for the drawer menu shown in MainActivity, for the help and about pages that
 * AgentActivity hosts, and for SettingActivity choices reaching EditActivity and AlarmSoundPlayer.
 * Most tests click a menu item through `click`, which gathers the intents the click started, and
 * then check their targets, data and extras. Intents wrapped in a chooser are unwrapped by
 * `chosen`. Other tests check stored preferences, item labels, the shadow Vibrator, or a WebView's
 * history after back keys.
 */
package com.evrarel.next.alarmlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrarel.next.R;
import com.evrarel.next.activity.AgentActivity;
import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.activity.MainActivity;
import com.evrarel.next.activity.MusicSelectActivity;
import com.evrarel.next.activity.SettingActivity;
import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.utils.AlarmSoundPlayer;
import com.evrarel.next.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The main screen, whose drawer holds the menu; nothing it started is left recorded. */
    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing here keeps intents started during setup out of later `click` results.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** Clicks a menu item and returns every intent it started, the first started first. */
    private List<Intent> click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            // Each intent is inserted at the front, which reverses the order in which they are
            // taken from the shadow.
            started.add(0, i);
        }
        return started;
    }

    private static Intent chosen(Intent chooser) {
        // Fails the test unless the intent is a chooser, then returns the intent the chooser
        // wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void settingsItemOpensSettings() {
        // Only the first intent is read, so the click is expected to start at least one activity.
        Intent i = click(main(), R.id.fragment_menu_tv_setting).get(0);
        assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void storeMailAndShareItems() {
        MainActivity activity = main();
        Intent rate = click(activity, R.id.fragment_menu_tv_rate).get(0);
        assertEquals("market://details?id=com.evrarel.next", rate.getDataString());

        Intent mail = chosen(click(activity, R.id.fragment_menu_tv_contact).get(0));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.contact_email), mail.getDataString());

        Intent share = chosen(click(activity, R.id.fragment_menu_tv_share).get(0));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the store path is checked in the shared text, not the full message.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.evrarel.next"));
    }

    @Test
    public void musicItemPicksTheAlarmSound() {
        MainActivity activity = main();
        activity.findViewById(R.id.fragment_menu_tv_music).performClick();
        // The music item starts its activity for a result, so it is read from the for-result queue
        // rather than through `click`.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MusicSelectActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void socialItemFollowsTheInstalledApp() {
        // Neither app: the Facebook look, and the Facebook page alone in the browser.
        MainActivity activity = main();
        TextView item = (TextView) activity.findViewById(R.id.fragment_menu_tv_facebook);
        assertEquals(activity.getString(R.string.facebook), item.getText().toString());
        List<Intent> started = click(activity, R.id.fragment_menu_tv_facebook);
        // Exactly one intent is started, so the browser page is opened on its own, with no app
        // intent before it.
        assertEquals(1, started.size());
        assertTrue(started.get(0).getDataString().startsWith("https://www.facebook.com/"));

        // Only Google+: its look and its community page.
        PackageInfo plus = new PackageInfo();
        plus.packageName = "com.google.android.apps.plus";
        // Installing the package in the shadow PackageManager changes which social app the menu
        // detects.
        shadowOf(app().getPackageManager()).installPackage(plus);
        // A fresh main screen is built, so the menu is set up again after the install.
        activity = main();
        item = (TextView) activity.findViewById(R.id.fragment_menu_tv_facebook);
        assertEquals(activity.getString(R.string.google_plus), item.getText().toString());
        started = click(activity, R.id.fragment_menu_tv_facebook);
        assertTrue(started.get(0).getDataString().startsWith("https://plus.google.com/"));
    }

    @Test
    public void vibrateToggleFlipsAlarmVibrateAndBuzzesWhenOn() {
        MainActivity activity = main();
        PreferenceHelper settings = new PreferenceHelper(activity);
        TextView item = (TextView) activity.findViewById(R.id.fragment_menu_tv_vibrate);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Nothing stored means on, as AlarmSoundPlayer reads it.
        assertEquals(activity.getString(R.string.vibrate), item.getText().toString());

        item.performClick();
        // Reading with the opposite default proves a value was really stored: default true and
        // result false means false is stored.
        assertFalse(settings.readBoolean("alarm_vibrate", true));
        assertEquals(activity.getString(R.string.un_vibrate), item.getText().toString());
        // Turning vibration off does not buzz.
        assertFalse(shadowOf(vibrator).isVibrating());

        item.performClick();
        // Same check in the other direction: default false and result true means true is stored.
        assertTrue(settings.readBoolean("alarm_vibrate", false));
        assertEquals(activity.getString(R.string.vibrate), item.getText().toString());
        // A repeat of -1 means the pattern plays once, and the pattern holds two timings.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        assertEquals(2, shadowOf(vibrator).getPattern().length);
    }

    @Test
    public void useGuideShowsHelpAndBackGoesBackInThePageFirst() {
        Intent i = click(main(), R.id.fragment_menu_tv_use_guide).get(0);
        AgentActivity agent = Robolectric.buildActivity(AgentActivity.class, i).setup().get();
        assertTrue(agent.getSupportFragmentManager().findFragmentById(R.id.base) instanceof HelpFragment);
        WebView web = (WebView) agent.findViewById(R.id.fragment_help_webview);
        // The page history, as a link from the guide leaves it.
        String guide = shadowOf(web).getLastLoadedUrl();
        // With two entries pushed, the WebView can go back one step.
        shadowOf(web).pushEntryToHistory(guide);
        shadowOf(web).pushEntryToHistory(guide + "#alarms");

        agent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        agent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A full back press with page history only steps back in the page; the activity stays
        // open.
        assertFalse(agent.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        agent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After the single step back the page has nothing to return to, so a key-down alone is
        // expected to finish the activity.
        assertTrue(agent.isFinishing());
    }

    @Test
    public void aboutShowsTheAboutPage() {
        Intent i = click(main(), R.id.fragment_menu_tv_about).get(0);
        AgentActivity agent = Robolectric.buildActivity(AgentActivity.class, i).setup().get();
        // The about page is hosted in AgentActivity by a MusicFragment.
        assertTrue(agent.getSupportFragmentManager().findFragmentById(R.id.base) instanceof MusicFragment);
        RecyclerView list = (RecyclerView) agent.findViewById(R.id.fragment_about_list);
        // Measuring and laying out at 480 by 800 creates the view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("http://" + agent.getString(R.string.about_internet_site),
                shadowOf(agent).getNextStartedActivity().getDataString());
    }

    @Test
    public void largeTextSizeReachesTheEditorRows() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The choice is persisted, so an EditActivity built afterwards reads it.
        settings.findViewById(R.id.setting_rb_text_max).performClick();

        EditActivity editor = Robolectric.buildActivity(EditActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = (RecyclerView) editor.findViewById(R.id.activity_edit_rv_notes);
        EditText row = (EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.addEditText);
        float sp = editor.getResources().getDisplayMetrics().scaledDensity;
        // The size is set in sp, so the pixel size is the integer resource times scaledDensity:
        // for example 20 at a scaledDensity of 1.5 gives 30 px, checked within 0.01.
        assertEquals(editor.getResources().getInteger(R.integer.text_size_max) * sp, row.getTextSize(), 0.01f);

        // The settings screen shows the stored choice when opened again.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A new SettingActivity checks the radio button that matches the stored size.
        assertEquals(R.id.setting_rb_text_max,
                ((android.widget.RadioGroup) settings.findViewById(R.id.setting_rg_text_size)).getCheckedRadioButtonId());
    }

    @Test
    public void switchesReachTheAlarmPlayer() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // One click on each switch turns it on; the volume-button choice is then stored as the
        // string "2".
        settings.findViewById(R.id.setting_sw_volume_button).performClick();
        settings.findViewById(R.id.setting_sw_ringtone_mute).performClick();
        settings.findViewById(R.id.setting_sw_vibrate_mute).performClick();
        // RingtonePlayer and AlarmSoundPlayer show the volume panel for 2.
        assertEquals(2, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("volume_button_setting", "0")));

        // Both muted: a ringing alarm neither plays nor vibrates.
        AlarmSoundPlayer.playAlarm(settings, new AlarmInstance(), false);
        Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        AlarmSoundPlayer.stopAlarmSound(settings);

        // Vibration back on: the alarm vibrates.
        settings.findViewById(R.id.setting_sw_vibrate_mute).performClick();
        AlarmSoundPlayer.playAlarm(settings, new AlarmInstance(), false);
        assertTrue(shadowOf(vibrator).isVibrating());
        AlarmSoundPlayer.stopAlarmSound(settings);
    }
}
