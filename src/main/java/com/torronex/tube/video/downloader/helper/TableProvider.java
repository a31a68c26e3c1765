package com.torronex.tube.video.downloader.helper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.torronex.tube.video.downloader.model.History;

import java.util.ArrayList;
import java.util.List;

/**
 * A ContentProvider over one SQLite table (_id, title, url), the common part of HistoryProvider
 * and BookmarkProvider. Selection and its arguments are passed to SQLite as given.
 */
abstract class TableProvider extends ContentProvider {
    private final String table;
    /**
     * Set in onCreate. Every other method assumes onCreate has already run.
     */
    private SQLiteOpenHelper helper;

    TableProvider(String table) {
        this.table = table;
    }

    /**
     * Each start of the provider (a new process) gets a helper on its own context.
     */
    abstract TableHelper createHelper(Context context);

    @Override
    public boolean onCreate() {
        // createHelper also stores the helper as the subclass's static instance.
        helper = createHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The notification URI lets this cursor observe the notifyChange that a later insert or
        // delete sends for the same URI.
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A failed insert returns -1. That id is appended as it is, and the change is still
        // notified.
        long id = helper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table.
        int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public void shutdown() {
        // Android calls shutdown only from unit tests. In a running app the helper stays open for
        // the life of the process.
        helper.close();
    }

    /**
     * The database of one such table, in a file named after it.
     */
    static class TableHelper extends SQLiteOpenHelper {
        private final String table;

        TableHelper(Context context, String table) {
            // Example: the table "history" is kept in the file history.db. Raising the version
            // makes SQLiteOpenHelper call onUpgrade on existing files.
            super(context, table + ".db", null, 1);
            this.table = table;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table name is spliced into the SQL, so it must be one of the fixed names the
            // subclasses pass. AUTOINCREMENT never reuses an _id, so _id order is insertion order.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * The rows that the selection picks, in the given order, each with icon as its count.
         */
        List<History> rows(String selection, String[] selectionArgs, String orderBy, int icon) {
            List<History> list = new ArrayList<>();
            // Column 0 is title and column 1 is url, matching the indexes read below.
            Cursor cursor = getReadableDatabase().query(table, new String[]{"title", "url"},
                    selection, selectionArgs, null, null, orderBy);
            while (cursor.moveToNext()) {
                list.add(new History(cursor.getString(0), cursor.getString(1), icon));
            }
            cursor.close();
            return list;
        }
    }
}
