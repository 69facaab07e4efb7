/*
 * Supplies the pluggable pieces the loader uses for each request: a disk cache that maps a
 * request's two cache keys to files, a decoder that reads the request URI with a size-reducing
 * sample step and can centre-crop the result, and a listener hook for display. FileDiskCache
 * writes to the first key's file and reads whichever of the two files exists first.
 * SampledBitmapDecoder reads the stream twice, once for bounds and once for pixels, and relies on
 * mark and reset to rewind between the passes.
 */
package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.evrarel.frame.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageCallbacks {

	public static interface ImageDiskCache {
		/**
		 * Returns whether the save was handled; the loader falls back to its shared cache when a
		 * request's own cache returns false.
		 */
		boolean save(ImageRequest request, Bitmap bitmap) throws IOException;
		Bitmap load(ImageRequest request);
	}
	
	public static class FileDiskCache implements ImageDiskCache {
		
		private Context context;
		
		public FileDiskCache(Context context) {
			this.context =context;
		}

		@Override
		public boolean save(ImageRequest request, Bitmap bitmap) throws IOException {
			File[] files = getCacheFiles(request);
			if (files != null) {
				ImageFileStore.writeBitmap(files[0], bitmap);
			}
			// Reports success even when no files could be built, so a caller's fallback save never
			// runs for this cache.
			return true;
		}
		
		/**
		 * Builds two candidate files, each named by the key prefix plus one cache key; any
		 * exception, such as fewer than two keys, yields null so callers skip disk access.
		 */
		public File[] getCacheFiles(ImageRequest request) {
			File[] files = null;
			try {
				files = new File[2];
				String[] keys =request.getCacheKeys(context);
				files[0] = ImageFileStore.cacheFile(context, request.getKeyPrefix() + keys[0]);
				files[1] = ImageFileStore.cacheFile(context, request.getKeyPrefix() + keys[1]);
			} catch (Exception e) {
				files = null;
			}
			
			return files;
		}

		@Override
		public Bitmap load(ImageRequest request) {
			File[] files = getCacheFiles(request);
			if (files != null) {
				// The first key's file is the one save writes, so it is preferred; the second is
				// only a read fallback.
				if (files[0].exists()) {
					return ImageFileStore.decodeFile(files[0]);
				} else if (files[1].exists()){
					return ImageFileStore.decodeFile(files[1]);
				}
			}
			return null;
		}
	}
	
	
	public static interface BitmapDecoder {
		Bitmap decode(ImageRequest request);
	}
	
	public static class SampledBitmapDecoder implements BitmapDecoder {
		private Context context;
		private UriStreamOpener streamOpener;
		
		public SampledBitmapDecoder(Context context) {
			this.context = context;
			if (streamOpener == null) {
				streamOpener = new UriStreamOpener(context);
			}
		}
		
		/**
		 * Only EXACT changes the bitmap; other scale types return the source itself, which decode
		 * relies on when deciding whether to recycle.
		 */
		private Bitmap scaleBitmap(ImageRequest request, Bitmap src) {
			float srcWidth = src.getWidth();
			float srcHeight = src.getHeight();
			Bitmap dest = src;
			
			switch (request.scaleType) {
			case EXACT:{
				// Worked example: request 100x100, source 400x200. Ratio is max(0.25, 0.5) = 0.5,
				// the source region is the centred 200x200, dx/dy are 100/0, and the result is 100x100.
				float ratio = Math.max(request.width / srcWidth, request.height / srcHeight);
				Matrix matrix = new Matrix();
				matrix.setScale(ratio, ratio);

				int targetWidth = (int) Math.min(request.width / ratio, srcWidth);
				int targetHeight = (int) Math.min(request.height / ratio, srcHeight);

				int dx = (int) Math.max(srcWidth - targetWidth, 0) / 2;
				int dy = (int) Math.max(srcHeight - targetHeight, 0) / 2;
				
				dest = Bitmap.createBitmap(src, dx, dy, targetWidth, targetHeight, matrix, true);
			}
				break;
			}
			return dest;
		}
		
		@Override
		public Bitmap decode(ImageRequest request) {
			Bitmap bitmap = null;
			if (request != null) {
				if (request.uri == null) {
					throw new IllegalStateException("未设置CacheImage图片源Uri，如果使用Attach加载图片，请指定DecodeImageCallback");
				}

				BitmapFactory.Options options = BitmapUtils.createDecodeOptions();
				InputStream is = null;
				try {
					is = streamOpener.open(request.uri, request.extras);
					// Marks the whole readable length so the bounds pass can be rewound for the
					// pixel pass.
					is.mark(is.available());
					
					options.inJustDecodeBounds = true;
					options.inPreferredConfig = request.config;
					BitmapFactory.decodeStream(is, null, options);
					
					Point screenSize = ImageLoader.getInstance(context).getScreenSize();
					// Lower bound on the sample step so neither side stays more than 1.2 screens
					// large. Example: a 4000x3000 source on a 1080x1920 screen gives
					// floor(3000/2304)=1 and floor(4000/1296)=3, so at least 3.
					double screenSamples = Math.max(Math.floor(1.0 * options.outHeight / (screenSize.y * 1.2)),
							Math.floor(1.0 * options.outWidth / (screenSize.x * 1.2)));
					
					switch(request.scaleType) {
					case EXACT:
					case WRAP_VIEW:
						// A missing width or height ends the decode with null. Continuing the
						// example, a 200x200 EXACT request gives min(15, 20)=15 and max(3, 15)=15;
						// taking the smaller axis ratio keeps both sides at least the requested
						// size.
						if (request.width <= 0 || request.height <= 0) return null;
						double ratio = Math.min(Math.floor(1.0 * options.outHeight / request.height), 
								Math.floor(1.0 * options.outWidth / request.width));
						options.inSampleSize = (int) Math.max(screenSamples, ratio);
						break;
					case LIMIT_WIDTH:
						if (request.width <= 0) return null;
						options.inSampleSize = (int) Math.max(screenSamples, Math.floor(1.0 * options.outWidth / request.width));
						break;
					case LIMIT_HEIGHT:
						if (request.height <= 0) return null;
						options.inSampleSize = (int) Math.max(screenSamples, Math.floor(1.0 * options.outHeight / request.height));
						break;
					}

					try {
						// If the stream cannot rewind, the failure is ignored and decoding
						// proceeds without rewinding.
						is.reset();
					} catch (Exception e) {
						
					}

					options.inJustDecodeBounds = false;
					Bitmap decoded = BitmapFactory.decodeStream(is, null, options);
					bitmap = scaleBitmap(request, decoded);
					// Recycle only when scaleBitmap made a copy; otherwise decoded is the returned
					// bitmap.
					if (decoded != bitmap) {
						decoded.recycle();
					}
				} catch (Exception e) {
					// Any failure in opening, decoding or scaling is printed and leaves the result
					// null.
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
			
			return bitmap;
		}
	}

	public static interface LoadListener {
		/**
		 * Returning true means the listener has shown the result itself; false lets the loader set
		 * it on the target view.
		 */
		boolean onLoaded(ImageTarget target, Drawable result);
	}
}
