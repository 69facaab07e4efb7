package com.evrarel.next.data;

import android.net.Uri;

/**
 * Fixed values the app shares: the content URIs of the alarm provider and the sound sentinel.
 */
public enum Defaults {
    /** The alarm ContentProvider (AlarmProvider); its authority is the app's package. */
    ALARM_PROVIDER("content://" + Defaults.AUTHORITY);

    public static final String AUTHORITY = "com.evrarel.next";

    /**
     * The "no sound" entry of the sound picker. It is the empty Uri, so the saved "alarm_music"
     * value is "", which AlarmSoundPlayer plays as silence and MenuFragment shows dimmed.
     */
    public static final Uri alarmUri = Uri.EMPTY;

    public final Uri uri;

    Defaults(String uri) {
        this.uri = Uri.parse(uri);
    }
}
