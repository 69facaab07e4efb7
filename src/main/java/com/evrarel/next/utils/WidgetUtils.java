/*
 * Computes how far an app widget's content should shrink to fit the size the launcher reports, and
 * whether the widget has usable height. getWidthScale is the entry point: it reads the widget
 * options bundle, fetching it from AppWidgetManager when none is passed, and derives a width
 * ratio. When the reported height falls below the design minimum, it also takes getHeightScale and
 * keeps the smaller factor. Both scales are capped at 1.0, so content is only shrunk.
 */
package com.evrarel.next.utils;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.evrarel.next.R;

public class WidgetUtils {
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static float getWidthScale(Context context,Bundle opts,int appWidgetId) {
		float scale = 1.0f;
		
		if (opts == null) {
			
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			if (manager == null) {
				return scale;
			}
			else {			
				opts = manager.getAppWidgetOptions(appWidgetId);
			}
		}
		
		if (opts == null) {
			
			return scale;
		}
		
		int minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		
		// Early termination when no min width is reported
		if (minWidth == 0) return scale;
		
		Resources res = context.getResources();
		float density = res.getDisplayMetrics().density;
		// Reported widths are in dp and are converted to pixels before dividing by the design
		// width: 110 dp at density 2 over a 250 px dimension gives 0.88.
		scale =
			(minWidth * density)
			/ res.getDimension(R.dimen.min_widget_width);
		
		int minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		
		if (minHeight > 0) {
			
			if ((minHeight * density) < res.getDimension(R.dimen.min_widget_height))
				scale = Math.min(scale, getHeightScale(context, opts, appWidgetId));
		}
		
		return (scale > 1.0f) ? 1.0f : scale;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean hasMinHeight(Context context,int appWidgetId,float scale) {
		
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		
		if (manager != null) {
			
			Bundle opts = manager.getAppWidgetOptions(appWidgetId);
			if (opts != null) {
				
				boolean result = true;
				
				Resources res = context.getResources();
				
				int orientation = res.getConfiguration().orientation;
				
				int height = opts.getInt(orientation == Configuration.ORIENTATION_PORTRAIT ?
						AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				
				if (height != 0) {
					
					float density = res.getDisplayMetrics().density;
					
					result = (height * density) > 10 ? true : false;
				}
				
				return result;
			}
			
			return true;
		}
		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static float getHeightScale(Context context,Bundle opts,int appWidgetId) {
		float scale = 1.0f;
		
		if (opts == null) {
			
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			if (manager == null) {
				return scale;
			}
			else {			
				opts = manager.getAppWidgetOptions(appWidgetId);
			}
		}
		
		if (opts == null) {
			
			return scale;
		}
		
		int minHeight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		
		// Early termination when no min height is reported
		if (minHeight == 0) return scale;
		
		Resources res = context.getResources();
		
		float density = res.getDisplayMetrics().density;
		
		final float textHeight = 16.2f;
		
		// the contents will be scaled to this factor
		if (res.getDimension(R.dimen.min_widget_height) - textHeight > 0) {
			
			// A fixed 16.2 px text height is left unscaled: 40 dp at density 2 with a 100 px
			// design height gives (80 - 16.2) / (100 - 16.2), about 0.76.
			scale =
				( (minHeight * density) - textHeight)
				/ (res.getDimension(R.dimen.min_widget_height) - textHeight);
		}
		
		return (scale > 1.0f) ? 1.0f : scale;
	}

}
