/*
 * Picks directories for photos and cached files and writes byte arrays to disk. createPhotoFile
 * tries the public DCIM folder, then DCIM/Camera, and otherwise falls back to getStorageDir.
 * getStorageDir uses the app folder on external storage only when writing, storage is mounted and
 * write permission is granted. Failing that, it uses the internal cache directory, then a fixed
 * path under the app's data folder. saveToCache resolves plain file names against that directory
 * and writes through writeBytes.
 */
package com.evrarel.next.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.evrarel.next.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtils {

    public final static String appDataPath = "Android/data/" + AppUtils.getAppPackageName();

    public static int maxWidth = 1500;
    public static int maxHeight = 720;

    public static int thumbMaxSize = 480;
    
    public static int jpegQuality = 100;

    public static File createPhotoFile(Context context) throws IOException {
        File dir;
        if (TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!dir.exists()) {
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
                if (!dir.exists()) dir = StorageUtils.getStorageDir(context, true);
            }
        } else {
            dir = StorageUtils.getStorageDir(context, true);
        }
        // createTempFile inserts a generated part between the prefix and the suffix, so each call
        // creates a new, empty file with a unique name.
        return File.createTempFile(
                "IMG_",         /* prefix */
                ".jpg",         /* suffix */
                dir             /* directory */
        );
    }

    public static File getStorageDir(Context context, boolean isWrite) {
        File dir;
        String storage;
        try {
            // Some environments throw here instead of returning a state; the empty state then
            // counts as unmounted, and internal storage is chosen.
            storage = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            storage = "";
        } catch (IncompatibleClassChangeError e) {
            storage = "";
        }

        if (isWrite && Environment.MEDIA_MOUNTED.equals(storage)
                && hasStoragePermission(context)) {
            dir = getAppCacheDir(context);
        } else
            dir = null;

        if (dir == null) {
            dir = context.getCacheDir();
        }

        if (dir == null) {
            // Last resort when getCacheDir returns null; this path is only built, not created.
            dir = new File("/data/data/" + context.getPackageName() + "/cache/");
        }
        return dir;
    }

	
	
	
	/**
	 * 保存字节数组到一个文件中
	 * 
	 * @param path
	 *            文件路径
	 * @param data
	 *            数组
	 */
	public static boolean writeBytes(String path, byte[] data) {
		FileOutputStream fos = null;
		File file = new File(path);
		// A failed create is only logged; the stream opened below either creates the file itself
		// or fails and returns false.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			fos = new FileOutputStream(file);
			// Opening without append mode replaces any previous contents of the file.
			fos.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static File getAppCacheDir(final Context context) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File cacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        // The .nomedia file keeps media scanners from indexing cached files. A failed mkdirs
        // returns null, so getStorageDir falls back to the internal cache.
        if (!cacheDir.exists()) {
            if (cacheDir.mkdirs()) {
                try {
                    new File(cacheDir, ".nomedia").createNewFile();
                } catch (IOException e) {
                    // ignored
                }
            } else {
                cacheDir = null;
            }
        }
        return cacheDir;
    }
	
	
	/**
	 * 保存数据到缓存文件中
	 * 
	 * @param name
	 *            文件名，如果包含路径则为文件绝对路径，否则为app默认路径
	 * @param data
	 *            需要保存的字节数据
	 * @return 是否保存成功
	 */
	public static boolean saveToCache(String name, byte[] data) {
		// A name containing a slash is used unchanged as the path, while a plain name such as
		// a.jpg becomes the storage directory followed by /a.jpg.
		if(!name.contains("/")){
			name = getStorageDir(BaseApplication.getContext(), true).getAbsolutePath() + "/" + name;
		}
		return writeBytes(name, data);
	}

	/**
	 * Returns true if we can save to the external storage
	 */
	private static boolean hasStoragePermission(Context context)
	{
		return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}
}
