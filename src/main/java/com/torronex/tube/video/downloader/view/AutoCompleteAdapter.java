/*
 * Supplies rows for an autocomplete dropdown by mixing bookmark matches, history matches from a
 * database helper, and remote search suggestions that are fetched as XML and cached in the app's
 * cache directory. Typing drives SearchFilter. Its performFiltering runs on the filter's worker
 * thread, fills bookmarkMatches and historyMatches, and may launch one RetrieveSearchSuggestions
 * task. Both publishResults and that task's onPostExecute rebuild items through buildDisplayList
 * and notify the view. The volatile retrievingSuggestions flag allows at most one remote fetch at
 * a time. getView draws each History row and reads the row's count field as its icon drawable id.
 */
package com.torronex.tube.video.downloader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.helper.BookmarkProvider;
import com.torronex.tube.video.downloader.helper.HistoryProvider;
import com.torronex.tube.video.downloader.helper.PreferenceManager;
import com.torronex.tube.video.downloader.model.History;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * Read once when the class loads; getView uses it to choose which getDrawable overload to
     * call.
     */
    private static final int sdkInt = android.os.Build.VERSION.SDK_INT;

    private final Context context;
    private final String suggestionLabel;
    private final Resources.Theme theme;
    /**
     * Rows currently shown. buildDisplayList replaces the whole list rather than changing it in
     * place, and getCount, getItem and getView read it.
     */
    private List<History> items;

    /**
     * Latest matches from each of the three sources; buildDisplayList merges them into items.
     */
    private List<History> historyMatches;
    private List<History> bookmarkMatches;
    private List<History> remoteSuggestions;

    private boolean suggestionsEnabled = true;
    private final boolean lightText, incognito;
    /**
     * Volatile because the filter's worker thread sets it and the UI thread clears it when a fetch
     * ends. While it is true, new queries don't start another fetch.
     */
    private volatile boolean retrievingSuggestions = false;
    private List<History> bookmarks;
    private SearchFilter searchFilter;
    /**
     * Zero means no row background is set in getView.
     */
    int backgroundColor =0;

    public AutoCompleteAdapter(Context ctx, boolean useDarkTheme, boolean incognito) {
        super();
        theme = ctx.getTheme();
        items = new ArrayList<>();
        historyMatches = new ArrayList<>();
        bookmarkMatches = new ArrayList<>();
        remoteSuggestions = new ArrayList<>();
        bookmarks = BookmarkProvider.DatabaseHelper.getInstance(ctx.getApplicationContext()).getBookmarks();
        suggestionsEnabled = PreferenceManager.getInstance().isGoogleSearchSuggestions();
        context = ctx;
        suggestionLabel = context.getString(R.string.suggestion);
        lightText = useDarkTheme || incognito;
        this.incognito = incognito;
        // Stale suggestion files are deleted on a separate thread, so construction doesn't wait on
        // disk I/O.
        new Thread(new Runnable() {
            @SuppressWarnings("WeakerAccess")
            @Override
            public void run() {
                clearOldCache(context);
            }
        }).start();

        backgroundColor = ctx.getResources().getColor(R.color.primary_half);

    }

    /**
     * Bookmarks are a snapshot taken at construction. Later filtering keeps matching against that
     * snapshot until this method reloads it.
     */
    public void refreshBookmarks() {
        bookmarks = BookmarkProvider.DatabaseHelper.getInstance(context.getApplicationContext()).getBookmarks();
    }

    /**
     * Here we will clear the old cache that has been more than 1 day old.
     */
    private void clearOldCache(Context context) {
        // Only files ending in .suggest are checked. The 24-hour cutoff matches the freshness
        // window in fetchSuggestionFile, so any file deleted here would have been refetched
        // anyway.
        File dir = new File(context.getCacheDir().toString());
        String[] files = dir.list(new NameFilter());
        long cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        for (String fileName : files) {
            File file = new File(dir, fileName);
            if (cutoff > file.lastModified()) {
                //noinspection all
                file.delete();
            }
        }

    }

    public void refreshPreferences() {
        // Clearing remoteSuggestions when suggestions are off makes the next buildDisplayList drop
        // them. The list isn't rebuilt or notified here.
        suggestionsEnabled = PreferenceManager.getInstance().isGoogleSearchSuggestions();
        if (!suggestionsEnabled && remoteSuggestions != null) {
            remoteSuggestions.clear();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        final SuggestionHolder holder;
        // New rows are inflated and their views looked up once; recycled rows reuse the holder
        // stored in their tag. The context must be an Activity for this cast to succeed.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.auto_complate_layout, parent, false);
            holder = new SuggestionHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.url = (TextView) convertView.findViewById(R.id.url);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else holder = (SuggestionHolder) convertView.getTag();

        History item = items.get(position);

        // The title view gets the item's URL field and the url view gets its title field.
        holder.title.setText(item.getUrl());
        holder.url.setText(item.getTitle());
        int iconId;
        // For these rows the count field holds a drawable id, as set in fetchSuggestions. Any
        // other value falls back to the bookmark icon and leaves the text color unchanged.
        switch (item.getCount()) {
            case R.drawable.ic_search:
                if (lightText) {
                    holder.title.setTextColor(Color.WHITE);
                }
                iconId = R.drawable.ic_search;
                break;
            case R.drawable.ic_bookmark:
                if (lightText) {
                    holder.title.setTextColor(Color.WHITE);
                }
                iconId = R.drawable.ic_bookmark;
                break;
            case R.drawable.ic_history:
                if (lightText) {
                    holder.title.setTextColor(Color.WHITE);
                }
                iconId = R.drawable.ic_history;
                break;
            default:
                iconId = R.drawable.ic_bookmark;
                break;
        }
                if (backgroundColor == 0) {
                    // do nothing
                } else {
                    convertView.setBackgroundColor(backgroundColor);
                }


        // getDrawable(int, Theme) exists only from API 21, so older devices use the one-argument
        // form.
        if (sdkInt < android.os.Build.VERSION_CODES.LOLLIPOP) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(iconId));
        } else {
            holder.icon.setImageDrawable(context.getResources().getDrawable(iconId, theme));
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused for every request after that.
        if (searchFilter == null) {
            searchFilter = new SearchFilter();
        }
        return searchFilter;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults results = new FilterResults();
            if (query != null) {

                // Lowercased so it can be compared with lowercased bookmark URLs.
                final String searchString = query.toString().toLowerCase(Locale.getDefault());
                // A remote fetch starts only when suggestions are enabled, the adapter is not
                // incognito, and no fetch is already running. Its results arrive later through
                // publishSuggestions, not through this filter's results.
                if (suggestionsEnabled && !incognito && !retrievingSuggestions) {
                    retrievingSuggestions = true;
                    new RetrieveSearchSuggestions().execute(searchString);
                }

                bookmarkMatches = new ArrayList<>();
                int counter = 0;


                // At most five bookmarks are collected. A bookmark matches when its lowercased URL
                // starts with the query, otherwise when its title contains the query.
                for (int n = 0; n < bookmarks.size() && counter < 5; n++) {
                    if (bookmarks.get(n).getUrl().toLowerCase(Locale.getDefault()).startsWith(searchString)) {
                        bookmarkMatches.add(bookmarks.get(n));
                        counter++;
                    } else if (bookmarks.get(n).getTitle().contains(searchString)) {
                        bookmarkMatches.add(bookmarks.get(n));
                        counter++;
                    }
                }

                // History is looked up with the query in its original case.
                historyMatches = HistoryProvider.DatabaseHelper.getInstance(context.getApplicationContext())
                        .getHistory(query.toString());
                // publishResults never reads results, because the matches travel through the
                // adapter's fields. For a null query, results stay empty and the rows are rebuilt
                // from the previous matches.
                results.count = 1;
            }

            return results;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Choosing a row fills the text box with the item's title field.
            return ((History) resultValue).getTitle();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread. It rebuilds from the latest match fields, including any
            // remote suggestions already fetched.
            items = buildDisplayList();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the cache file for an already URL-encoded query. It downloads into the file only
     * when the file is older than 24 hours and a network is connected. When offline it returns the
     * file as it is, which may not exist, so callers check exists().
     */
    private File fetchSuggestionFile(String query) {
        File cacheFile = new File(context.getCacheDir(), query.hashCode() + ".suggest");
        // A missing file reports lastModified 0, so it never counts as fresh.
        if ((System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) < cacheFile.lastModified()) {
            // don't fetch a new file if the one we have isn't 24 hours old
            return cacheFile;
        }

        if (!isNetworkAvailable(this.context))
            return cacheFile;

        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection c = null;
        try {
            URL url = new URL("https://google.com/complete/search?q=" + query + "&output=toolbar&hl=en");

            c = (HttpURLConnection) url.openConnection();
            c.setDoInput(true);
            c.connect();

            is = c.getInputStream();
            // The response is copied one byte at a time into the cache file, overwriting any stale
            // copy.
            if (is != null) {
                int byteChar;
                os = new FileOutputStream(cacheFile);
                while ((byteChar = is.read()) != -1)
                    os.write(byteChar);
                os.flush();
                os.close();
            }
            // Stamping the time after the write makes the 24-hour window start from this fetch.
            cacheFile.setLastModified(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
            // a partly written file would pass as fresh for 24 hours
            if (os != null) cacheFile.delete();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            if (c != null) {
                c.disconnect();
            }
        }
        return cacheFile;
    }
    private boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getNetworkInfo(context);
        // True only when an active network exists and is connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
    private NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Selects the suggestion cache files written by fetchSuggestionFile.
     */
    class NameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".suggest");
        }

    }

    /**
     * Holds the views of a suggestion row.
     */
    class SuggestionHolder {
        TextView title;
        TextView url;
        ImageView icon;
    }


    /**
     * A new instance is created for each fetch. doInBackground fetches and parses off the UI
     * thread, and onPostExecute publishes on the UI thread.
     */
    @SuppressWarnings("unused")
    class RetrieveSearchSuggestions extends AsyncTask<String, Void, List<History>> {

        private XmlPullParserFactory factory;
        private XmlPullParser xpp;
        private RetrieveSearchSuggestions() {

        }

        @Override
        protected List<History> doInBackground(String... queries) {
            return fetchSuggestions(queries);
        }

        @Override
        protected void onPostExecute(List<History> result) {
            publishSuggestions(result);
        }

        protected List<History> fetchSuggestions(String... queries) {
            retrievingSuggestions = true;
            List<History> searchSuggestions = new ArrayList<>();
            // Only the first query is used. It is URL-encoded as ISO-8859-1, the same charset the
            // parser reads the cache with. If encoding fails, the raw query is kept.
            String query = queries[0];
            final String ISO = "ISO-8859-1";
            try {
                query = URLEncoder.encode(query, ISO);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            File cacheFile = fetchSuggestionFile(query);

            if (cacheFile.exists()) {
                InputStream stream = null;
                try {
                    //noinspection IOResourceOpenedButNotSafelyClosed
                    stream = new BufferedInputStream(new FileInputStream(cacheFile));

                    // The factory and parser are built on first use and kept on this task
                    // instance.
                    if (factory == null) {
                        factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                    }

                    if (xpp == null)
                        xpp = factory.newPullParser();

                    xpp.setInput(stream, ISO);
                    int eventType = xpp.getEventType();
                    int i = 0;
                    // The data attribute of each suggestion element becomes a row whose text is
                    // the localized suggestion label followed by the quoted value. Parsing stops
                    // after five rows.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if ("suggestion".equals(xpp.getName())) {
                                String suggestion = xpp.getAttributeValue(null, "data");
                                searchSuggestions.add(new History(suggestionLabel + " \"" + suggestion + "\"", suggestion, R.drawable.ic_search));
                                if (++i >= 5) {
                                    break;
                                }
                            }
                        }
                        eventType = xpp.next();
                    }
                } catch (Exception e) {
                    // On a parse or I/O error, the suggestions gathered so far are still returned.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    return searchSuggestions;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return searchSuggestions;
        }

        /**
         * Runs on the UI thread. The flag is cleared last, so the next filter pass can start a new
         * fetch.
         */
        protected void publishSuggestions(List<History> results) {
            remoteSuggestions = results;
            items = buildDisplayList();
            notifyDataSetChanged();
            retrievingSuggestions = false;
        }
    }

    /**
     * Sets a cap for each source so that the rows usually total five, shifting slots between
     * sources according to how many matches each has. Rows are ordered bookmarks, then history,
     * then remote. Example: 1 bookmark, 1 history and 5 remote give a remote cap of 3, a history
     * cap of 1 and a bookmark cap of 2, which yields 1+1+3 = 5 rows.
     */
    public List<History> buildDisplayList() {
        List<History> results = new ArrayList<>();

        int searchLength = remoteSuggestions == null ? 0 : remoteSuggestions.size();
        int historyLength = historyMatches == null ? 0 : historyMatches.size();
        int bookmarkLength = bookmarkMatches == null ? 0 : bookmarkMatches.size();

        int bookmarkSuggestionSize,
                historySuggestionSize,
                googleSuggestionSize;
        // With fewer than three local matches, remote suggestions fill the rest up to five.
        // Otherwise the remote cap shrinks to 2 as bookmarks and history grow.
        if (bookmarkLength + historyLength < 3) {
            googleSuggestionSize = 5 - bookmarkLength - historyLength;
        } else {
            if (bookmarkLength < 2) {
                googleSuggestionSize = 4 - bookmarkLength;
            } else {
                if (historyLength < 1) {
                    googleSuggestionSize = 3;
                } else {
                    googleSuggestionSize = 2;
                }
            }
        }

        // History gets the slots left by remote rows and bookmarks when those two total under
        // four, otherwise only one.
        if (searchLength + bookmarkLength < 4) {
            historySuggestionSize = 5 - searchLength - bookmarkLength;
        } else {
            historySuggestionSize = 1;
        }

        // Bookmarks get the slots left by remote rows and history when those two total under
        // three, otherwise two.
        if (searchLength + historyLength < 3) {
            bookmarkSuggestionSize = 5 - searchLength - historyLength;
        } else {
            bookmarkSuggestionSize = 2;
        }

        // Without remote suggestions, history and bookmarks each get one extra slot. Example in
        // incognito with 5 bookmarks and 5 history rows: the history cap goes from 1 to 2 and the
        // bookmark cap from 2 to 3, giving 5 rows.
        if (!suggestionsEnabled || incognito) {
            historySuggestionSize++;
            bookmarkSuggestionSize++;
        }

        for (int n = 0; n < bookmarkLength && n < bookmarkSuggestionSize; n++) {
            if (bookmarkMatches.size() > n) {
                results.add(bookmarkMatches.get(n));
            }
        }

        for (int n = 0; n < historyLength && n < historySuggestionSize; n++) {
            if (historyMatches.size() > n) {
                results.add(historyMatches.get(n));
            }
        }
        for (int n = 0; n < searchLength && n < googleSuggestionSize; n++) {
            if (remoteSuggestions.size() > n) {
                results.add(remoteSuggestions.get(n));
            }
        }
        return results;
    }
}
