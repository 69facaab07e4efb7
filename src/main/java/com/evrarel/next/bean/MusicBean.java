package com.evrarel.next.bean;

import android.net.Uri;

/**
 * A music file found on the device.
 */
public class MusicBean {
    public String title;
    /**
     * 1 = local file.
     */
    public int type;
    public Uri uri;
    public boolean checked;
}
