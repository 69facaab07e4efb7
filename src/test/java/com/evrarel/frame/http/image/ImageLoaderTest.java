/*
 * Exercises ImageLoader under Robolectric with real bitmap decoding. Each test writes PNGs into a
 * temporary folder and builds EXACT-scaled requests with a grey placeholder. The shared listener
 * records every drawable it receives, and the main looper is polled until the expected number of
 * calls arrives. The tests expect a load that is not already in memory to call the listener twice:
 * first with the placeholder, then with the result. Reflection reaches the loader's singleton
 * field, executor and pendingRequests so tests can restart the loader and swap its thread pool.
 */
package com.evrarel.frame.http.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics mode, so that files are really decoded, sampled and cropped. The library needs
 * nothing of the app, so a plain Application stands in for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ImageLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private ImageTarget target;
    /**
     * Every drawable passed to the listener, in arrival order, across all loads in one test.
     */
    private final List<Drawable> results = new ArrayList<>();
    private final ImageCallbacks.LoadListener listener = new ImageCallbacks.LoadListener() {
        @Override
        public boolean onLoaded(ImageTarget target, Drawable result) {
            results.add(result);
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Restarting before and after each test keeps one test's loads and memory cache out of the
        // next test.
        restartLoader();
        context = RuntimeEnvironment.getApplication();
        target = new ImageTarget(new ImageView(context));
    }

    @After
    public void tearDown() throws Exception {
        restartLoader();
    }

    /**
     * ImageLoader is a process-wide singleton; a new one stands for a fresh app start. The old
     * one's loads, disk writes included, are let finish first.
     */
    private static void restartLoader() throws Exception {
        Field instance = ImageLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ImageLoader loader = (ImageLoader) instance.get(null);
        if (loader != null) {
            Field executor = ImageLoader.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ExecutorService pool = (ExecutorService) executor.get(loader);
            pool.shutdown();
            // Fails the test if the old loader's work takes longer than 10 seconds to finish.
            assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        }
        // With the field cleared, the next getInstance call builds a new loader.
        instance.set(null, null);
    }

    private File writePng(int width, int height, int color) throws Exception {
        return writePng(width, height, color, color);
    }

    /** The picture's right tenth is in the edge colour. */
    private File writePng(int width, int height, int color, int edge) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Canvas canvas = new Canvas(bitmap);
        // For a 400px-wide picture, the clip covers x 360..399, which is then painted in the edge
        // colour.
        canvas.clipRect(width - width / 10, 0, width, height);
        canvas.drawColor(edge);
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private ImageRequest request(File file, int width, int height) {
        // Uses whatever target is set at the time of the call, so replacing target before each
        // call gives each request its own view.
        ImageRequest request = new ImageRequest(target, Uri.fromFile(file), width, height);
        request.scaleType = ImageRequest.ScaleType.EXACT;
        request.loadListener = listener;
        request.placeholder = new ColorDrawable(Color.GRAY);
        return request;
    }

    /** Runs the main looper until the listener has been called count times. */
    private void waitForResults(int count) throws Exception {
        // Polls every 10ms for up to 10 seconds, idling the main looper so posted deliveries run;
        // the final assertion also fails if more calls arrived than expected.
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        assertTrue(drawable instanceof BitmapDrawable);
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void fileLoadsIntoViewAtRequestedSize() throws Exception {
        // Sampled to 200x200, then cropped to the middle 133x200 and scaled by 0.75.
        ImageRequest request = request(writePng(400, 400, Color.RED, Color.BLUE), 100, 150);
        ImageLoader.getInstance(context).load(request);
        // The placeholder is shown while the file is decoded off the main thread.
        assertSame(request.placeholder, target.getView().getDrawable());

        // Two calls are expected: the placeholder, then the decoded result.
        waitForResults(2);
        Bitmap bitmap = bitmapOf(target.getView().getDrawable());
        assertEquals(100, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(50, 75));
        // In the 200px sampled picture the blue edge covers x 180..199, while the middle crop
        // keeps x 33..166, so no blue survives at the right edge.
        assertEquals(Color.RED, bitmap.getPixel(95, 75));
    }

    @Test
    public void atMostFiveLoadsRunAtOnceAndAllAreShown() throws Exception {
        ImageLoader loader = ImageLoader.getInstance(context);
        // One worker: the loads after the first wait in its queue, not yet started.
        Field executor = ImageLoader.class.getDeclaredField("executor");
        executor.setAccessible(true);
        // Replaces the loader's pool with one thread so that the queued loads stay unstarted.
        executor.set(loader, Executors.newSingleThreadExecutor());
        List<ImageRequest> requests = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            target = new ImageTarget(new ImageView(context));
            requests.add(request(writePng(40, 40, Color.GREEN), 20, 20));
        }
        for (ImageRequest request : requests) {
            loader.load(request);
        }
        Field pending = ImageLoader.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        // Of the six loads, the loader is expected to pass five on and hold the sixth in
        // pendingRequests.
        assertEquals(1, ((List<?>) pending.get(loader)).size());
        // 12 = 6 loads × 2 listener calls each.
        waitForResults(12);
        assertEquals(Color.GREEN, bitmapOf(results.get(11)).getPixel(10, 10));
    }

    @Test
    public void bitmapLeavingTheMemoryCacheStaysDrawable() {
        Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The cache holds exactly one 10x10 ARGB bitmap (400 bytes), so putting "b" evicts "a".
        BitmapLruCache cache = new BitmapLruCache(shown.getByteCount());
        cache.put("a", shown);
        cache.put("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("a"));
        // Eviction must not recycle the bitmap, because a view may still be drawing it.
        assertFalse(shown.isRecycled());
    }

    @Test
    public void secondLoadComesFromMemoryThenDiskCache() throws Exception {
        File source = writePng(300, 300, Color.BLUE);
        ImageRequest first = request(source, 60, 60);
        ImageLoader.getInstance(context).load(first);
        waitForResults(2);
        Bitmap loaded = bitmapOf(results.get(1));

        // From memory: shown at once, no placeholder, the same bitmap.
        ImageLoader.getInstance(context).load(request(source, 60, 60));
        // A memory hit calls the listener once, right away, with no placeholder call first.
        assertEquals(3, results.size());
        assertSame(loaded, bitmapOf(results.get(2)));

        // From disk after a restart, with the source gone.
        restartLoader();
        // With the source deleted, the third load can be served only from the disk cache.
        assertTrue(source.delete());
        ImageRequest again = request(source, 60, 60);
        ImageLoader.getInstance(context).load(again);
        // 5 = the 3 earlier calls plus a placeholder and the disk result.
        waitForResults(5);
        Bitmap fromDisk = bitmapOf(results.get(4));
        assertEquals(60, fromDisk.getWidth());
        assertEquals(Color.BLUE, fromDisk.getPixel(30, 30));
    }

    @Test
    public void missingFileReachesListenerAsPlaceholder() throws Exception {
        File missing = new File(folder.getRoot(), "missing.png");
        ImageRequest request = request(missing, 100, 100);
        ImageLoader.getInstance(context).load(request);
        waitForResults(2);
        // A failed load hands the listener the placeholder instead of a bitmap.
        assertSame(request.placeholder, results.get(1));
        assertSame(request.placeholder, target.getView().getDrawable());
        // A failed load leaves nothing in the memory cache.
        assertNull(ImageLoader.getInstance(context).getCachedBitmap(request));
    }
}
