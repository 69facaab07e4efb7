/*
 * Recognises an image URI's scheme by its text prefix, maps it to a source category, and strips
 * the prefix to leave the scheme-specific part.
 */
package com.evrarel.frame.http.image;

import android.net.Uri;

public enum ImageScheme {
	HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS(
			"assets"), DRAWABLE("drawable"), PACKAGE("package"), APK("apk"), UNKNOWN(
			"");

	private String schemeName;
	private String prefix;

	private ImageScheme(String scheme) {
		this.schemeName = scheme;
		this.prefix = scheme + "://";
	}

	/**
	 * Returns the first constant in declaration order whose prefix starts the string; null or no
	 * match gives UNKNOWN.
	 */
	public static ImageScheme fromString(String uri) {
		if (uri != null) {
			for (ImageScheme scheme : values()) {
				if (scheme.hasPrefix(uri)) {
					return scheme;
				}
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * APK and UNKNOWN both fall to the default and report "unknown".
	 */
	public static String categoryOf(Uri uri) {
		String category;
		switch (fromString(uri.toString())) {
		case HTTP:
		case HTTPS:
			category = "internet";
			break;
		case FILE:
			category = "file";
			break;
		case CONTENT:
			category = "content";
			break;
		case ASSETS:
			category = "asset";
			break;
		case DRAWABLE:
			category = "drawable";
			break;
		case PACKAGE:
			category = "package";
			break;
		default:
			category = "unknown";
		}
		return category;
	}

	private boolean hasPrefix(String uri) {
		return uri.startsWith(prefix);
	}
	
	public String stripPrefix(String uri) {
        if (!hasPrefix(uri)) {
        	throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, schemeName));
        }
        return uri.substring(prefix.length());
    }
}
