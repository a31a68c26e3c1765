package com.torronex.tube.video.downloader.helper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.model.History;

import java.util.ArrayList;
import java.util.List;

/**
 * Visited pages (_id, title, url) in the SQLite table "history". Selection and its arguments are
 * passed to SQLite as given.
 */
public class HistoryProvider extends ContentProvider {
    public static final Uri HISTORY_CONTENT_URI = Uri.parse("content://com.torronex.tube.video.downloader.history/history");
    static final String TABLE = "history";
    DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Each start of the provider (a new process) gets a helper on its own context.
        helper = DatabaseHelper.instance = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        static DatabaseHelper instance;

        DatabaseHelper(Context context) {
            super(context, "history.db", null, 1);
        }

        public static synchronized DatabaseHelper getInstance(Context context) {
            if (instance == null) {
                instance = new DatabaseHelper(context.getApplicationContext());
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Rows whose title or url holds the query, newest first; count is the history icon id.
         */
        public List<History> getHistory(String query) {
            List<History> list = new ArrayList<>();
            String like = "%" + query + "%";
            Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"title", "url"},
                    "title LIKE ? OR url LIKE ?", new String[]{like, like}, null, null, "_id DESC");
            while (cursor.moveToNext()) {
                list.add(new History(cursor.getString(0), cursor.getString(1), R.drawable.ic_history));
            }
            cursor.close();
            return list;
        }
    }
}
