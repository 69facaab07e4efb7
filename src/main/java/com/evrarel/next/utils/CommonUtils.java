/*
 * Collects static helpers for screen metrics, view offsets, time and duration formatting, image
 * sizing and compression, file copying, audio duration lookup, sharing and text cleanup. Most
 * methods stand alone, with a few links between them. saveCompressedImage names its files with
 * formatTimestamp(currentTimeSeconds()) under getImageDir. getAudioDuration floors its result
 * through clampToMinimum, getCachedDuration formats through formatDuration, and getImageSize
 * combines getExifOrientation with getScreenWidth. The static durationCache is the one piece of
 * shared state that a method both reads and writes.
 */
package com.evrarel.next.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evrarel.next.R;
import com.evrarel.next.bean.AlarmTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class CommonUtils {
	/**
	 * Resolved once, when the class loads, from the primary external storage directory;
	 * getTempFilePath builds its paths from it.
	 */
	public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Maps an audio file path to its formatted "mm:ss" duration so getCachedDuration creates a
	 * MediaPlayer at most once per path that loads successfully.
	 */
	static Map<String, String> durationCache = new HashMap<String,String>();
	static Map<String,Integer> valueCache = new HashMap<String,Integer>();
	
	/**
	 * Raises any value of 1000 or less to 1000, so 0 or a negative duration becomes 1000 while
	 * 1500 passes through unchanged.
	 */
	public final static int clampToMinimum(int duration) {
		return (duration > 1000) ? duration : 1000;
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
	}
	
	/**
	 * Returns the view's window position minus the container's, so a view 30 px right of its
	 * container's origin gives x = 30.
	 */
	public static Point getRelativeOffset(View container, View view) {
		int[] loc = {0,0};
		view.getLocationInWindow(loc);
		Point result = new Point(loc[0], loc[1]);
		// The same array is reused for the container, so the view's position must be copied into the
		// Point first.
		container.getLocationInWindow(loc);
		result.offset(-loc[0], -loc[1]);
		return result;
	}

	/**
	 * Integer division truncates, so 1999 ms past a second still yields that second.
	 */
	public static Long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Splits the millis into whole minutes and leftover seconds and pads each to two digits:
	 * 125000 ms gives 2 min and 5 s, so "02:05". Minutes are not wrapped into hours, so 3600000 ms
	 * gives "60:00", and zero or negative input returns "00:00".
	 */
	public static String formatDuration(long millis) {
		if(millis>0){
		long secs = (millis / 1000) % 60;
		long mins = (millis / 1000) / 60;
		return new StringBuilder().append((mins >= 10)?mins:("0"+mins))
										.append(":")
										.append((secs >= 10)?secs:("0"+secs))
										.toString();
		}else{
			return "00:00";
		}
	}
	
	/**
	 * Writes a width-limited, JPEG-compressed copy (quality 60) into the private image directory
	 * under a name made of the minute timestamp plus a random number from 0 to 999. Returns the
	 * new path only when decoding produced a bitmap, and null otherwise, including when opening
	 * the output fails first.
	 */
	public static String saveCompressedImage(Context context, int width, String imageUri) {
		Random random = new Random();
		FileOutputStream out;
		String filepath = null;
		Bitmap bitmap = null;
		try {
			filepath = concat(getImageDir(context), "/", CommonUtils.formatTimestamp(CommonUtils.currentTimeSeconds()), random.nextInt(1000), ".jpg");
			File file = new File(filepath);
			if (file.exists()) {
				file.delete();
			}
			
			out = new FileOutputStream(file);
			bitmap =  BitmapUtils.decodeBitmap(context, imageUri, width);
			if (bitmap != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
			}
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap==null?null:filepath;
	}
	
	/**
	 * Each part is appended with its string form, so a null element becomes "null"; a null array
	 * yields "".
	 */
	public static String concat(Object... parts) {
		StringBuffer buffer = new StringBuffer();
		if (parts != null) {
			for (Object part : parts) {
				buffer.append(part);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Groups alarms by their enabled flag, sorts each group with the comparator and returns
	 * disabled alarms before enabled ones. Because the disabled group is inserted at index 0 and
	 * the enabled group is appended, that order holds whichever group the HashMap yields first.
	 */
	public static List<AlarmTemplate> sortAlarms(final List<AlarmTemplate> alarms, Comparator comparator){
		Map<Boolean,List<AlarmTemplate>> alarmsMap = new HashMap<Boolean, List<AlarmTemplate>>();
		List<AlarmTemplate> newAlarms = new ArrayList<AlarmTemplate>();
		
		for(AlarmTemplate alarm:alarms){
			if(alarmsMap.containsKey(alarm.enabled)){
				alarmsMap.get(alarm.enabled).add(alarm);
			}else{
				List<AlarmTemplate> group = new ArrayList<AlarmTemplate>();
				group.add(alarm);
				alarmsMap.put(alarm.enabled, group);
			}
		}
		
		for (Map.Entry<Boolean, List<AlarmTemplate>> entry:alarmsMap.entrySet()) {
			if(!entry.getKey()){
				  Collections.sort(entry.getValue(),comparator);
				  newAlarms.addAll(0,entry.getValue());
			}else{
				  Collections.sort(entry.getValue(),comparator);
				  newAlarms.addAll(entry.getValue());
			}	
		}
		
		LogUtils.debugWithTag("!!!!!!!!!!!!!!!!!!", "newAlarms = "+newAlarms.size());
		return newAlarms;
	}
	
	/**
	 * Maps the EXIF orientation tag to a clockwise rotation of 90, 180 or 270 degrees. An
	 * unreadable file, a missing tag or any other orientation value, including mirrored ones,
	 * yields 0.
	 */
	public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        }
        return degree;
    }
	
	/**
	 * Returns "_width" and "_height" display sizes for an image, either from a drawable resource
	 * or from a file path.
	 */
	public static Map<String,Integer> getImageSize(Context context,String uri){
		float y = 0;
		float x = 0;
		int resId = 0;
		// Values starting with "R" name a drawable by the text after their first 11 characters,
		// and "image_null" maps to a fixed placeholder; only real file paths are checked for EXIF
		// rotation.
		if(uri.startsWith("R")||"image_null".equals(uri)){
			if(uri.startsWith("R")){
				resId = context.getResources().getIdentifier(uri.substring(11, uri.length()), "drawable", context.getPackageName());
			}else{
				resId = R.drawable.img_null;
			}
		}else{
			// x briefly holds the rotation in degrees; it is overwritten with the decoded width
			// below.
			x = getExifOrientation(uri);
		}
		// 1 when the image is not turned sideways (0 or 180 degrees), which picks height/width as
		// the aspect ratio; for 90 or 270 the ratio is inverted.
		int upright = (x == 0 || x == 180) ? 1 : 0;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		opt.inJustDecodeBounds = true;
		if(uri.startsWith("R")||"image_null".equals(uri)){
			BitmapFactory.decodeResource(context.getResources(), resId, opt);
		}else{
			BitmapFactory.decodeFile(uri, opt);
		}
		x = opt.outWidth;
		y = opt.outHeight;
		// Available width is the screen width minus the edit_height dimension.
		int maxWidth = CommonUtils.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.edit_height);
		Map<String,Integer> map =new HashMap<String,Integer>();
		
		// Wide images shrink to maxWidth: with maxWidth 600 an upright 1200x800 image becomes
		// 600x400. Images narrower than a third of maxWidth grow to that third, so a 100x50 image
		// becomes 200x100. Anything between keeps its decoded size.
		if(x > maxWidth){
			float ratio = upright!=0?(y / x):(x / y);
			float width = maxWidth;
			float height = width * ratio;
			map.put("_width", (int)width);
			map.put("_height", (int)height);
		}else if(x < maxWidth/3){
			float ratio = upright!=0?(y / x):(x / y);
			float width = maxWidth/3;
			float height = width * ratio;
			map.put("_width", (int)width);
			map.put("_height", (int)height);
		}else{
			map.put("_width", (int)x);
			map.put("_height", (int)y);
		}
		return map;
	}
	
	 /**
	  * The Activity must grant the vibrate permission for the Vibrator call to take effect.
	  */
	 public static void vibrate(Activity context, long millisecond) {
		 Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			 vibrator.vibrate(millisecond);
	 }
	 
	 /**
	  * Any exception, such as a missing input service, is swallowed so showing the keyboard never
	  * fails the caller.
	  */
	 public static void showKeyboard(Context context,View view) {
	        try {
	            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.showSoftInput(view, 0);
	        } catch (Exception e) {
	        }
    }

	 /**
	  * Sends the file as an "audio/amr" stream through a system chooser. FLAG_ACTIVITY_NEW_TASK
	  * lets this start from a non-Activity context, and a failure to launch is ignored.
	  */
	 public static void shareAudio(Context context,String title, String text, String path) {
		 	final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
		    shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);  
		    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		    shareIntent.setType("audio/amr");
		    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		    final Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.domo_share_by));  
		    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		    try {  
		        context.startActivity(chooserIntent);  
		    } catch (Exception e) {  
		    }  
		}
	 
	 /**
	  * Only regular files are removed; directories and missing paths are left alone.
	  */
	 public static void deleteFile(File file) {
			if (file.exists() && file.isFile()) {
				file.delete();
			}
	}
	 
	 /**
	  * Null or empty paths count as absent instead of being turned into a File.
	  */
	 public static boolean fileExists(String path) {
		 if(TextUtils.isEmpty(path)){
			 return false;
		 }else{
			return new File(path).exists();
		 }
		 
	 }
	 
	 /**
	  * Copies the source in 1024-byte chunks.
	  */
	 public static boolean copyFile(String source, String dest, boolean overwrite) {  
	        File sourceFile = new File(source);  
	        FileInputStream input = null;  
	        FileOutputStream output = null;  
	        boolean result = false;
	        if (sourceFile.exists() && sourceFile.isFile()) {  
	            File destFile = new File(dest);  
	            if(destFile.exists()) {   
	                if(overwrite) {  
	                    new File(dest).delete();  
	                } else {
	                    return result;
	                }
	            } else {  
	                // Missing parent directories are created only when the destination does not
	                // yet exist, and the copy gives up if they cannot be made.
	                if(!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {  
	                    return result;
	                }  
	            }  
	            try {  
	                input = new FileInputStream(sourceFile);  
	                output = new FileOutputStream(destFile);  
	                byte data[] = new byte[1024];  
	                int read = -1;  
	                while((read=input.read(data)) != -1) {  
	                    output.write(data, 0, read);  
	                }
	                // Returns false if the source is missing or not a plain file, if the destination
	                // exists and overwrite is false, or if opening, reading or writing throws.
	                result = true;
	            } catch(FileNotFoundException e) {  
	            } catch(IOException e) {  
	            } finally {  
	                // The output is closed before the input.
	                try {  
	                    if(null != output) {  
	                        output.close();  
	                        output = null;  
	                    }  
	                    if(null != input) {  
	                        input.close();  
	                        input = null;  
	                    }  
	                } catch(IOException e) {  
	                    e.printStackTrace();  
	                }  
	            }  
	        }  
	        return result;
	    }
	 
	 /**
	  * The context is cast to Activity, so passing any other Context throws ClassCastException.
	  */
	 @SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context){
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			return displayMetrics.heightPixels;
		}
		
	/**
	 * Returns 0 when the file does not exist; otherwise the player's reported duration in ms,
	 * raised to at least 1000 by clampToMinimum.
	 */
	public static long getAudioDuration(String filepath) {
		MediaPlayer mp = null;
		int duration = 0;
		if(fileExists(filepath)){
			mp = new MediaPlayer();
			// The path is trimmed before opening, though fileExists above tested the untrimmed
			// string.
			File file = new File(filepath.trim());
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// The player's duration is read only after prepare; the stream is closed in
				// finally whether or not preparing succeeded.
				mp.reset();
				mp.setDataSource(fis.getFD());
				mp.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (IOException e) {
				}
			}
			duration = mp.getDuration();
			mp.release();
			duration = clampToMinimum(duration);
		}
		return duration; 
	}
	
	/**
	 * nextInt(9) yields 0 to 8, so each character is one of the nine letters 'a' through 'i'.
	 */
	public static String randomString(int length){
		char[] name = new char[length];
		Random random = new Random();
	    for(int i = 0; i < length; i++){
	        name[i] = (char)('a'+(random.nextInt(9)));
	    }
	    return new String(name);
	}
	
	/**
	 * Takes seconds, multiplies back to millis and formats in the default time zone, for example
	 * "2020-01-31_14-05"; the underscore and hyphens keep the result usable in file names.
	 */
	public static String formatTimestamp(long timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date(timestamp * 1000));
	}
	

	/**
	 * Returns null for a null path. A cached value is returned directly; otherwise
	 * MediaPlayer.create loads the file and the formatted result is stored. When the player cannot
	 * be created, "00:00" is returned and nothing is cached, so the next call tries again.
	 */
	public static String getCachedDuration(Context context,String filepath){
		if(filepath!=null&&durationCache != null){
		String result = durationCache.get(filepath);
		if(result == null||TextUtils.isEmpty(result)){
			MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(new File(filepath)));
			if(mp!=null){
				int duration = mp.getDuration();
				mp.release();
				result = formatDuration(duration);
				durationCache.put(filepath, result);
			}
		}
		if(result == null){
			result = "00:00";
		}
		return result;
		}else{
			return null;
		}
	}
	
	/**
	 * 将int转化为16进制，小于16时前面补0。
	 */
	public static String toHex(int value){
		return (value>=16)?Integer.toHexString(value):("0"+Integer.toHexString(value));
	}
	
	/**
	 * getDir creates the app-private "image" directory if needed and returns its absolute path.
	 */
	public static String getImageDir(Context context) {
		return context.getDir("image", Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	/**
	 * Each CR and each LF is removed on its own, so "a\r\nb" becomes "ab"; null stays null.
	 */
	public static String stripLineBreaks(String text) {
		return (text != null) ? Pattern.compile("\\r|\n").matcher(text).replaceAll("") : null;
	}
	
	public static String getVoiceDir(Context context) {
		return context.getDir("voice", Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	/**
	 * Unlike stripLineBreaks, each break becomes a space and null becomes "": "a\r\nb" turns into
	 * "a  b", with two spaces.
	 */
	public static String flattenLines(String input) {
		if (input != null) {
			return Pattern.compile("\\r|\n").matcher(input).replaceAll(" ");
		} else {
			return "";
		}
	}
	
	/**
	 * Resolves the theme's actionBarSize attribute to pixels, defaulting to 0 when it is unset.
	 * The TypedArray is recycled after the value is read.
	 */
	public static int getActionBarSize(Context context) {
		final TypedArray styledAttributes = 
			context
				.getTheme()
				.obtainStyledAttributes(new int[] { R.attr.actionBarSize });
		int actionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
		return actionBarSize;
	}
	
	/**
	 * Returns "" when external storage is not mounted. An empty title yields the temp directory
	 * path without creating it; otherwise that directory is created and the file path returned,
	 * but the file itself is not created.
	 */
	public static String getTempFilePath(String title) {
		final String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)){
			return "";
		}
		File file = new File(CommonUtils.concat(storageRoot, "/", "Remind", "/", ".temp", "/", title));
		if (TextUtils.isEmpty(title)) {
			return file.getParentFile().getAbsolutePath();
		} else {
			if (file.getParentFile().exists() == false) {
				file.getParentFile().mkdirs();
			}
			return file.getAbsolutePath();
		}
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 when the
	 * identifier does not resolve.
	 */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = 0;
		if (id > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(id);
		}
		return statusBarHeight;
	}
	

}
