/*
 * Value holder for an image on the device, keyed by its path for equality and hashing.
 */
package com.evrarel.next.bean;

import android.text.TextUtils;

/**
 * An image on the device; two are equal when their paths are.
 */
public class ImageInfo {
    public String path;
    public String name;
    public long dateTime;

    public ImageInfo(String path, String name, long dateTime) {
        this.path = path;
        this.name = name;
        this.dateTime = dateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageInfo)) {
            return false;
        }
        return TextUtils.equals(path, ((ImageInfo) o).path);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, which agrees with equals, where TextUtils.equals counts two
        // null paths as equal.
        return path == null ? 0 : path.hashCode();
    }
}
