/*
 * Loads images into views through one shared loader: load shows a memory-cached bitmap at once or
 * a placeholder, queues the request, and dispatchNext hands queued requests to a thread pool while
 * fewer than five loads run. Each LoadTask looks in memory, then on disk, then decodes, stores the
 * result in the memory cache, and posts its request to the main-thread handler. The handler
 * decrements the active count, shows whatever the memory cache now holds if the target still wants
 * this request, and starts the next queued one. The queues and the active count are touched only
 * from load, the handler and dispatchNext.
 */
package com.evrarel.frame.http.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.evrarel.frame.http.image.ImageCallbacks.BitmapDecoder;
import com.evrarel.frame.http.image.ImageCallbacks.FileDiskCache;
import com.evrarel.frame.http.image.ImageCallbacks.ImageDiskCache;
import com.evrarel.frame.http.image.ImageCallbacks.SampledBitmapDecoder;
import com.evrarel.frame.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ImageLoader {

	private static ImageLoader instance;

	private Context context;
	private ExecutorService executor;
	private BitmapLruCache memoryCache;
	private ArrayList<ImageRequest> pendingRequests;	// 等待发送的请求
	private ArrayList<ImageRequest> deferredRequests;
	private int maxConcurrentLoads;	// 最大并发量
	private int activeLoads;	// 正在加载的任务数
	/**
	 * When false, load checks the memory cache first and inserts new requests at the head of the
	 * queue, so the newest request is dispatched next; when true, requests are appended and the
	 * cache check is left to the task.
	 */
	private boolean lifo;
	
	private MainHandler mainHandler;
	private ImageDiskCache diskCache;
	private BitmapDecoder defaultDecoder;
	private Point screenSize;

	private ImageLoader() {
		// Capacity is a sixth of the heap limit in bytes, since BitmapLruCache sizes entries by
		// byte count; a 192 MB limit gives 32 MB.
		memoryCache = new BitmapLruCache((int) Runtime.getRuntime().maxMemory() / 6);
		pendingRequests = new ArrayList<>();
		deferredRequests = new ArrayList<>();
		maxConcurrentLoads = 5;
		activeLoads = 0;
		lifo = false;
		screenSize = new Point(0,0);
	}

	private ImageLoader(Context context) {
		this();
		this.context = context;
		screenSize = BitmapUtils.getScreenSize((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		this.executor = ThreadPools.createCachedPool();
		this.mainHandler = new MainHandler(this.context.getMainLooper());
		this.defaultDecoder = new SampledBitmapDecoder(context);
		this.diskCache = new FileDiskCache(context);
	}
	
	/**
	 * Lazily creates the one shared loader from the application context; later calls return it
	 * whatever context is passed.
	 */
	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	private void showBitmap(ImageRequest request, Bitmap bitmap) {
		showDrawable(request, new BitmapDrawable(context.getResources(), bitmap));
	}

	/**
	 * A listener that returns true takes over display; otherwise the drawable is set on the
	 * target's view.
	 */
	private void showDrawable(ImageRequest request, Drawable result) {
		boolean shown = false;
		if (request.loadListener != null) {
			shown = request.loadListener.onLoaded(request.target, result);
		}

		if (!shown) {
			request.target.getView().setImageDrawable(result);
		}
	}

	private class LoadTask implements Runnable {
		private ImageRequest request;

		LoadTask(ImageRequest request) {
			this.request = request;
		}
		
		private Bitmap loadBitmap() {
			Bitmap bitmap = null;
			// Skips all work and returns null when the target has since been bound to a different
			// request.
			if (request != null && (request == request.target.getRequest())) {
				boolean ok = true;
				boolean fromMemory = false;
				String key = request.getKeyPrefix();
				key += request.getCacheKeys(context)[0];
				bitmap = getBitmapForKey(key);
				if (bitmap != null) {
					fromMemory = true;
				} else if (request.cacheable) {
					if (request.diskCache != null) {
						bitmap = request.diskCache.load(request);
					}
					if (bitmap == null) {
						bitmap = diskCache.load(request);
					}
				}

				if (bitmap == null) {
					try {
						if (request.decoder != null) {
							bitmap = request.decoder.decode(request);
							if (bitmap == null) {
								bitmap = defaultDecoder.decode(request);
							}
						} else {
							bitmap = defaultDecoder.decode(request);
						}
					} catch (Exception e) {
						ok = false;
					}
				} else {
					// 来自缓存的图片无需再写入磁盘
					ok = false;
				}

				// Cache hits and failed decodes return null so cacheBitmap does not write them to
				// disk; the memory cache already holds any bitmap found, and that is what deliver
				// reads.
				if (bitmap != null) {
					if (!fromMemory) {
						putBitmapForKey(key, bitmap);
					}
					
					if (!ok) {
						bitmap = null;
					}
				}
			}
			
			return bitmap;
		}

		private void cacheBitmap(Bitmap bitmap) {
			// A request's own disk cache is tried first and the shared one only when it reports
			// false; save errors are ignored.
			if (bitmap != null && request.cacheable) {
				try {
					if (request.diskCache != null) {
						if (!request.diskCache.save(request, bitmap)) {
							diskCache.save(request, bitmap);
						}
					} else {
						diskCache.save(request, bitmap);
					}
				} catch (Exception e) {
				}
			}
		}
		
		@Override
		public void run() {
			Bitmap bitmap = loadBitmap();
			// The message is posted before the disk write, so the view is updated from the memory
			// cache without waiting; the write follows a 500 ms pause on this worker thread.
			mainHandler.sendMessage(mainHandler.obtainMessage(0, request));
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			
			cacheBitmap(bitmap);
		}
	}
	
	public Bitmap getCachedBitmap(ImageRequest request) {
		String[] keys = request.getCacheKeys(context);
		String key = request.getKeyPrefix() + keys[0];
		return getBitmapForKey(key);
	}

	public Bitmap getBitmapForKey(String key) {
		return memoryCache.get(key);
	}
	
	public Point getScreenSize() {
		return screenSize;
	}
	
	public void putBitmapForKey(String key, Bitmap bitmap) {
		// Storing the same instance again is skipped; a different bitmap replaces the old entry.
		if (memoryCache.get(key) != bitmap) {
			memoryCache.remove(key);
			memoryCache.put(key, bitmap);
		}
	}

	private class MainHandler extends Handler {
		MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ImageRequest request = (ImageRequest) msg.obj;
			// Each finished task frees one slot and starts at most one queued request, keeping the
			// active count at or below maxConcurrentLoads.
			activeLoads--;
			deliver(request);
			dispatchNext();
		}

	}

	private void dispatchNext() {
		// Starts at most one request per call, taking it from the head of the queue.
		if (activeLoads < maxConcurrentLoads && pendingRequests.size() > 0) {
			ImageRequest request = pendingRequests.get(0);
			// Counted here on the main thread, before the next dispatchNext can check it.
			activeLoads++;
			executor.execute(new LoadTask(request));
			pendingRequests.remove(request);
		}
	}

	private void deliver(ImageRequest request) {
		ImageTarget target = request.target;
		Bitmap bitmap = getCachedBitmap(request);

		// A target that has moved on to another request ignores this result; an empty cache
		// lookup, as after a failed decode, shows the placeholder.
		if (request == target.getRequest()) {
			if (bitmap != null) {
				showBitmap(request, bitmap);
			} else {
				showDrawable(request, request.placeholder);
			}
		}
	}

	public void load(ImageRequest request) {
		Bitmap bitmap = null;
		if (!lifo) {
			// 直接查找缓存
			bitmap = getCachedBitmap(request);
			if (bitmap != null) {
				showBitmap(request, bitmap);
				return;
			}
		}

		// The placeholder shows while the request waits; in lifo mode this happens even when the
		// bitmap is already in memory, which the task then finds.
		showDrawable(request, request.placeholder);

		if (lifo) {
			pendingRequests.add(request);
		} else {
			pendingRequests.add(0, request);
		}

		dispatchNext();
	}
}
