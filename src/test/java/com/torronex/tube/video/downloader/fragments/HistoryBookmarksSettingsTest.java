/*
 * Drives the app's activities under Robolectric to check history, bookmarks and settings as a user
 * meets them, then tests the two content providers and their database helpers directly. Each test
 * seeds rows through the content resolver with insert, builds an activity, clicks through views
 * and dialogs, and compares what the screen shows with what the provider holds, read back in _id
 * order by urls. Work posted to the main looper is run by idle after each step that changes data,
 * so lists and providers agree before an assertion. setUp must run first: it drops the
 * PreferenceManager singleton and takes the resolver of the current application.
 */
package com.torronex.tube.video.downloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torronex.tube.video.downloader.ApplicationStartActivity;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.Settings;
import com.torronex.tube.video.downloader.helper.BookmarkProvider;
import com.torronex.tube.video.downloader.helper.HistoryProvider;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.PreferenceManager;
import com.torronex.tube.video.downloader.helper.constants.Constants;
import com.torronex.tube.video.downloader.model.History;
import com.torronex.tube.video.downloader.services.ClipboardDetectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** History, bookmarks and settings, and the provider rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBookmarksSettingsTest {

    /**
     * Resolver of the current test's application, set in setUp; the inserts, the urls reads and
     * the deletes here all go through it.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // PreferenceManager keeps the previous test's application prefs in static fields.
        Field instance = PreferenceManager.class.getDeclaredField("instance");
        // The field is private, so reflection must open it before it can be set to null.
        instance.setAccessible(true);
        instance.set(null, null);
        // Rebuilds the singleton now, before any activity or assertion calls getInstance.
        PreferenceManager.getInstance();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void historyListOpenDeleteAndClear() {
        // Three rows in insertion order, and the row indexes below rely on that order: index 1 is
        // "two", and once it is deleted index 1 is "three".
        insert(HistoryProvider.HISTORY_CONTENT_URI, "Page one", "http://127.0.0.1/one");
        insert(HistoryProvider.HISTORY_CONTENT_URI, "Page two", "http://127.0.0.1/two");
        insert(HistoryProvider.HISTORY_CONTENT_URI, "Page three", "http://127.0.0.1/three");
        // The OPEN_HISTORY extra makes the activity start on the history pane instead of the
        // browser, as the next two assertions check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationStartActivity.class)
                .putExtra(MyIntents.OPEN_HISTORY, true);
        ApplicationStartActivity activity = Robolectric.buildActivity(ApplicationStartActivity.class, intent).setup().get();
        idle();
        View pane = activity.findViewById(R.id.history_pane);
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.browser_pane).getVisibility());
        // Rows are the item views whose root has id relative, one per history row.
        assertEquals(3, findRows(pane, R.id.relative).size());
        assertNotNull(findText(pane, "http://127.0.0.1/two"));

        // Delete the second row: it goes from the provider and the list.
        findRows(pane, R.id.relative).get(1).findViewById(R.id.delete).performClick();
        idle();
        // Read in _id order, the provider holds exactly the first and third rows.
        assertEquals(List.of("http://127.0.0.1/one", "http://127.0.0.1/three"), urls(HistoryProvider.HISTORY_CONTENT_URI));
        assertEquals(2, findRows(pane, R.id.relative).size());
        // findText gives null when no text view under the pane shows that URL.
        assertTrue(findText(pane, "http://127.0.0.1/two") == null);

        // Tap opens the page in the browser.
        findRows(pane, R.id.relative).get(1).performClick();
        // After the delete, row 1 is "three", so that is the URL the browser loads, and the
        // browser pane replaces the history pane.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_pane).getVisibility());
        assertEquals(View.GONE, pane.getVisibility());
        assertEquals("http://127.0.0.1/three", shadowOf(webView(activity)).getLastLoadedUrl());

        // Clear all, through the confirm dialog; "no" keeps the rows, "yes" empties them.
        activity.showHistory();
        // showHistory brings the pane back; idle lets its list reload before the clear button is
        // used.
        idle();
        pane.findViewById(R.id.clear).performClick();
        // Read straight after the click, so the latest AlertDialog is the one this click opened.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Negative answer: both remaining rows are still in the provider.
        assertEquals(2, urls(HistoryProvider.HISTORY_CONTENT_URI).size());
        pane.findViewById(R.id.clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Positive answer empties the provider and, after idle, the list too.
        assertTrue(urls(HistoryProvider.HISTORY_CONTENT_URI).isEmpty());
        assertTrue(findRows(pane, R.id.relative).isEmpty());
    }

    @Test
    public void bookmarksFromDrawerAddOpenDelete() {
        // One bookmark is seeded before the activity starts, so the pane opens with one cell.
        insert(BookmarkProvider.BOOKMARK_CONTENT_URI, "Vimeo", "http://vimeo.com/");
        ApplicationStartActivity activity = Robolectric.buildActivity(ApplicationStartActivity.class).setup().get();
        idle();
        // The drawer entry is found by its label, the drawer_bookmarks string, inside the
        // navigation view.
        findText(activity.findViewById(R.id.navigationView), activity.getString(R.string.drawer_bookmarks)).performClick();
        idle();
        View pane = activity.findViewById(R.id.bookmark_pane);
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertEquals(1, findRows(pane, R.id.parent).size());

        // Add dialog: empty and invalid URLs give the toast and keep the dialog; a valid one is saved.
        pane.findViewById(R.id.add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The view with id add_name receives the URL and edit_add_url the title, as the saved rows
        // below show.
        EditText url = (EditText) dialog.findViewById(R.id.add_name);
        EditText title = (EditText) dialog.findViewById(R.id.edit_add_url);
        // Empty text, text with spaces and an address without a scheme are each rejected, with the
        // title left empty all three times.
        for (String bad : new String[]{"", "not a url", "127.0.0.1/page"}) {
            // Resetting first makes the toast read below come from this click, not an earlier one.
            ShadowToast.reset();
            url.setText(bad);
            dialog.findViewById(R.id.ok).performClick();
            assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // None of the three attempts wrote a row; only the seeded bookmark is there.
        assertEquals(1, urls(BookmarkProvider.BOOKMARK_CONTENT_URI).size());
        url.setText("http://127.0.0.1:8080/video");
        title.setText("Local");
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The new bookmark follows the seeded one in _id order.
        assertEquals(List.of("http://vimeo.com/", "http://127.0.0.1:8080/video"), urls(BookmarkProvider.BOOKMARK_CONTENT_URI));
        List<View> cells = findRows(pane, R.id.parent);
        assertEquals(2, cells.size());
        for (View cell : cells) // a site without a built-in icon shows the web placeholder
            assertNotNull(((ImageView) cell.findViewById(R.id.icon)).getDrawable());

        // Tap opens the bookmark in the browser.
        cells.get(1).findViewById(R.id.background).performClick();
        // Tapping a cell's background view switches to the browser and loads that cell's URL.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_pane).getVisibility());
        assertEquals("http://127.0.0.1:8080/video", shadowOf(webView(activity)).getLastLoadedUrl());

        // Long press shows the delete button; it removes the bookmark.
        activity.showBookmarks();
        // Back on the bookmarks pane, delete buttons start hidden.
        idle();
        View first = findRows(pane, R.id.parent).get(0);
        assertEquals(View.GONE, first.findViewById(R.id.delete).getVisibility());
        first.performLongClick();
        // The row is looked up again after the long press, so the check reads the view the pane
        // shows now rather than the one held before.
        first = findRows(pane, R.id.parent).get(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.delete).getVisibility());
        first.findViewById(R.id.delete).performClick();
        idle();
        // Deleting cell 0 removes the seeded bookmark and leaves the one added here.
        assertEquals(List.of("http://127.0.0.1:8080/video"), urls(BookmarkProvider.BOOKMARK_CONTENT_URI));
        assertEquals(1, findRows(pane, R.id.parent).size());
    }

    @Test
    public void bookmarkCirclesKeepTheirSitesColors() {
        // Cells follow insertion order, so cell 0 must carry the first color asserted below and
        // cell 1 the second.
        insert(BookmarkProvider.BOOKMARK_CONTENT_URI, "Facebook", "http://facebook.com/");
        insert(BookmarkProvider.BOOKMARK_CONTENT_URI, "Dailymotion", "http://dailymotion.com/");
        ApplicationStartActivity activity = Robolectric.buildActivity(ApplicationStartActivity.class).setup().get();
        activity.showBookmarks();
        idle();
        List<View> cells = findRows(activity.findViewById(R.id.bookmark_pane), R.id.parent);
        assertEquals(2, cells.size());
        assertEquals(Color.parseColor("#3b5998"), circleColor(cells.get(0)));
        assertEquals(Color.parseColor("#0064dc"), circleColor(cells.get(1)));
    }

    @Test
    public void settingsAreStoredForPreferenceManagerAndAppliedByBrowser() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        // The settings fragment is found by its tag, settings.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settings");
        android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();

        EditTextPreference home = (EditTextPreference) fragment.findPreference("all_video_home");
        // performClick on the screen opens the edit dialog; its positive button stores the typed
        // text.
        home.performClick(screen);
        home.getEditText().setText("http://127.0.0.1/start");
        ((AlertDialog) home.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // These are entry indexes; what they store is read back below: search entry 2 gives 2,
        // text size entry 0 gives 1, agent entry 3 gives 4.
        chooseListEntry(fragment, screen, "all_video_search", 2);
        chooseListEntry(fragment, screen, "all_video_textsize", 0);
        chooseListEntry(fragment, screen, "all_video_agentchoose", 3);
        EditTextPreference agent = (EditTextPreference) fragment.findPreference("all_video_userAgentString");
        agent.performClick(screen);
        agent.getEditText().setText("TestAgent/1.0");
        ((AlertDialog) agent.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        CheckBoxPreference block = (CheckBoxPreference) fragment.findPreference("all_video_blockimages");
        // Block images starts unchecked, so one click turns it on.
        block.performClick(screen);
        assertTrue(block.isChecked());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        CheckBoxPreference clipboard = (CheckBoxPreference) fragment.findPreference("all_video_checkclipboard");
        // Clipboard checking starts on, so this click turns it off, and the app stops
        // ClipboardDetectService, as the next stopped-service intent shows.
        clipboard.performClick(screen);
        assertFalse(clipboard.isChecked());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ClipboardDetectService.class.getName(), stopped.getComponent().getClassName());
        CheckBoxPreference clearHistory = (CheckBoxPreference) fragment.findPreference("all_video_clearHistoryExit");
        // One click turns clearing on exit on, as isClearHistoryOnExit confirms below.
        clearHistory.performClick(screen);
        idle();

        PreferenceManager prefs = PreferenceManager.getInstance();
        assertEquals("http://127.0.0.1/start", prefs.getHomePage());
        assertEquals(2, prefs.getSearch());
        // A search value of 2 selects searchUrls[1], so the stored value and the array index
        // differ by one.
        assertEquals(Constants.searchUrls[1], prefs.getSearchUrl());
        assertEquals(1, prefs.getTextSize());
        assertEquals(4, prefs.getAgentChoose());
        assertEquals("TestAgent/1.0", prefs.getUserAgentString("default"));
        assertTrue(prefs.isBlockImages());
        assertFalse(prefs.isCheckClipboard());
        assertTrue(prefs.isClearHistoryOnExit());
        // A fresh Settings activity reads the stored list value back as the string "2".
        SettingsFragment reopened = (SettingsFragment) Robolectric.buildActivity(Settings.class).setup().get()
                .getFragmentManager().findFragmentByTag("settings");
        assertEquals("2", ((android.preference.ListPreference) reopened.findPreference("all_video_search")).getValue());
        // Turning the screen keeps one settings list.
        Settings turned = Robolectric.buildActivity(Settings.class).setup().recreate().get();
        assertEquals(1, turned.getFragmentManager().getFragments().size());

        // The browser applies them to its WebView and opens the chosen home page.
        insert(HistoryProvider.HISTORY_CONTENT_URI, "Page", "http://127.0.0.1/page");
        // The history row seeded just above gives the clear on exit something to remove.
        org.robolectric.android.controller.ActivityController<ApplicationStartActivity> browser =
                Robolectric.buildActivity(ApplicationStartActivity.class).setup();
        WebView webView = webView(browser.get());
        WebSettings web = webView.getSettings();
        assertTrue(web.getBlockNetworkImage());
        assertEquals("TestAgent/1.0", web.getUserAgentString());
        // Text size 1 shows as a text zoom of 200 percent.
        assertEquals(200, web.getTextZoom());
        assertEquals("http://127.0.0.1/start", shadowOf(webView).getLastLoadedUrl());
        // Clear history on exit.
        browser.get().finish();
        // finish followed by pause, stop and destroy runs the exit path, after which the history
        // seeded above is gone.
        browser.pause().stop().destroy();
        assertTrue(urls(HistoryProvider.HISTORY_CONTENT_URI).isEmpty());
    }

    @Test
    public void providersAndDatabaseHelperRules() {
        // Two rows contain cats, one in its title as "Cats" and both in their URLs; the Dogs row
        // contains none.
        insert(HistoryProvider.HISTORY_CONTENT_URI, "Cats video", "http://a.example/cats");
        insert(HistoryProvider.HISTORY_CONTENT_URI, "Dogs", "http://b.example/dogs");
        insert(HistoryProvider.HISTORY_CONTENT_URI, "News", "http://c.example/cats-news");
        // The _id of the Dogs row, found through the selection title=?, is used for the deletes
        // below.
        Cursor cursor = resolver.query(HistoryProvider.HISTORY_CONTENT_URI, new String[]{"_id", "title", "url"},
                "title=?", new String[]{"Dogs"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String dogsId = cursor.getString(0);
        cursor.close();

        // getHistory matches title or url, newest first, with the history icon as count.
        List<History> matches = HistoryProvider.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getHistory("cats");
        // The matches are the News row and the Cats video row; News was inserted last, so it comes
        // first.
        assertEquals(2, matches.size());
        assertEquals("http://c.example/cats-news", matches.get(0).url);
        assertEquals("Cats video", matches.get(1).title);
        assertEquals(R.drawable.ic_history, matches.get(0).getCount());
        // A query is a value, not SQL.
        assertTrue(HistoryProvider.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getHistory("' OR 1=1 --").isEmpty());

        // Delete by _id takes only that row.
        assertEquals(1, resolver.delete(HistoryProvider.HISTORY_CONTENT_URI, "_id=?", new String[]{dogsId}));
        // The second delete of the same _id finds nothing and returns 0.
        assertEquals(0, resolver.delete(HistoryProvider.HISTORY_CONTENT_URI, "_id=?", new String[]{dogsId}));
        assertEquals(List.of("http://a.example/cats", "http://c.example/cats-news"), urls(HistoryProvider.HISTORY_CONTENT_URI));

        // Bookmarks keep their own table, in insertion order, with the bookmark icon as count.
        insert(BookmarkProvider.BOOKMARK_CONTENT_URI, "B1", "http://one.example/");
        insert(BookmarkProvider.BOOKMARK_CONTENT_URI, "B2", "http://two.example/");
        List<History> bookmarks = BookmarkProvider.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getBookmarks();
        assertEquals(2, bookmarks.size());
        assertEquals("B1", bookmarks.get(0).title);
        assertEquals("http://two.example/", bookmarks.get(1).url);
        assertEquals(R.drawable.ic_bookmark, bookmarks.get(1).getCount());
        // History still holds its two rows, so the bookmark inserts did not touch it.
        assertEquals(2, urls(HistoryProvider.HISTORY_CONTENT_URI).size());
        // A null selection deletes every bookmark, and the count returned is 2.
        assertEquals(2, resolver.delete(BookmarkProvider.BOOKMARK_CONTENT_URI, null, null));
        assertTrue(BookmarkProvider.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getBookmarks().isEmpty());
    }

    /**
     * Reads the fill of the cell's background, which must be a GradientDrawable; getColor gives a
     * ColorStateList whose default color is compared.
     */
    private static int circleColor(View cell) {
        return ((GradientDrawable) ((ImageView) cell.findViewById(R.id.background)).getDrawable()).getColor().getDefaultColor();
    }

    /**
     * Opens the list dialog, clicks the item at index and closes the dialog by hand.
     */
    private void chooseListEntry(SettingsFragment fragment, android.preference.PreferenceScreen screen, String key, int index) {
        ListPreference list = (ListPreference) fragment.findPreference(key);
        list.performClick(screen);
        AlertDialog dialog = (AlertDialog) list.getDialog();
        shadowOf(dialog).clickOnItem(index);
        // The preference posts its dismiss to the dialog's window, which Robolectric never runs.
        dialog.dismiss();
        // idle then runs what the dismissal posted on the main looper.
        idle();
    }

    private void insert(Uri uri, String title, String url) {
        // Only title and url are given; the provider fills _id, which orders rows in urls.
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        resolver.insert(uri, values);
    }

    private List<String> urls(Uri uri) {
        List<String> urls = new ArrayList<>();
        // Ordering by _id returns rows in insertion order, which the list comparisons here assume.
        Cursor cursor = resolver.query(uri, new String[]{"url"}, null, null, "_id");
        while (cursor.moveToNext()) urls.add(cursor.getString(0));
        cursor.close();
        return urls;
    }

    private static WebView webView(ApplicationStartActivity activity) {
        // The WebView is taken as the first child of browser_pane; the cast fails if another view
        // comes first.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.browser_pane)).getChildAt(0);
    }

    private static void idle() {
        // Runs the tasks due on the main looper, so follow-up work from clicks and loader results
        // reaches the views before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item views with the given root id under view, in screen order. */
    private static List<View> findRows(View view, int id) {
        // Walks the children depth-first, in order; a matching view is added and its own children
        // are not searched, so nested matches are skipped.
        List<View> found = new ArrayList<>();
        if (view.getId() == id) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(findRows(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    private static View findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text counts too; the first
        // match in depth-first order wins, and null means no match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
