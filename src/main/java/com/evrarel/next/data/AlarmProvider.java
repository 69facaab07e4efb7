/*
 * Serves two SQLite tables, alarms and instances, as content URIs. A table URI covers the whole
 * table, and an item URI ends in a numeric row id. Every operation maps its URI to a table with
 * table() and, for an item URI, narrows the selection to that row with where(). Inserts, updates
 * and deletes that change rows notify observers of the URI, and each query cursor is registered
 * for those notifications, so open lists reload after a write.
 */
package com.evrarel.next.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The alarm store: a SQLite database behind Defaults.ALARM_PROVIDER.uri, read and written through
 * AlarmTemplateDao (path "alarms") and AlarmInstanceDao (path "instances"). A query may carry the
 * parameters "limit" and "offset".
 */
public class AlarmProvider extends ContentProvider {

    public static final String TABLE_ALARMS = "alarms";
    public static final String TABLE_INSTANCES = "instances";

    /**
     * Match codes from MATCHER; ALARM_ID and INSTANCE_ID are the item codes that getType and
     * where() treat as a single row.
     */
    private static final int ALARMS = 1;
    private static final int ALARM_ID = 2;
    private static final int INSTANCES = 3;
    private static final int INSTANCE_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(Defaults.AUTHORITY, TABLE_ALARMS, ALARMS);
        // The # wildcard matches only a numeric segment, so a path like alarms/abc matches nothing
        // and table() rejects it.
        MATCHER.addURI(Defaults.AUTHORITY, TABLE_ALARMS + "/#", ALARM_ID);
        MATCHER.addURI(Defaults.AUTHORITY, TABLE_INSTANCES, INSTANCES);
        MATCHER.addURI(Defaults.AUTHORITY, TABLE_INSTANCES + "/#", INSTANCE_ID);
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String limit = uri.getQueryParameter("limit");
        String offset = uri.getQueryParameter("offset");
        if (limit != null && offset != null) {
            // SQLite reads "offset,limit" as skip, then take: limit 20 with offset 40 gives
            // "40,20", which returns rows 41 to 60. An offset without a limit is dropped, and a
            // limit alone is passed as is.
            limit = offset + "," + limit;
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder, limit);
        // Lets the cursor's observers hear the notifyChange calls that insert, update and delete
        // make for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        // Item URIs get the single-row MIME type: alarms/5 yields vnd.android.cursor.item/
        // followed by the authority and ".alarms".
        String prefix = match == ALARM_ID || match == INSTANCE_ID ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return prefix + Defaults.AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure; returning null here is what the DAOs check
        // to report failure.
        if (id == -1) {
            return null;
        }
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        // Observers are told only when rows actually changed, so a delete that matches nothing
        // does not make lists reload.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ALARMS:
            case ALARM_ID:
                return TABLE_ALARMS;
            case INSTANCES:
            case INSTANCE_ID:
                return TABLE_INSTANCES;
            default:
                // Every public method passes its URI through here, so an unmatched URI fails with
                // this exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Adds the row id of an item URI to the selection. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != ALARM_ID && match != INSTANCE_ID) {
            return selection;
        }
        // For alarms/7 with selection "enabled = 1" this gives "_id = 7 AND (enabled = 1)". The
        // parentheses keep an OR in the caller's selection from bypassing the id, and an empty
        // selection leaves just "_id = 7".
        String byId = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Stored in alarms.db at schema version 1; onCreate below runs only when that file
            // does not exist yet.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns match AlarmTemplateDao's COLUMNS; enabled defaults to 1, so a row inserted
            // without it starts switched on.
            db.execSQL("CREATE TABLE " + TABLE_ALARMS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "content TEXT, "
                    + "alarm_date INTEGER NOT NULL DEFAULT 0, "
                    + "hour INTEGER NOT NULL DEFAULT 0, "
                    + "minutes INTEGER NOT NULL DEFAULT 0, "
                    + "time INTEGER NOT NULL DEFAULT 0, "
                    + "enabled INTEGER NOT NULL DEFAULT 1, "
                    + "reminded INTEGER NOT NULL DEFAULT 0, "
                    + "expired INTEGER NOT NULL DEFAULT 0, "
                    + "un_plan_event INTEGER NOT NULL DEFAULT 0, "
                    + "item_order INTEGER NOT NULL DEFAULT 0, "
                    + "sub_order INTEGER NOT NULL DEFAULT 0)");
            // alarm_id defaults to -1, the same "no template" value that AlarmInstance starts
            // with.
            db.execSQL("CREATE TABLE " + TABLE_INSTANCES + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "alarm_id INTEGER NOT NULL DEFAULT -1, "
                    + "time INTEGER NOT NULL DEFAULT 0, "
                    + "ringtone TEXT, "
                    + "state INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
