/*
 * Robolectric tests that drive the app through its real activities against a local HTTP server
 * bound to loopback. They cover launch, the address box, the engine dialog, media queueing,
 * incognito, the drawer, the about screen, playback, link handling and full-screen video. setUp
 * resets static state left by earlier tests before it touches preferences, then starts a fresh
 * server. The helpers at the bottom find views by walking the view tree and poll the main looper
 * for up to ten seconds while asynchronous work fills lists.
 */
package com.torronex.tube.video.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.torronex.tube.video.downloader.filemanager.activities.StartFMActivity;
import com.torronex.tube.video.downloader.helper.HistoryProvider;
import com.torronex.tube.video.downloader.model.History;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.PreferenceManager;
import com.torronex.tube.video.downloader.helper.constants.Constants;
import com.torronex.tube.video.downloader.services.DownloadService;
import com.torronex.tube.video.downloader.view.webview.TubeWebView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Browser features, each from its real start. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    /**
     * A new server is created for each test and stopped in tearDown, so no two tests share a port.
     */
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test's application: drop the prefs singleton and TubeWebView's queue.
        setStatic(PreferenceManager.class, "instance", null);
        // pageTitle is reset to an empty string, not null, both here and in tearDown.
        setStatic(TubeWebView.class, "pageTitle", "");
        // Without this clear, downloads queued by an earlier test would show up in this test's
        // download list and break its row counts.
        TubeWebView.pendingItems.clear();
        // Remote suggestions would ask google.com: only loopback here.
        PreferenceManager.getInstance().setGoogleSearchSuggestions(false);
        // Port 0 lets the system choose a free port. A backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.startsWith("/media/") ? new byte[2048] : ("<html><body>"
                    + "<a href=\"" + base + "/media/clip.mp4\">clip</a> "
                    + "<a href=\"" + base + "/media/song.mp3\">song</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            // A HEAD reply may carry no body, so Content-Length is set by hand to match what a GET
            // would send.
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (head) ex.getResponseHeaders().set("Content-Length", "" + body.length);
            // A length of -1 tells HttpServer that no body follows. For GET the exact length goes
            // in the header.
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The stream is closed in every case, which ends the exchange even for HEAD.
                if (!head) out.write(body);
            }
        });
        server.start();
        // The port is read only after start, because port 0 is resolved when the server binds.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
        setStatic(TubeWebView.class, "pageTitle", "");
    }

    @Test
    public void launchOpensBrowserWithHomePageOfChosenEngine() throws Exception {
        // The test expects preference value 5 to put searchUrls[4] on the home page, one index
        // lower.
        PreferenceManager.getInstance().setSearch(5);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen hands on to the main activity with this intent and finishes itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ApplicationStartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ApplicationStartActivity a = start(ApplicationStartActivity.class, next);
        assertNotNull(a.getSupportActionBar());
        assertTrue(drawerRow(a, R.string.drawer_downloads) != null);
        // The home page is a file written into the app's files directory, not a remote URL.
        String home = shadowOf(webView(a)).getLastLoadedUrl();
        assertEquals("file://" + new File(a.getFilesDir(), "home.html"), home);
        String html = FileUtils.readFileToString(new File(Uri.parse(home).getPath()), "UTF-8");
        assertTrue(html.contains(Constants.searchUrls[4]));
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // startedServices drains the started-service queue, so this check sees every service
        // started since launch.
        assertTrue(startedServices().contains(DownloadService.class.getName()));

        // A second launch with the same intent must not add another shortcut: the count of install
        // broadcasts stays at 1.
        start(ApplicationStartActivity.class, next);
        int shortcuts = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) shortcuts++;
        assertEquals(1, shortcuts);
    }

    @Test
    public void addressBoxLoadsUrlsSearchesWordsAndSavesHistory() throws Exception {
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        WebView wv = webView(a);
        type(a, base + "/page.html");
        assertEquals(base + "/page.html", shadowOf(wv).getLastLoadedUrl());
        // This simulates the page title arriving. The history row is then stored as url|title.
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Local page");
        assertEquals(base + "/page.html|Local page", historyRows(a));

        // The box suggests the visited page; a tap on the suggestion opens its URL.
        wv.loadUrl("about:blank");
        AutoCompleteTextView box = a.findViewById(R.id.address);
        box.setText("Local");
        // Waits up to 10 s, running the main looper every 20 ms, until the suggestion adapter has
        // at least one row.
        for (long end = System.currentTimeMillis() + 10000; box.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20))
            idle();
        // The list exists only as the AdapterView passed to the listener. Position 0 picks the
        // first suggestion.
        ListView list = new ListView(a);
        list.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertEquals(base + "/page.html", shadowOf(wv).getLastLoadedUrl());

        // A bookmark added in the Bookmarks pane of the running browser is suggested once the browser shows again.
        a.showBookmarks();
        idle();
        // Opens the add dialog from the Bookmarks pane of the running activity, not from a
        // separate screen.
        a.findViewById(R.id.bookmark_pane).findViewById(R.id.add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.add_name)).setText(base + "/gamma.html");
        ((EditText) add.findViewById(R.id.edit_add_url)).setText("gamma notes");
        add.findViewById(R.id.ok).performClick();
        // Back leaves the Bookmarks pane so the browser shows again before the box is tested.
        a.onBackPressed();
        box.setText("gamma");
        // Polls the same way as the earlier loop, but until the exact URL appears among the
        // suggestions.
        for (long end = System.currentTimeMillis() + 10000; !suggested(box, base + "/gamma.html") && System.currentTimeMillis() < end; Thread.sleep(20))
            idle();
        assertTrue(suggested(box, base + "/gamma.html"));

        // Text that is not a URL is searched: "cute cats" becomes the search URL plus
        // "cute%20cats", with the space encoded as %20.
        type(a, "cute cats");
        assertEquals(PreferenceManager.getInstance().getSearchUrl() + "cute%20cats", shadowOf(wv).getLastLoadedUrl());

        Menu menu = menu(a);
        // Two pushed entries give the view a history, so that back and forward each have somewhere
        // to go.
        shadowOf(wv).pushEntryToHistory(base + "/page.html");
        shadowOf(wv).pushEntryToHistory(base + "/next.html");
        a.onOptionsItemSelected(menu.findItem(R.id.back));
        a.onOptionsItemSelected(menu.findItem(R.id.forward));
        a.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // Each menu item must reach the WebView exactly once.
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertEquals(1, shadowOf(wv).getGoForwardInvocations());
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        // A VIEW intent with a URL launches the browser straight onto that page.
        ApplicationStartActivity viewed = start(ApplicationStartActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/shared.html")));
        assertEquals(base + "/shared.html", shadowOf(webView(viewed)).getLastLoadedUrl());
    }

    @Test
    public void engineDialogChangesSearchUrlAndHomePage() throws Exception {
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        a.onOptionsItemSelected(menu(a).findItem(R.id.search_engine));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 4 of the dialog maps to searchUrls[3], the same offset of one seen in the launch
        // test.
        shadowOf(dialog).clickOnItem(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Constants.searchUrls[3], PreferenceManager.getInstance().getSearchUrl());
        // Changing the engine also rewrites the home page to use the new search URL.
        assertTrue(homePage(a).contains(Constants.searchUrls[3]));

        a.onOptionsItemSelected(menu(a).findItem(R.id.search_engine));
        // Item 0 opens a second dialog whose view is an EditText for a custom search URL.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(custom).getView()).setText(base + "/find?q=");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(base + "/find?q=", PreferenceManager.getInstance().getSearchUrl());
        // The custom URL ends up both in the preference and in the rewritten home page.
        assertTrue(homePage(a).contains(base + "/find?q="));
    }

    @Test
    public void finishedPageQueuesItsTwoMediaLinks() throws Exception {
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        WebView wv = webView(a);
        type(a, base + "/page.html");
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The page callbacks are called by hand, start before finish, in the order a real load
        // would use.
        client.onPageStarted(wv, base + "/page.html", null);
        client.onPageFinished(wv, base + "/page.html");
        drawerRow(a, R.string.drawer_downloads).performClick();
        View list = a.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Waits until at least two titles appear. After the timeout it returns whatever is there,
        // and the next assert checks the count.
        List<String> titles = waitForTexts(list, R.id.title, 2);
        assertEquals(2, titles.size());
        // The order of the two rows is not fixed, so each name may sit in either position. Only
        // the prefix and the extension are checked.
        assertTrue(titles.toString(), titles.get(0).startsWith("clip") && titles.get(0).endsWith(".mp4")
                || titles.get(1).startsWith("clip") && titles.get(1).endsWith(".mp4"));
        assertTrue(titles.toString(), titles.get(0).startsWith("song") && titles.get(0).endsWith(".mp3")
                || titles.get(1).startsWith("song") && titles.get(1).endsWith(".mp3"));
        // Every row present must still show the queued status.
        for (String status : texts(list, R.id.status)) assertEquals(a.getString(R.string.stat_queued), status);
        // A media request the page makes is queued too.
        client.shouldInterceptRequest(wv, base + "/media/extra.mp4");
        // The intercepted media request adds a third row to the two already in the list.
        assertEquals(3, waitForTexts(list, R.id.title, 3).size());
    }

    @Test
    public void incognitoFromMenuKeepsNoHistoryAndCleansUpOnClose() throws Exception {
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        a.onOptionsItemSelected(menu(a).findItem(R.id.incognito));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Incognito.class.getName(), next.getComponent().getClassName());

        Incognito inc = start(Incognito.class, next);
        WebView wv = webView(inc);
        assertFalse(wv.getSettings().getSaveFormData());
        // The cookie is set before browsing, so the final check proves that closing the incognito
        // screen removed it.
        CookieManager.getInstance().setCookie(base, "session=1");
        type(inc, base + "/secret.html");
        assertEquals(base + "/secret.html", shadowOf(wv).getLastLoadedUrl());
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Secret");
        // An empty string means the history table has no rows at all.
        assertEquals("", historyRows(inc));

        inc.onBackPressed();
        assertTrue(inc.isFinishing());
        assertTrue(shadowOf(wv).wasClearCacheCalled());
        assertTrue(shadowOf(wv).wasClearFormDataCalled());
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void drawerItemsOpenTheirScreenOrSendTheirIntent() {
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        // The second column picks the check. An Integer is a view id that must become visible; a
        // Class is the activity that must start. A String is either the MIME type of a chooser's
        // SEND intent or a prefix of a VIEW intent's data.
        Object[][] items = {
                {R.string.drawer_downloads, R.id.recycler}, {R.string.drawer_history, R.id.history_pane},
                {R.string.drawer_bookmarks, R.id.bookmark_pane}, {R.string.drawer_browser, R.id.browser_pane},
                {R.string.drawer_add, NewUrl.class}, {R.string.drawer_settings, Settings.class},
                {R.string.drawer_info, ApplicationAboutActivity.class},
                {R.string.drawer_feedback, "message/rfc822"}, {R.string.share, "text/plain"},
                {R.string.drawer_tweet, "https://twitter.com/intent/tweet"}, {R.string.drawer_like, "fb://page/"},
                {R.string.drawer_rate, "market://details?id=" + a.getPackageName()},
                {R.string.file_manager, StartFMActivity.class}};
        for (Object[] item : items) {
            String name = a.getString((Integer) item[0]);
            drawerRow(a, (Integer) item[0]).performClick();
            idle();
            // Each item takes the next started activity, so one click's intent never leaks into
            // the next item's check.
            Intent sent = shadowOf(a).getNextStartedActivity();
            if (item[1] instanceof Integer) {
                assertEquals(name, View.VISIBLE, a.findViewById((Integer) item[1]).getVisibility());
            } else if (item[1] instanceof Class) {
                assertEquals(name, ((Class<?>) item[1]).getName(), sent.getComponent().getClassName());
            } else if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
                Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(name, Intent.ACTION_SEND, inner.getAction());
                assertEquals(name, item[1], inner.getType());
            } else {
                assertEquals(name, Intent.ACTION_VIEW, sent.getAction());
                assertTrue(name + " " + sent.getDataString(), sent.getDataString().startsWith((String) item[1]));
            }
            // Settings must be opened with the OPEN_SETTINGS extra set to true.
            if (item[1] == Settings.class) assertTrue(sent.getBooleanExtra(MyIntents.OPEN_SETTINGS, false));
        }
        // Some item in the table finishes the activity, so exit is then tested on a freshly
        // started one.
        assertTrue(a.isFinishing());
        ApplicationStartActivity b = start(ApplicationStartActivity.class, null);
        drawerRow(b, R.string.drawer_exit).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Activity about = start(ApplicationAboutActivity.class, null);
        assertEquals("Tube Video Downloader", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        // Only "1.0" is required to appear somewhere in the version text.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("1.0"));
    }

    @Test
    public void playButtonOfQueuedMp4StartsVidActivityWithItsUrl() throws Exception {
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        String url = base + "/media/clip.mp4";
        // This queues the file directly, so no page load is needed to create the row.
        TubeApp.addWaitingDownload(url, "clip", 0);
        drawerRow(a, R.string.drawer_downloads).performClick();
        View list = a.findViewById(R.id.recycler);
        waitForTexts(list, R.id.title, 1);
        View play = find(list, R.id.play).get(0);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();

        // The player is started through the application, so it is read from the application's
        // shadow, not the activity's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VidActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(VidActivity.EXTRA_URL));
        Activity player = start(VidActivity.class, intent);
        // The player must load exactly the URL it was handed in EXTRA_URL.
        assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void linksNoAppTakesStayInTheBrowser() {
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        WebView wv = webView(a);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // With activity checking on, starting an intent that no activity resolves throws. A link
        // that no app takes must then return false and stay in the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A page link that only names a mail address in its query is no mail link.
        assertFalse(client.shouldOverrideUrlLoading(wv, base + "/share?to=mailto:a@b.test"));
        // An app link for a package that is not here, with no store to search for it.
        assertFalse(client.shouldOverrideUrlLoading(wv, "intent:#Intent;package=com.example.none;end"));
    }

    @Test
    public void fullScreenVideoIsQueuedAndAReplacedTabIsDestroyed() throws Exception {
        ApplicationStartActivity a = start(ApplicationStartActivity.class, null);
        WebView wv = webView(a);
        // The page's full-screen player: a frame whose focused child is the playing VideoView.
        FrameLayout frame = new FrameLayout(a);
        VideoView video = new VideoView(a);
        frame.addView(video);
        video.setVideoURI(Uri.parse(base + "/media/full.mp4"), null);
        // The focused child is what marks the VideoView as the playing view inside the frame.
        frame.requestChildFocus(video, video);
        // The custom-view callback is an empty lambda because the test never leaves full screen.
        shadowOf(wv).getWebChromeClient().onShowCustomView(frame, () -> { });
        drawerRow(a, R.string.drawer_downloads).performClick();
        List<String> titles = waitForTexts(a.findViewById(R.id.recycler), R.id.title, 1);
        assertEquals(1, titles.size());
        // The row title must come from the video's URL, here containing "full".
        assertTrue(titles.toString(), titles.get(0).contains("full"));

        // Opening a new tab in place of the current one must destroy the old WebView.
        a.openTab(null, false);
        assertTrue(shadowOf(wv).wasDestroyCalled());
    }

    // --- helpers ---

    static boolean suggested(AutoCompleteTextView box, String url) {
        // Every adapter item is treated as a History entry and compared by URL.
        for (int i = 0; i < box.getAdapter().getCount(); i++)
            if (url.equals(((History) box.getAdapter().getItem(i)).getUrl())) return true;
        return false;
    }

    static void idle() {
        // Runs every task queued on the main looper whose time has come.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passing null as the target works only for static fields.
     */
    static void setStatic(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup takes the activity through create, start and resume. The idle that follows runs
        // the work those steps posted.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    static WebView webView(Activity a) {
        // The browser pane is expected to hold the current WebView as its first child.
        return (WebView) ((ViewGroup) a.findViewById(R.id.browser_pane)).getChildAt(0);
    }

    static void type(Activity a, String text) {
        AutoCompleteTextView box = a.findViewById(R.id.address);
        box.setText(text);
        // Sending the Go action submits the box as the keyboard's Go key would.
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    static Menu menu(Activity a) {
        idle();
        // The looper is run first so that a menu built by posted work already exists.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    static View drawerRow(Activity a, int title) {
        // Every view under the navigation view is checked. Returns null when no text view shows
        // that title.
        for (View v : find(a.findViewById(R.id.navigationView), 0))
            if (v instanceof TextView && a.getString(title).equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    /** Views under root with the id (0: every view), depth first. */
    static List<View> find(View root, int id) {
        List<View> out = new ArrayList<>();
        // An id of 0 selects every view. The root comes before its children, and children are
        // taken in index order.
        if (id == 0 || root.getId() == id) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Every view found is cast to TextView, so the id must belong only to text views.
        for (View v : find(root, id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    static List<String> waitForTexts(View root, int id, int count) throws InterruptedException {
        // Gives up after 10 s and then returns fewer texts than asked for, leaving the check to
        // the caller.
        long end = System.currentTimeMillis() + 10000;
        while (texts(root, id).size() < count && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        return texts(root, id);
    }

    static String homePage(Activity a) throws Exception {
        String url = shadowOf(webView(a)).getLastLoadedUrl();
        // Fails with the URL as its message when the last load was not the home page file.
        assertTrue(url, url.endsWith("/home.html"));
        return FileUtils.readFileToString(new File(Uri.parse(url).getPath()), "UTF-8");
    }

    static String historyRows(Activity a) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = a.getContentResolver().query(HistoryProvider.HISTORY_CONTENT_URI,
                new String[]{"url", "title"}, null, null, null)) {
            while (c.moveToNext()) rows.append(rows.length() > 0 ? ";" : "").append(c.getString(0)).append('|').append(c.getString(1));
        }
        return rows.toString();
    }

    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent i;
        // Each call removes one intent from the queue, so a second call to this helper returns
        // only services started after the first.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            names.add(i.getComponent().getClassName());
        return names;
    }
}
