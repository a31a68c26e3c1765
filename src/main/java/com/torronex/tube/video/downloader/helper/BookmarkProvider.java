/*
 * Serves the SQLite bookmarks table as a content provider and offers a helper for reading it
 * directly. When the system creates the provider, createHelper stores its helper in the static
 * instance, so getInstance then returns that same helper. Before that, getInstance builds one on
 * the application context.
 */
package com.torronex.tube.video.downloader.helper;

import android.content.Context;
import android.net.Uri;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.model.History;

import java.util.List;

/**
 * Bookmarks (_id, title, url) in the SQLite table "bookmarks".
 */
public class BookmarkProvider extends TableProvider {
    public static final Uri BOOKMARK_CONTENT_URI = Uri.parse("content://com.torronex.tube.video.downloader.bookmarks/bookmarks");

    public BookmarkProvider() {
        super("bookmarks");
    }

    @Override
    TableHelper createHelper(Context context) {
        return DatabaseHelper.instance = new DatabaseHelper(context);
    }

    public static class DatabaseHelper extends TableHelper {
        static DatabaseHelper instance;

        DatabaseHelper(Context context) {
            super(context, "bookmarks");
        }

        public static synchronized DatabaseHelper getInstance(Context context) {
            if (instance == null) {
                instance = new DatabaseHelper(context.getApplicationContext());
            }
            return instance;
        }

        /**
         * Every bookmark in insertion order; count is the bookmark icon id.
         */
        public List<History> getBookmarks() {
            // Ordering by _id ascending puts the oldest bookmark first, because AUTOINCREMENT ids
            // only grow.
            return rows(null, null, "_id", R.drawable.ic_bookmark);
        }
    }
}
