// Small working replacement for the Android support library's CursorLoader, written for this project's
// callers: queries the ContentResolver with the given arguments; the cursor is closed when the loader is reset.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends Loader<Cursor> {
    private final Context context;
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private Cursor cursor;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        this.context = context;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        // Watches no content changes, unlike the support CursorLoader, which reloads on them.
        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        return cursor;
    }

    @Override
    protected void onReset() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
