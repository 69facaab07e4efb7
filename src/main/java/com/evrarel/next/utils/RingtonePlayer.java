/*
 * Plays an alarm ringtone through one MediaPlayer held in a static field. play first stops
 * whatever is playing, then builds a new player for the given URI, or for the system default alarm
 * when the URI is null. startPlayback prepares that player, raises the alarm volume one step,
 * takes transient audio focus and starts looping playback. stopRingtone releases the player and
 * gives up focus. Because the field is shared, each call to play ends the previous sound.
 */
package com.evrarel.next.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evrarel.next.data.Defaults;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays a ringtone
 */
public class RingtonePlayer  {

	private static MediaPlayer mediaPlayer = null;
	private static AudioManager audioManager = null;
	
	/**
	 * A null callback is allowed; its methods are invoked only when it is non-null.
	 */
	public static interface PlayerCallback
	{
		public void onStarted();
		public void onFailed();
	}
	
	/**
     * Stops any ringtone that's currently playing.
     */
	public static void stopRingtone(Context context)
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.stop();

			AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// Uses the same null listener that was passed to requestAudioFocus in startPlayback.
			mgr.abandonAudioFocus(null);

			mediaPlayer.release();
			// Clearing the field makes a second stopRingtone call do nothing.
			mediaPlayer = null;
		}
	}
	
	private static void startPlayback(Context context, final MediaPlayer mediaPlayer, final PlayerCallback callback) throws IOException {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The preference is stored as a string, and only the value 2 shows the system volume UI. A
        // non-numeric value throws, which play catches and reports as onFailed.
        final int buttonSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("volume_button_setting", "0"));

		// The stream type must be set before prepare for it to take effect.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mediaPlayer.setLooping(true);
		try {
			// When prepare fails, onFailed is called and nothing is started.
			mediaPlayer.prepare();
        } catch(Exception e) {
			if (callback != null) callback.onFailed();
			return;
        }
        // Raises the alarm stream by one step each time playback starts.
        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE,
				buttonSetting == 2 ? AudioManager.FLAG_SHOW_UI : 0);
		audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		mediaPlayer.start();

		if (callback != null) {
			callback.onStarted();
		}
	}

    public static void play(Context context, Uri ringtoneUri, PlayerCallback callback) {
    	stopRingtone(context);
    	
    	// The Defaults.alarmUri value plays nothing and only reports onStarted.
    	if (Defaults.alarmUri.equals(ringtoneUri)) {
    		if (callback != null) {
    			callback.onStarted();
    		}
    		return;
    	} else {
        	if(ringtoneUri == null) {
        		// A null URI falls back to the system default alarm sound.
        		ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        	}
        	
            FileInputStream is = null;
        	try {
				mediaPlayer = new MediaPlayer();
				LogUtils.debugWithTag("!!!!!!!!!!!!!!!", "ringtoneUri = " + ringtoneUri);
                if (!(ringtoneUri.toString().startsWith("content")))
                {
                    mediaPlayer.setDataSource(context, ringtoneUri);
                }
                else
                {
                    mediaPlayer.setDataSource(context, ringtoneUri);
                }
                startPlayback(context, mediaPlayer, callback);
			} catch (Exception e) {
				e.printStackTrace();
				// On a setup failure the player is reset and the failure reported; nothing plays.
				mediaPlayer.reset();
				if (callback != null) callback.onFailed();
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
    	}

    }
    
}
