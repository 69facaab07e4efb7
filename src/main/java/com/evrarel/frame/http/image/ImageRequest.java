package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.security.MessageDigest;

/**
 * One image to load into a target: where it comes from, the size it is decoded at and how it is
 * cached. Creating a request binds it to its target, so an older request for the same view is
 * dropped by ImageLoader.
 */
public class ImageRequest {

	public static enum ScaleType {
		/** Cropped and scaled to exactly width x height. */
		EXACT,
		/** Sampled down while both sides stay at or above width x height. */
		WRAP_VIEW,
		/** Sampled down while the width stays at or above width. */
		LIMIT_WIDTH,
		/** Sampled down while the height stays at or above height. */
		LIMIT_HEIGHT
	}

	public Uri uri;	// file://, content://, http(s)://, assets://, drawable://<id>, package://, apk://
	public Object extras;	// handed to UriStreamOpener; for http(s), a Map of request headers
	public int width;
	public int height;
	public ScaleType scaleType = ScaleType.WRAP_VIEW;
	public Bitmap.Config config = Bitmap.Config.ARGB_8888;
	public ImageTarget target;
	public ImageCallbacks.LoadListener loadListener;
	public boolean cacheable = true;	// kept in the disk cache
	public ImageCallbacks.ImageDiskCache diskCache;	// tried before ImageLoader's own
	public ImageCallbacks.BitmapDecoder decoder;	// used instead of the sampled decoder
	public Drawable placeholder;	// shown while loading and when loading fails

	public ImageRequest(ImageTarget target, Uri uri, int width, int height) {
		this.target = target;
		this.uri = uri;
		this.width = width;
		this.height = height;
		target.setRequest(this);
	}

	/**
	 * The primary key names the uri with its extras, the secondary one the uri alone. Both are
	 * usable as file names.
	 */
	public String[] getCacheKeys(Context context) {
		String source = String.valueOf(uri);
		return new String[] { md5(extras == null ? source : source + "#" + extras), md5(source) };
	}

	/**
	 * The same source decoded at another size or scale type is another bitmap.
	 */
	public String getKeyPrefix() {
		return scaleType + "_" + width + "x" + height + "_" + config + "_";
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(text.hashCode());
		}
	}
}
