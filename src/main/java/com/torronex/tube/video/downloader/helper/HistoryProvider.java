/*
 * Serves the SQLite history table as a content provider and offers a helper for searching it
 * directly. When the system creates the provider, createHelper stores its helper in the static
 * instance, so later getInstance calls share it. Before that, getInstance builds one on the
 * application context.
 */
package com.torronex.tube.video.downloader.helper;

import android.content.Context;
import android.net.Uri;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.model.History;

import java.util.List;

/**
 * Visited pages (_id, title, url) in the SQLite table "history".
 */
public class HistoryProvider extends TableProvider {
    public static final Uri HISTORY_CONTENT_URI = Uri.parse("content://com.torronex.tube.video.downloader.history/history");

    public HistoryProvider() {
        super("history");
    }

    @Override
    TableHelper createHelper(Context context) {
        return DatabaseHelper.instance = new DatabaseHelper(context);
    }

    public static class DatabaseHelper extends TableHelper {
        static DatabaseHelper instance;

        DatabaseHelper(Context context) {
            super(context, "history");
        }

        public static synchronized DatabaseHelper getInstance(Context context) {
            if (instance == null) {
                instance = new DatabaseHelper(context.getApplicationContext());
            }
            return instance;
        }

        /**
         * Rows whose title or url holds the query, newest first; count is the history icon id.
         */
        public List<History> getHistory(String query) {
            // For the query "cat" the pattern is "%cat%", which matches the title "Cute cats"
            // because SQLite LIKE ignores ASCII case. A % or _ typed in the query also acts as a
            // wildcard.
            String like = "%" + query + "%";
            // The same pattern is bound to both placeholders, so a row matches on either column.
            // Sorting by _id DESC lists the latest insert first.
            return rows("title LIKE ? OR url LIKE ?", new String[]{like, like}, "_id DESC", R.drawable.ic_history);
        }
    }
}
