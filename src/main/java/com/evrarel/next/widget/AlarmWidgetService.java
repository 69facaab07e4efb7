/*
 * Supplies rows for a collection app widget, one per enabled alarm, showing the alarm time and the
 * time remaining until it rings. WidgetData fills the shared templates list from the alarm content
 * provider, sorted by next trigger time. It does this once when constructed and again on every
 * onDataSetChanged, which then refreshes the width scale. getViewAt builds each row from that list
 * and attaches fill-in intents for the whole row and for the remind icon. getCount reports no rows
 * while WidgetUtils finds the widget too short for the current scale.
 */
package com.evrarel.next.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evrarel.next.R;
import com.evrarel.next.alarm.AlarmCalculator;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.data.Defaults;
import com.evrarel.next.data.AlarmTemplateDao;
import com.evrarel.next.utils.AppUtils;
import com.evrarel.next.utils.DateUtils2;
import com.evrarel.next.utils.WidgetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmWidgetService implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private ArrayList<AlarmTemplate> templates = new ArrayList<AlarmTemplate>();
    /**
     * This is 0 when the launching intent carries no widget id.
     */
    private int appWidgetId = 0;
    /**
     * The width scale starts at 1.0 and is recomputed after each reload. getCount passes it to the
     * minimum-height check.
     */
    private float scale = 1.0f;
    private WidgetData widgetData;
    public AlarmWidgetService(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // Created after context is set, because createViews reads the outer context field. Its
        // constructor loads the list right away.
        this.widgetData = new WidgetData(context);
    }

    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews views = widgetData.createViews(position);
        if (views == null) return null;
        AlarmTemplate template = templates.get(position);
        Intent intent = new Intent();
        intent.setAction(AlarmWidgetProvider.ACTION_ADD_ITEM);
        // The widget host merges each fill-in intent with the collection's pending-intent
        // template. The whole alarm travels as the extra.
        intent.putExtra(AlarmWidgetProvider.EXTRA_POSITION, template);
        views.setOnClickFillInIntent(R.id.widget_item, intent);

        Intent remindIntent = new Intent();
        remindIntent.setAction(AlarmWidgetProvider.ACTION_UN_REMIND);
        remindIntent.putExtra(AlarmWidgetProvider.EXTRA_POSITION, template);
        // The remind icon gets its own fill-in intent, so tapping it sends ACTION_UN_REMIND
        // instead of the row's action.
        views.setOnClickFillInIntent(R.id.item_widget_iv_remind, remindIntent);
        return views;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean hasStableIds() {
        // Ids are alarm ids (see getItemId), so the host can match rows across reloads.
        return true;
    }

    public void onCreate() {
    }

    public int getCount() {
        if (!WidgetUtils.hasMinHeight(context, appWidgetId, scale)) return 0;
        return widgetData.size();
    }

    public long getItemId(int position) {
        // The item id is the row's alarm id, so it stays with the alarm as rows move.
        return templates.get(position).id;
    }

    public void onDataSetChanged() {
        // Each reload rebuilds the list from the provider. The scale is then updated for the next
        // getCount.
        widgetData.loadTemplates(context);
        // 更新缩放比例
        this.scale = WidgetUtils.getWidthScale(context, null, appWidgetId);
    }

    public void onDestroy() {
    }

    private class WidgetData implements Comparator<AlarmTemplate> {
        public WidgetData(Context context) {
            loadTemplates(context);
        }

        private void fillViews(RemoteViews views, AlarmTemplate template, int timeId, int countDownId, int remindId) {
            // 显示闹钟时间
            views.setTextViewText(timeId, String.format("%02d", template.hour) + ":" + String.format("%02d", template.minutes));
            // 显示闹钟倒计时
            views.setTextViewText(countDownId, DateUtils2.formatRemaining(context, AlarmCalculator.getRemainingTime(template)));
        }

        public int size() {
            return templates.size();
        }

        /**
         * Alarms sort by trigger time, earliest first. Ties are broken by hour and then by minute;
         * for example, two alarms at the same time set to 8:30 and 8:15 order 8:15 first.
         */
        public int compareTemplates(AlarmTemplate template1, AlarmTemplate template2) {
            // Equal times fall through to hour, then minute.
            int result = Long.compare(template1.time, template2.time);
            if (result != 0) return result;
            result = template1.hour - template2.hour;
            if (result != 0) return result;
            return template1.minutes - template2.minutes;
        }

        public RemoteViews createViews(int position) {
            // Each call inflates a fresh RemoteViews from the item_widget layout.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.item_widget);
            fillViews(views, templates.get(position), R.id.item_widget_tv_time, R.id.item_widget_iv_count_down, R.id.item_widget_iv_remind);
            return views;
        }

        public void loadTemplates(Context context) {
            // Read permission on the alarm provider URI is granted to the app's own package before
            // querying.
            context.grantUriPermission(AppUtils.getAppPackageName(), Defaults.ALARM_PROVIDER.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            templates.clear();
            // Only rows with enabled = 1 are loaded, so disabled alarms never appear in the
            // widget. The outer list is cleared first, so repeated loads never duplicate rows.
            List<AlarmTemplate> alarms = AlarmTemplateDao.query(context.getContentResolver(), "enabled = 1", new String[0]);
            // The query result is sorted in place with this comparator before it replaces the
            // list.
            Collections.sort(alarms, this);
            templates.addAll(alarms);
        }

        @Override
        public int compare(AlarmTemplate template1, AlarmTemplate template2) {
            return compareTemplates(template1, template2);
        }
    }
}
