package com.evrarel.next.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.data.AlarmProvider;
import com.evrarel.next.data.Defaults;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the ringings of alarms (AlarmInstance) through AlarmProvider. Lists are never
 * null and are ordered by time.
 */
public class AlarmInstanceDao {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(Defaults.ALARM_PROVIDER.uri, AlarmProvider.TABLE_INSTANCES);

    private static final String[] COLUMNS = {"_id", "alarm_id", "time", "ringtone", "state"};

    public static Uri getUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /** An intent for cls carrying the instance id in its data URI; read it with getIdFromUri. */
    public static Intent createIntent(Context context, Class<?> cls, long id) {
        return new Intent(context, cls).setData(getUri(id));
    }

    /** The instance id of a URI from createIntent, or -1 without one. */
    public static long getIdFromUri(Uri uri) {
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /** The instance with this id, or null. */
    public static AlarmInstance getById(ContentResolver cr, long id) {
        List<AlarmInstance> instances = query(cr, getUri(id), null, null);
        return instances.isEmpty() ? null : instances.get(0);
    }

    /** Instances matching selection (null for all). */
    public static List<AlarmInstance> query(ContentResolver cr, String selection, String[] args) {
        return query(cr, CONTENT_URI, selection, args);
    }

    /** Stores a new instance, sets its id and returns it (null on failure). */
    public static AlarmInstance add(ContentResolver cr, AlarmInstance instance) {
        Uri uri = cr.insert(CONTENT_URI, toValues(instance));
        if (uri == null) {
            return null;
        }
        instance.id = ContentUris.parseId(uri);
        return instance;
    }

    public static boolean update(ContentResolver cr, AlarmInstance instance) {
        return cr.update(getUri(instance.id), toValues(instance), null, null) > 0;
    }

    public static boolean delete(ContentResolver cr, AlarmInstance instance) {
        return cr.delete(getUri(instance.id), null, null) > 0;
    }

    private static List<AlarmInstance> query(ContentResolver cr, Uri uri, String selection, String[] args) {
        List<AlarmInstance> instances = new ArrayList<>();
        Cursor cursor = cr.query(uri, COLUMNS, selection, args, "time ASC, _id ASC");
        if (cursor == null) {
            return instances;
        }
        try {
            while (cursor.moveToNext()) {
                AlarmInstance instance = new AlarmInstance();
                instance.id = cursor.getLong(0);
                instance.alarmId = cursor.getLong(1);
                instance.time = cursor.getLong(2);
                String ringtone = cursor.getString(3);
                instance.ringtoneUri = ringtone == null ? null : Uri.parse(ringtone);
                instance.state = cursor.getInt(4);
                instances.add(instance);
            }
        } finally {
            cursor.close();
        }
        return instances;
    }

    private static ContentValues toValues(AlarmInstance instance) {
        ContentValues values = new ContentValues();
        values.put("alarm_id", instance.alarmId);
        values.put("time", instance.time);
        values.put("ringtone", instance.ringtoneUri == null ? null : instance.ringtoneUri.toString());
        values.put("state", instance.state);
        return values;
    }
}
