package com.evrarel.frame.http.image;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

/**
 * Sized in bytes. Bitmaps leaving the cache are not recycled, as image views may still show them.
 */
public class BitmapLruCache extends LruCache<Object, Bitmap> {

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	protected int sizeOfBitmap(Object key, Bitmap value) {
		if (value != null && !value.isRecycled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				return value.getByteCount();
			}
			return value.getRowBytes() * value.getHeight();
		}
		// Null or recycled entries fall back to the default size of 1.
		return super.sizeOf(key, value);
	}

	@Override
	protected int sizeOf(Object key, Bitmap value) {
		return sizeOfBitmap(key, value);
	}

}
