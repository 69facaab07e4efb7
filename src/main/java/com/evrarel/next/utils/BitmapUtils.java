/*
 * Loads images from a file path or a drawable resource at reduced size and turns them upright.
 * decodeBitmap first reads the EXIF rotation for files. It then measures the image with a
 * bounds-only decode and decodes it again with an integer sample size. Finally it hands the result
 * to scaleAndRotate, which applies the exact scale and the rotation. When recycle is true,
 * scaleAndRotate frees the source it was given, so callers must not use that bitmap afterwards.
 */
package com.evrarel.next.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;

public class BitmapUtils {
	

	/**
	 * Maps the EXIF orientation tag to degrees. Flipped or transposed orientations, a missing tag
	 * and any read failure all give 0.
	 */
	private static int getExifRotation(final String path) {
		try {
			final ExifInterface exif = new ExifInterface(path);

			final int attr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			if (attr == ExifInterface.ORIENTATION_ROTATE_90) return 90;
			if (attr == ExifInterface.ORIENTATION_ROTATE_270) return 270;
			if (attr == ExifInterface.ORIENTATION_ROTATE_180) return 180;

			return 0;
		} catch (final IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 * A bitmap can report a null config, and createBitmap needs a real one, so ARGB_8888 is used
	 * in that case.
	 */
	private static Bitmap.Config getConfigOrDefault(final Bitmap bitmap) {
		final Bitmap.Config config = bitmap.getConfig();
		return config == null ? Bitmap.Config.ARGB_8888 : config;
	}
	
	
	/**
	 * Decodes a bitmap from a file path, or from a drawable resource when the
	 * uri starts with "R" (the resource name follows the first 11 characters),
	 * scaled so its displayed width is at most maxSize.
	 */
	public static Bitmap decodeBitmap(Context context,String uri, int maxSize) {
		if (TextUtils.isEmpty(uri))
			return null;
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = null;
			int scale = 1;
			int rotate = 0;
			int resourceId = 0;
			if(!uri.startsWith("R")){
				rotate = getExifRotation(uri);
			}else{
				resourceId = context.getResources().getIdentifier(uri.substring(11, uri.length()), "drawable", context.getPackageName());
			}
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if(!uri.startsWith("R")){
				BitmapFactory.decodeFile(uri, options);
			}else{
				BitmapFactory.decodeResource(context.getResources(), resourceId, options);
			}
			options.inSampleSize = 1;
			options.inJustDecodeBounds = false;
			// At 90 or 270 degrees the displayed width is the stored height, so the limit is
			// checked against that side.
			boolean upright = rotate == 0 || rotate == 180;
			int bitmapSize = upright ? options.outWidth : options.outHeight;

			// A failed bounds decode leaves outWidth negative, and then null is returned.
			if (options.outWidth >= 0) {
				if (bitmapSize > maxSize) {
					// Integer division: a 3000-wide image with maxSize 1000 gets inSampleSize 3,
					// while 1500 gets 1, leaving the whole reduction to the later scale. A maxSize
					// of 0 throws here, and the catch turns that into a null result.
					scale = bitmapSize / maxSize;
					options.inSampleSize = scale;
				}
				
				options.inJustDecodeBounds = false;
				Bitmap decoded;
				if(!uri.startsWith("R")){
					decoded = BitmapFactory.decodeFile(uri, options);
				}else{
					decoded = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
				}
				// outWidth now holds the sampled size, so this ratio finishes the reduction: 3000
				// sampled by 3 gives 1000 and a ratio of 1. Capping the ratio at 1 keeps small
				// images from being enlarged.
				float newSize = (float) maxSize / (upright ? options.outWidth : options.outHeight);
				
				if (newSize > 1) newSize = 1;
				
				// If the decode returns null, scaleAndRotate throws, and the catch below turns
				// that into a null result.
				bitmap = scaleAndRotate(decoded, newSize, rotate, true);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Scales the bitmap by newSize and rotates it by angle (0, 90, 180 or 270),
	 * recycling the source when recycle is set and a new bitmap was created.
	 */
	public static Bitmap scaleAndRotate(final Bitmap bitmap, final float newSize, final int angle, boolean recycle) {
		// Rounded target size: a 1001×500 bitmap at 0.5 becomes 501×250.
		int w = Math.round(bitmap.getWidth() * newSize);
		int h = Math.round(bitmap.getHeight() * newSize);

		final boolean sizeChanged = w != bitmap.getWidth() || h != bitmap.getHeight();

		if (sizeChanged || angle != 0) {
			final Bitmap newBitmap;

			// 90 and 270 swap the output width and height.
			if (angle != 0 && angle != 180) {
				newBitmap = Bitmap.createBitmap(h, w, getConfigOrDefault(bitmap));
			} else {
				newBitmap = Bitmap.createBitmap(w, h, getConfigOrDefault(bitmap));
			}

			final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			final Canvas canvas = new Canvas(newBitmap);

			// The scale is applied before the rotation, so the draw offsets below are in source
			// pixels.
			canvas.scale(newSize, newSize);

			if (angle == 0) {
				canvas.drawBitmap(bitmap, 0, 0, paint);
			} else {
				canvas.rotate(angle);

				if (angle == 90) {
					// After a 90° turn, the source must be drawn one source height above the
					// origin so that it lands inside the canvas.
					canvas.drawBitmap(bitmap, 0, -bitmap.getHeight(), paint);
				} else if (angle == 180) {
					canvas.drawBitmap(bitmap, -bitmap.getWidth(), -bitmap.getHeight(), paint);
				} else if (angle == 270) {
					canvas.drawBitmap(bitmap, -bitmap.getWidth(), 0, paint);
				}
			}

			// The caller must drop its reference to the source once it has been recycled here.
			if (recycle && newBitmap != bitmap) bitmap.recycle();

			return newBitmap;
		} else {
			return bitmap;
		}
	}
	
	

}
