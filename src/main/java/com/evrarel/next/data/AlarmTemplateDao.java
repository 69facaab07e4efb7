package com.evrarel.next.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evrarel.next.alarm.AlarmCalculator;
import com.evrarel.next.base.BaseApplication;
import com.evrarel.next.bean.AlarmTemplate;
import com.evrarel.next.widget.AlarmWidgetProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes alarm templates through AlarmProvider. Lists are never null and may be changed
 * by the caller; they are ordered by alarm_date, hour, minutes. insert, update and delete tell the
 * open lists through AlarmDataNotifier, AlarmCache and AlarmStateNotifier, and the home-screen
 * widget through AlarmWidgetProvider, so call them on the main thread.
 */
public class AlarmTemplateDao {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(Defaults.ALARM_PROVIDER.uri, AlarmProvider.TABLE_ALARMS);

    private static final String[] COLUMNS = {"_id", "content", "alarm_date", "hour", "minutes", "time",
            "enabled", "reminded", "expired", "un_plan_event", "item_order", "sub_order"};

    public static Uri getUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /** An intent for cls that opens the template, in the form MainActivity reads ("intent_miss", "alarm_id"). */
    public static Intent createIntent(Context context, Class<?> cls, long id) {
        return new Intent(context, cls).setAction("intent_miss").setData(getUri(id)).putExtra("alarm_id", id);
    }

    public static List<AlarmTemplate> query(ContentResolver cr, String where, String[] args) {
        return query(cr, CONTENT_URI, where, args, order("ASC"));
    }

    /** One page of limit rows from offset, ascending or descending by date and time. */
    public static List<AlarmTemplate> queryPage(ContentResolver cr, boolean ascending, int limit, int offset,
                                                String where, String[] args) {
        Uri uri = CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", String.valueOf(limit))
                .appendQueryParameter("offset", String.valueOf(offset))
                .build();
        return query(cr, uri, where, args, order(ascending ? "ASC" : "DESC"));
    }

    /** The planned alarms of the day that starts at dayStart. */
    public static List<AlarmTemplate> queryByDate(ContentResolver cr, long dayStart) {
        return query(cr, "un_plan_event = 0 AND alarm_date = ?", new String[]{String.valueOf(dayStart)});
    }

    /** The template with this id, or null. */
    public static AlarmTemplate findById(ContentResolver cr, long id) {
        List<AlarmTemplate> alarms = query(cr, getUri(id), null, null, null);
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    /** Stores a new template, sets its id and returns it (-1 on failure). */
    public static long insert(ContentResolver cr, AlarmTemplate template) {
        Uri uri = cr.insert(CONTENT_URI, toValues(template));
        if (uri == null) {
            return -1;
        }
        template.id = ContentUris.parseId(uri);
        AlarmWidgetProvider.updateWidgets(BaseApplication.getContext());
        AlarmDataNotifier.getInstance().notifyAlarmAdded(template);
        // A planned alarm also reaches the main list as switched on.
        if (!template.unPlanEvent) {
            AlarmStateNotifier.getInstance().notifyStateChanged(template);
        }
        return template.id;
    }

    /**
     * Saves a stored template. A change of enabled or unPlanEvent is told as a switch, any other
     * change as an update of the alarm.
     */
    public static boolean update(ContentResolver cr, AlarmTemplate template) {
        AlarmTemplate old = findById(cr, template.id);
        if (old == null || cr.update(getUri(template.id), toValues(template), null, null) == 0) {
            return false;
        }
        AlarmWidgetProvider.updateWidgets(BaseApplication.getContext());
        if (old.enabled != template.enabled || old.unPlanEvent != template.unPlanEvent) {
            AlarmStateNotifier.getInstance().notifyStateChanged(template);
        } else {
            AlarmCache.getInstance().notifyAlarmUpdated(template.id);
        }
        return true;
    }

    public static boolean delete(ContentResolver cr, AlarmTemplate template) {
        if (cr.delete(getUri(template.id), null, null) == 0) {
            return false;
        }
        AlarmWidgetProvider.updateWidgets(BaseApplication.getContext());
        AlarmDataNotifier.getInstance().notifyAlarmRemoved(template);
        return true;
    }

    private static String order(String direction) {
        return "alarm_date " + direction + ", hour " + direction + ", minutes " + direction
                + ", item_order " + direction + ", sub_order " + direction + ", _id " + direction;
    }

    private static List<AlarmTemplate> query(ContentResolver cr, Uri uri, String where, String[] args, String order) {
        List<AlarmTemplate> alarms = new ArrayList<>();
        Cursor cursor = cr.query(uri, COLUMNS, where, args, order);
        if (cursor == null) {
            return alarms;
        }
        try {
            while (cursor.moveToNext()) {
                alarms.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return alarms;
    }

    private static AlarmTemplate fromCursor(Cursor cursor) {
        AlarmTemplate template = new AlarmTemplate();
        template.id = cursor.getLong(0);
        template.content = cursor.getString(1);
        template.alarmDate = cursor.getLong(2);
        template.hour = cursor.getInt(3);
        template.minutes = cursor.getInt(4);
        template.time = cursor.getLong(5);
        template.enabled = cursor.getInt(6) != 0;
        template.reminded = cursor.getInt(7) != 0;
        template.expired = cursor.getInt(8) != 0;
        template.unPlanEvent = cursor.getInt(9) != 0;
        template.order = cursor.getInt(10);
        template.subOrder = cursor.getInt(11);
        return template;
    }

    /** The stored columns; time is set here from alarmDate, hour and minutes. */
    private static ContentValues toValues(AlarmTemplate template) {
        template.time = AlarmCalculator.getAlarmTime(template);
        ContentValues values = new ContentValues();
        values.put("content", template.content);
        values.put("alarm_date", template.alarmDate);
        values.put("hour", template.hour);
        values.put("minutes", template.minutes);
        values.put("time", template.time);
        values.put("enabled", template.enabled ? 1 : 0);
        values.put("reminded", template.reminded ? 1 : 0);
        values.put("expired", template.expired ? 1 : 0);
        values.put("un_plan_event", template.unPlanEvent ? 1 : 0);
        values.put("item_order", template.order);
        values.put("sub_order", template.subOrder);
        return values;
    }
}
