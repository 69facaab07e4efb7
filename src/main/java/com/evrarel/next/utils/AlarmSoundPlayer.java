/*
 * Plays and stops an alarm's sound and vibration through static state shared by every caller, so
 * only one player exists at a time. playAlarm stops anything already playing, then picks the tone
 * from settings (falling back to the system alarm tone), and startPlayback loops it on the alarm
 * stream with transient audio focus. Vibration runs in its own repeating pattern. stopAlarmSound
 * undoes both, and only after playAlarm has set isPlaying.
 */
package com.evrarel.next.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evrarel.next.bean.AlarmInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AlarmSoundPlayer {

    /**
     * Set by playAlarm and cleared by stopAlarmSound, which does nothing while it is false.
     */
    public static boolean isPlaying = false;
    private static MediaPlayer mediaPlayer = null;
    public static boolean isRinging;
    /**
     * The Vibrator last started by playAlarm, kept for stopVibration.
     */
    private static Vibrator vibrator;
    /**
     * Used with repeat index 0: wait 500 ms, vibrate 500 ms, then start over until cancelled.
     */
    private static final long[] VIBRATE_PATTERN = {500, 500};

    /**
     * 停止震动
     */
    public static void stopVibration() {
        LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!", "取消振动 = " + vibrator);

        if (vibrator != null && vibrator.hasVibrator())
            vibrator.cancel();
    }

    public static void stopAlarmSound(Context context) {
        if (isPlaying) {
            isPlaying = false;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The null listener matches the null passed to requestAudioFocus in startPlayback.
                audioManager.abandonAudioFocus(null);
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Vibration is cancelled even when no media player was running, such as when the tone
            // is muted.
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.cancel();
        }

    }

    /**
     * The player must already have its data source set. Only an AlarmInstance alarm is prepared
     * and has its volume raised here.
     */
    public static void startPlayback(Context context, MediaPlayer mp, Object alarm) throws IOException {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string setting. The value 2 shows the system volume panel when the alarm
        // volume is raised.
        int volumeButtonSetting = Integer.parseInt(sp.getString("volume_button_setting", "0"));
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
        }
        // 醒来闹钟需要以STREAM_ALARM播放的音频流
        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        // Looping keeps the tone playing until stopAlarmSound stops it.
        mp.setLooping(true);
        // Only AlarmInstance playback is prepared here. Other callers must pass a player that is
        // already prepared. A source that cannot be prepared throws, and nothing is started.
        if (alarm instanceof AlarmInstance) {
            mp.prepare();

            // Raises the alarm stream by one step each time an instance rings.
            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
                    AudioManager.ADJUST_RAISE,
                    volumeButtonSetting == 2 ? AudioManager.FLAG_SHOW_UI : 0);
        }
        // Transient focus tells other audio to pause or duck while the alarm plays.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mp.start();
    }

    /**
     * 播放唤醒闹铃音乐
     *
     * @param context      上下文
     * @param alarmInstance 醒来闹钟的包装对象
     */
    public static void playAlarm(Context context, AlarmInstance alarmInstance, boolean inCall) {

        // Clears any earlier player and vibration first, so two alarms never play over each other.
        stopAlarmSound(context);
        FileInputStream inputStream = null;

        Uri uri = alarmInstance.ringtoneUri;

        final PreferenceHelper settings = new PreferenceHelper(context);

        String defaultRingTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
        String ringTone = settings.readString("alarm_music", defaultRingTone);
        boolean ringtoneMute = settings.readBoolean("ringtone_mute", Boolean.FALSE);
        // An empty tone setting or the mute setting skips sound entirely, and only vibration can
        // follow.
        if (!TextUtils.isEmpty(ringTone) && !ringtoneMute) {
            uri = Uri.parse(ringTone);

            try {
                mediaPlayer = new MediaPlayer();
                // During a call the tone plays at 0.125 of full volume on both channels.
                if (inCall) mediaPlayer.setVolume(0.125f,0.125f);
                if (uri.toString().startsWith("content")) {
                    mediaPlayer.setDataSource(context, uri);
                } else {
                    inputStream = new FileInputStream(new File(uri.getPath()));
                    mediaPlayer.setDataSource(inputStream.getFD());
                }

                startPlayback(context, mediaPlayer, alarmInstance);

            } catch (IOException ex) {
                ex.printStackTrace();
                mediaPlayer.reset();
                // The chosen sound cannot be read (e.g. its file is gone): the system alarm tone
                // plays instead. If that fails too, the player is let go and only vibration is left.
                try {
                    mediaPlayer.setDataSource(context, Uri.parse(defaultRingTone));
                    startPlayback(context, mediaPlayer, alarmInstance);
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } finally {
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
                // the stream is closed whether or not playback started.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Vibration is decided apart from the sound, so it still runs when the tone is muted or
        // failed.
        boolean vibrateMute = settings.readBoolean("vibrate_mute", Boolean.FALSE);
        boolean vibrate = settings.readBoolean("alarm_vibrate", Boolean.TRUE);
        if (vibrate && !vibrateMute) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
        // Set even when nothing started, so a later stopAlarmSound still cancels vibration.
        isPlaying = true;
        isRinging = true;
    }
}
