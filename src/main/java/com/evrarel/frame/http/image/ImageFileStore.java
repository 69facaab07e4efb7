package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The disk side of the image cache: files under the app's cache directory.
 */
public class ImageFileStore {

	private static final String CACHE_DIR = "images";

	public static File cacheFile(Context context, String name) {
		File dir = new File(context.getCacheDir(), CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}

	/**
	 * Bitmaps with alpha are kept as PNG, the others as JPEG. A half-written file is deleted.
	 */
	public static void writeBitmap(File file, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		boolean written = false;
		try {
			if (bitmap.hasAlpha()) {
				written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		} finally {
			out.close();
			if (!written) {
				file.delete();
			}
		}
		if (!written) {
			throw new IOException("Cannot write " + file);
		}
	}

	/**
	 * Null when the file cannot be read or decoded.
	 */
	public static Bitmap decodeFile(File file) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
