package com.evrarel.frame.http.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens the bytes of an image uri for each ImageScheme. The stream supports mark/reset over its
 * whole length (available() covers it), so the decoder can read the bounds first and then the
 * pixels.
 */
public class UriStreamOpener {

	private static final int TIMEOUT = 15000;

	private Context context;

	public UriStreamOpener(Context context) {
		this.context = context;
	}

	public InputStream open(Uri uri, Object extras) throws IOException {
		String uriString = uri.toString();
		switch (ImageScheme.fromString(uriString)) {
		case HTTP:
		case HTTPS:
			return openHttp(uriString, extras);
		case CONTENT:
			return new BufferedInputStream(context.getContentResolver().openInputStream(uri));
		case ASSETS:
			return new BufferedInputStream(context.getAssets().open(ImageScheme.ASSETS.stripPrefix(uriString)));
		case DRAWABLE:
			// drawable://<resource id>
			int id = Integer.parseInt(ImageScheme.DRAWABLE.stripPrefix(uriString));
			return new BufferedInputStream(context.getResources().openRawResource(id));
		case PACKAGE: {
			// package://<package name>: the icon of an installed app.
			PackageManager pm = context.getPackageManager();
			try {
				return toStream(pm.getApplicationIcon(ImageScheme.PACKAGE.stripPrefix(uriString)));
			} catch (PackageManager.NameNotFoundException e) {
				throw new IOException(e);
			}
		}
		case APK: {
			// apk://<path of an apk file>: the icon of that apk.
			String path = ImageScheme.APK.stripPrefix(uriString);
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(path, 0);
			if (info == null) {
				throw new IOException("Not an apk: " + path);
			}
			ApplicationInfo app = info.applicationInfo;
			app.sourceDir = path;
			app.publicSourceDir = path;
			return toStream(app.loadIcon(pm));
		}
		case FILE:
		default:
			// file:// and plain paths.
			return new BufferedInputStream(new FileInputStream(uri.getPath()));
		}
	}

	/**
	 * The whole body is read at once, because a network stream's available() is only what has
	 * arrived so far. extras may be a Map of request headers.
	 */
	private InputStream openHttp(String url, Object extras) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (extras instanceof Map) {
			for (Map.Entry<?, ?> header : ((Map<?, ?>) extras).entrySet()) {
				conn.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			}
		}
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new ByteArrayInputStream(out.toByteArray());
		} finally {
			conn.disconnect();
		}
	}

	private static InputStream toStream(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
				Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		bitmap.recycle();
		return new ByteArrayInputStream(out.toByteArray());
	}
}
