package com.evrarel.next.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.evrarel.next.R;
import com.evrarel.next.activity.EditActivity;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.launcher.ActivityLauncher;
import com.evrarel.next.receiver.AlarmStateManager;
import com.evrarel.next.service.WidgetService;

/**
 * Home-screen widget listing the enabled alarms. Its rows come from WidgetService
 * (AlarmWidgetService); a click on a row or on its remind icon comes back here as ADD_ITEM or
 * UN_REMIND with the row's AlarmTemplate in "extra_position".
 */
public class AlarmWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_ADD_ITEM = "com.evrarel.alarm.ADD_ITEM";
    public static final String ACTION_UN_REMIND = "com.evrarel.alarm.UN_REMIND";
    public static final String EXTRA_POSITION = "extra_position";

    /**
     * Makes the placed widgets load their rows again; AlarmTemplateDao calls it when alarms
     * change.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, AlarmWidgetProvider.class));
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent serviceIntent = new Intent(context, WidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data makes the intent of each widget distinct, so each gets its own factory.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
            views.setRemoteAdapter(R.id.widget_list, serviceIntent);
            views.setEmptyView(R.id.widget_list, R.id.widget_empty);
            // The rows' fill-in intents add the action and the template.
            PendingIntent template = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmWidgetProvider.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            views.setPendingIntentTemplate(R.id.widget_list, template);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // The remaining times are shown again on every periodic update.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AlarmTemplate item = intent.getParcelableExtra(EXTRA_POSITION);
        if (item == null) {
            return;
        }
        if (ACTION_ADD_ITEM.equals(intent.getAction())) {
            Intent edit = ActivityLauncher.buildIntent(context, EditActivity.class, item);
            edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(edit);
        } else if (ACTION_UN_REMIND.equals(intent.getAction())) {
            // The stored alarm is switched off, not the row's copy, which may be older.
            ContentResolver cr = context.getContentResolver();
            AlarmTemplate template = AlarmTemplateDao.findById(cr, item.id);
            if (template != null) {
                template.enabled = false;
                AlarmTemplateDao.update(cr, template);
                AlarmStateManager.cancelAlarm(context, template.id);
            }
        }
    }
}
