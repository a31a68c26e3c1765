/*
 * Robolectric tests that pin down the browser's helper rules by calling them directly and
 * comparing exact results. They cover extension and data-type detection, URL checks, the search
 * URL picked from a stored engine index, the order and limits of autocomplete suggestions, media
 * link parsing from page content, the tube page loaded for a video URL and fixed-size string
 * chunking. Each test starts from a cleared PreferenceManager singleton. Media parsing runs
 * against a local HTTP server set as the proxy, so size lookups are answered without the outside
 * network. Helpers imported from BrowserJobsTest start activities and drain the main looper.
 */
package com.torronex.tube.video.downloader;

import static com.torronex.tube.video.downloader.BrowserJobsTest.idle;
import static com.torronex.tube.video.downloader.BrowserJobsTest.setStatic;
import static com.torronex.tube.video.downloader.BrowserJobsTest.start;
import static com.torronex.tube.video.downloader.BrowserJobsTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.torronex.tube.video.downloader.helper.BookmarkProvider;
import com.torronex.tube.video.downloader.helper.HistoryProvider;
import com.torronex.tube.video.downloader.helper.PreferenceManager;
import com.torronex.tube.video.downloader.helper.constants.Constants;
import com.torronex.tube.video.downloader.helper.constants.TubePage;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.model.History;
import com.torronex.tube.video.downloader.view.AutoCompleteAdapter;
import com.torronex.tube.video.downloader.view.webview.TubeWebView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the browser rests on: Util, search URL, suggestions, media parsing, log chunks. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    @Before
    public void setUp() throws Exception {
        // Clearing the private static "instance" by reflection makes getInstance build a new
        // PreferenceManager, so the search index and suggestion settings written by one test do
        // not carry into the next.
        setStatic(PreferenceManager.class, "instance", null);
    }

    @Test
    public void utilExtensionTypeAndUrlRules() {
        // The query part after the extension is ignored, an unlisted ".html" falls back to
        // ".temp", and the bare word "apk" still yields ".apk", so a match does not need a dot in
        // the input.
        assertEquals(".mp4", Util.findMatchingExtension("http://127.0.0.1/media/clip.mp4"));
        assertEquals(".mp3", Util.findMatchingExtension("http://127.0.0.1/a/song.mp3?x=1"));
        assertEquals(".pdf", Util.findMatchingExtension("manual.pdf"));
        assertEquals(".temp", Util.findMatchingExtension("http://127.0.0.1/page.html"));
        assertEquals(".apk", Util.findMatchingExtension("apk"));

        // getDataType accepts an extension with or without its dot, or a whole URL, and anything
        // it does not list ends as DATA_OTHER.
        assertEquals("DATA_AUDIO", Util.getDataType(".mp3"));
        assertEquals("DATA_VIDEO", Util.getDataType("mp4"));
        assertEquals("DATA_VIDEO", Util.getDataType("http://127.0.0.1/media/clip.mp4"));
        assertEquals("DATA_DOC", Util.getDataType(".pdf"));
        assertEquals("DATA_IMAGE", Util.getDataType(".png"));
        assertEquals("DATA_ZIP", Util.getDataType(".zip"));
        assertEquals("DATA_APK", Util.getDataType(".apk"));
        assertEquals("DATA_OTHER", Util.getDataType(".xyz"));

        // Only the text after the last dot counts, so "backup.tar.gz" gives "gz"; a trailing dot
        // or no dot at all gives the empty string.
        assertEquals("mp4", Util.getFileExtension("clip.mp4"));
        assertEquals("gz", Util.getFileExtension("backup.tar.gz"));
        assertEquals("", Util.getFileExtension("name."));
        assertEquals("", Util.getFileExtension("noext"));

        assertTrue(Util.isValidUrl("http://127.0.0.1:8080/a?q=1"));
        assertTrue(Util.isValidUrl("https://example.com"));
        assertFalse(Util.isValidUrl("cute cats"));
        assertFalse(Util.isValidUrl("www.example.com"));
        assertFalse(Util.isValidUrl("http://a b/"));
    }

    @Test
    public void searchUrlFollowsEngineIndexAndCustomUrl() {
        // The index given to setSearch is one-based against Constants.searchUrls: 2 picks element
        // 1 and the array length picks the last element, while the default reads element 0.
        PreferenceManager prefs = PreferenceManager.getInstance();
        assertEquals(Constants.searchUrls[0], prefs.getSearchUrl());
        prefs.setSearch(2);
        assertEquals(Constants.searchUrls[1], prefs.getSearchUrl());
        prefs.setSearch(Constants.searchUrls.length);
        assertEquals(Constants.searchUrls[Constants.searchUrls.length - 1], prefs.getSearchUrl());
        // Index 0 gives the fixed dailymotion URL below rather than an array entry; setSearchUrl
        // afterwards replaces what getSearchUrl returns.
        prefs.setSearch(0);
        assertEquals("http://www.dailymotion.com/relevance/search/", prefs.getSearchUrl());
        prefs.setSearchUrl("http://127.0.0.1/find?q=");
        assertEquals("http://127.0.0.1/find?q=", prefs.getSearchUrl());
    }

    @Test
    public void suggestionsListBookmarksThenHistoryThenRemoteWithinQuotas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No network: remote suggestions come only from the adapter's fresh cache file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 1; i <= 3; i++) insert(BookmarkProvider.BOOKMARK_CONTENT_URI, "B" + i, "http://ex.test/b" + i);
        insert(BookmarkProvider.BOOKMARK_CONTENT_URI, "zz mark", "http://other.test/");
        for (int i = 1; i <= 4; i++) insert(HistoryProvider.HISTORY_CONTENT_URI, "H" + i, "http://ex.test/h" + i);
        insert(HistoryProvider.HISTORY_CONTENT_URI, "zz page", "http://other.test/zz");

        PreferenceManager.getInstance().setGoogleSearchSuggestions(false);
        AutoCompleteAdapter local = new AutoCompleteAdapter(app, false, false);
        // With a limit of 6, all three bookmarks come first, then history fills the remaining
        // three slots newest first (h4, h3, h2), and h1 is dropped.
        assertEquals(Arrays.asList("http://ex.test/b1", "http://ex.test/b2", "http://ex.test/b3",
                "http://ex.test/h4", "http://ex.test/h3", "http://ex.test/h2"), urls(filter(local, "http://ex", 6)));

        // Five suggestions in the XML form the adapter reads, stored under the name
        // "zz".hashCode() + ".suggest" in the cache dir, which is where the adapter looks while
        // there is no network.
        StringBuilder xml = new StringBuilder("<toplevel>");
        for (int i = 1; i <= 5; i++) xml.append("<CompleteSuggestion><suggestion data=\"zz ").append(i).append("\"/></CompleteSuggestion>");
        FileUtils.writeStringToFile(new File(app.getCacheDir(), "zz".hashCode() + ".suggest"), xml + "</toplevel>", "UTF-8");
        PreferenceManager.getInstance().setGoogleSearchSuggestions(true);
        List<History> rows = filter(new AutoCompleteAdapter(app, false, false), "zz", 5);
        // For "zz", one bookmark title and one history title match, and the remote suggestions
        // fill the last three of five slots, so "zz 4" and "zz 5" are cut.
        assertEquals(Arrays.asList("http://other.test/", "http://other.test/zz", "zz 1", "zz 2", "zz 3"), urls(rows));
        // Remote suggestions carry the search icon drawable in the count field.
        assertEquals(R.drawable.ic_search, rows.get(4).getCount());
    }

    @Test
    public void parseVideoItemsFindsMediaLinksAndSiteForms() throws Exception {
        // A local server answers every HEAD, also as the HTTP proxy for the sites' hosts.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request, HEAD included, gets Content-Length 4321 and no body (length -1);
        // parseVideoItems reports that header as the item size.
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Length", "4321");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Plain HTTP to any host, including the dailymotion, vimeo and metacafe addresses below,
        // goes through the local server; the finally block clears these properties so later tests
        // connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            // Both an anchor link and a bare URL in the text are found, while the .jpg and .html
            // links are dropped; quality is "_VIDEO" or "_AUDIO", and the file name is the last
            // path segment without its extension.
            assertEquals(Arrays.asList(base + "/m/clip.mp4|_VIDEO|clip|4321", base + "/m/tune.mp3|_AUDIO|tune|4321"),
                    items("<a href=\"" + base + "/m/clip.mp4\">clip</a> " + base + "/m/tune.mp3 <img src=\""
                            + base + "/m/pic.jpg\"> <a href=\"" + base + "/next.html\">next</a>"));
            // The quality key "380" becomes the quality and is appended to the id, giving
            // "x1_380"; escaped slashes in the JSON are unescaped.
            assertEquals(Arrays.asList("http://www.dailymotion.com/cdn/video/x1.mp4|380|x1_380|4321"),
                    items("{\"site\":\"dailymotion\",\"qualities\":{\"380\":[{\"type\":\"video\\/mp4\","
                            + "\"url\":\"http:\\/\\/www.dailymotion.com\\/cdn\\/video\\/x1.mp4\"}]}}"));
            assertEquals("http://vod.vimeocdn.com/v/720.mp4|720p|720_720p|4321",
                    items("{\"player\":\"vimeo\",\"request\":{\"files\":{\"progressive\":[{\"quality\":\"720p\","
                            + "\"url\":\"http://vod.vimeocdn.com/v/720.mp4\"}]}}}").get(0));
            // The get_file URL is rewritten to a cdn.metacafe.com address, where the %07d pattern
            // filled with the 1 from the path gives 0000001.
            assertEquals("http://cdn.metacafe.com/videos/0000001/clip.mp4|360|clip_360|4321",
                    items("{\"video_url\":\"http:\\/\\/www.metacafe.com\\/get_file\\/1\\/key\\/%07d\\/clip.mp4/\","
                            + "\"postfix\":\"x\"}").get(0));
            assertTrue(items("<p>no media at " + base + "/next.html</p>").isEmpty());
            // Facebook markup with several data-store attributes; a secure link without www.
            assertEquals(Arrays.asList(base + "/m/clip.mp4|_VIDEO|clip|4321"), items("<a href=\"" + base
                    + "/m/clip.mp4\">clip</a><div data-store=\"{}\" data-sigil=\"a\"></div><div data-store=\"{}\" data-sigil=\"b\"></div>"));
            // The http.proxy properties do not cover HTTPS and nothing listens on port 1, so the
            // size lookup fails and reports -1, yet the item is still returned.
            assertEquals(Arrays.asList("https://127.0.0.1:1/m/film.mp4|_VIDEO|film|-1"),
                    items("<video src=\"https://127.0.0.1:1/m/film.mp4\"></video>"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void youtubeUrlShowsTheTubePage() throws Exception {
        // shouldOverrideUrlLoading returns false for the watch URL, yet after the looper runs, the
        // WebView's last load is a tube.html written to the files dir, and that file begins with
        // TubePage.HEAD.
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        WebView wv = webView(a);
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.youtube.com/watch?v=abc"));
        idle();
        String url = shadowOf(wv).getLastLoadedUrl();
        assertEquals("file://" + new File(a.getFilesDir(), "tube.html"), url);
        assertTrue(FileUtils.readFileToString(new File(Uri.parse(url).getPath()), "UTF-8").startsWith(TubePage.HEAD));
    }

    @Test
    public void splitIntoChunksCutsAtSize() {
        // 165 'a' plus "bcdef" is 170 chars, so chunks of 80 come out as 80, 80 and a last chunk
        // of 10 ("aaaaabcdef"); exactly 160 gives two chunks with no empty third, and empty input
        // gives an empty list.
        String s = new String(new char[165]).replace('\0', 'a') + "bcdef";
        assertEquals(Arrays.asList(s.substring(0, 80), s.substring(80, 160), "aaaaabcdef"), AppConfig.splitIntoChunks(s, 80));
        assertEquals(2, AppConfig.splitIntoChunks(s.substring(0, 160), 80).size());
        assertTrue(AppConfig.splitIntoChunks("", 80).isEmpty());
    }

    // --- helpers ---

    private static void insert(Uri uri, String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /**
     * Filtering runs asynchronously, so the loop pumps the main looper until count rows appear or
     * 10 s pass; whatever rows exist then are returned, so a short list fails at the assertion
     * instead of hanging.
     */
    private static List<History> filter(AutoCompleteAdapter adapter, String query, int count) throws InterruptedException {
        adapter.getFilter().filter(query);
        long end = System.currentTimeMillis() + 10000;
        while (adapter.getCount() < count && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        List<History> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((History) adapter.getItem(i));
        return rows;
    }

    private static List<String> urls(List<History> rows) {
        List<String> out = new ArrayList<>();
        for (History h : rows) out.add(h.getUrl());
        return out;
    }

    /** parseVideoItems as "url|quality|fileName|size" per item. */
    private static List<String> items(String content) throws Exception {
        List<String> out = new ArrayList<>();
        // Item fields are read by reflection and joined with "|" so one string can be compared per
        // item.
        for (TubeWebView.Item item : TubeWebView.parseVideoItems(content))
            out.add(field(item, "url") + "|" + field(item, "quality") + "|" + field(item, "fileName") + "|" + field(item, "size"));
        return out;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the item's own class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void longerExtensionWinsOverItsShorterPrefix() {
        // The whole extension must come back even where a shorter prefix of it, such as .doc of
        // .docx, could also match.
        assertEquals(".mpeg", Util.findMatchingExtension("http://127.0.0.1/media/clip.mpeg"));
        assertEquals(".docx", Util.findMatchingExtension("http://127.0.0.1/files/report.docx"));
        assertEquals(".3gpp", Util.findMatchingExtension("http://127.0.0.1/media/call.3gpp"));
    }
}
