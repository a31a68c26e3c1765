/*
 * Runs the app's browser screen on top of DownloadActivity's drawer and downloads list. onCreate
 * wires the address box so that typed text or a chosen suggestion goes through searchTheWeb, which
 * turns it into a URL and loads it in the single TubeWebView that openTab creates. showPane makes
 * one of four panes visible and hides the rest: the browser, the downloads recycler, history or
 * bookmarks. Between onStart and onStop the activity is bound to DownloadService and registered as
 * its callbacks, so item updates arrive in onItemUpdated. The WebController methods at the end
 * take the page's progress, URL, history and toolbar updates.
 */
package com.torronex.tube.video.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.torronex.tube.video.downloader.down.DownloadActivity;
import com.torronex.tube.video.downloader.down.DownloadItem;
import com.torronex.tube.video.downloader.fragments.BookmarkFragment;
import com.torronex.tube.video.downloader.fragments.HistoryFragment;
import com.torronex.tube.video.downloader.helper.HistoryProvider;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.PreferenceManager;
import com.torronex.tube.video.downloader.helper.constants.Constants;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.model.History;
import com.torronex.tube.video.downloader.services.DownloadService;
import com.torronex.tube.video.downloader.view.AutoCompleteAdapter;
import com.torronex.tube.video.downloader.view.ProgressLayout;
import com.torronex.tube.video.downloader.view.webview.TubeWebView;
import com.torronex.tube.video.downloader.view.webview.WebController;

/**
 * The browser: one TubeWebView under an address box, with the downloads list of DownloadActivity,
 * history and bookmarks as panes shown in its place. It binds DownloadService so service updates
 * reach the downloads list.
 */
public class WebActivity extends DownloadActivity implements WebController, DownloadService.Callbacks {

    /**
     * Points at the drawer layout once onCreate has run.
     */
    protected View rootView;
    PreferenceManager settings;
    /**
     * Name (or URL) of the engine chosen in the search engine dialog; empty until one is chosen.
     */
    String searchEngine = "";
    /**
     * The only tab; openTab destroys and replaces it, so a reference kept elsewhere goes stale
     * after openTab.
     */
    TubeWebView tubeWebView;
    AutoCompleteTextView address;
    AutoCompleteAdapter suggestions;
    ProgressLayout pageProgress;

    /**
     * Bound in onStart and unbound in onStop; on connection it stores the service in
     * downloadService and registers this activity to receive the service's item updates.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the in-process binder of DownloadService carries the service.
            if (service instanceof DownloadService.LocalBinder) {
                downloadService = ((DownloadService.LocalBinder) service).getService();
                downloadService.setCallbacks(WebActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbindService, so
            // onStop clears the reference itself.
            downloadService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setupDrawer(this);
        // The address box takes the toolbar's room instead of the title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        rootView = drawerLayout;
        settings = PreferenceManager.getInstance();
        initViews();

        pageProgress = (ProgressLayout) findViewById(R.id.page_progress);
        address = (AutoCompleteTextView) findViewById(R.id.address);
        // The suggestions are styled for the dark theme setting and told whether the browser is
        // incognito, which is false in this class.
        suggestions = new AutoCompleteAdapter(this, settings.isDarkTheme(), isIncognito());
        address.setAdapter(suggestions);
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter reports both its down and its up; only the down searches.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    searchTheWeb(v.getText().toString());
                // Returning true for both the down and the up marks the action as handled, so the
                // keyboard's default action does not also run.
                return true;
            }
        });
        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The box shows the row's title; the row's url is what is opened or searched.
                searchTheWeb(((History) parent.getItemAtPosition(position)).getUrl());
            }
        });
        // Creates the first TubeWebView; onResume and the other web methods use tubeWebView, so
        // this must run within onCreate.
        openStartPage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unbindService in onStop, so the activity holds the binding only while it is
        // visible.
        bindService(new Intent(this, DownloadService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service stops calling back into this activity before the binding is released.
        if (downloadService != null)
            downloadService.setCallbacks(null);
        downloadService = null;
        unbindService(connection);
    }

    @Override
    public void onResume() {
        super.onResume();
        tubeWebView.resumeWebView();
        applySettings();
    }

    @Override
    protected void onDestroy() {
        // isFinishing tells a real exit from a destroy caused by a configuration change, so
        // rotating the screen clears nothing; history is left alone in incognito.
        if (isFinishing() && settings.isClearHistoryOnExit() && !isIncognito())
            getContentResolver().delete(HistoryProvider.HISTORY_CONTENT_URI, null, null);
        if (isFinishing() && settings.isClearCookiesOnExit())
            CookieManager.getInstance().removeAllCookies(null);
        // The web view is destroyed before the activity's own teardown runs.
        tubeWebView.destroyWebView();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first returns from another pane to the browser, then walks the page history, then
        // closes. Because canNavigateBack returns true here, the last step is closeBrowser, which
        // finishes the activity; an override returning false would send the task to the background
        // instead.
        if (findViewById(R.id.browser_pane).getVisibility() != View.VISIBLE)
            showBrowser();
        else if (tubeWebView.canGoBack())
            tubeWebView.goBack();
        else if (canNavigateBack())
            closeBrowser();
        else
            minimizeApp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.back:
                tubeWebView.goBack();
                return true;
            case R.id.forward:
                tubeWebView.goForward();
                return true;
            case R.id.refresh:
                reloadPage();
                return true;
            case R.id.search_engine:
                searchEngineDialog();
                return true;
            case R.id.incognito:
                // Incognito browsing opens as a separate activity.
                startActivity(new Intent(this, Incognito.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * VIEW with an http(s) URL opens it; the history, bookmarks and "downloads" extras show
     * their pane.
     */
    public void handleIntent(Intent intent) {
        String url = intent.getDataString();
        // The VIEW check comes first, so a link that also carries a pane extra opens the page; the
        // "http" prefix covers https as well. Any other intent changes nothing.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && url != null && url.startsWith("http")) {
            showBrowser();
            loadUrl(url);
        } else if (intent.getBooleanExtra(MyIntents.OPEN_HISTORY, false)) {
            showHistory();
        } else if (intent.getBooleanExtra(MyIntents.OPEN_BOOKMARKS, false)) {
            showBookmarks();
        } else if (intent.getBooleanExtra("downloads", false)) {
            showDownloads();
        }
    }

    /**
     * A URL (with or without its scheme) is loaded; any other text is searched with the chosen
     * engine.
     */
    public void searchTheWeb(String text) {
        // Leading and trailing blanks are dropped, and blank input does nothing.
        String query = text.trim();
        if (query.isEmpty())
            return;
        if (!Util.isValidUrl(query)) {
            if (!query.contains(" ") && Patterns.WEB_URL.matcher(query).matches())
                query = "http://" + query;
            else
                query = settings.getSearchUrl() + Uri.encode(query);
        }
        // Closing the suggestion list keeps it from covering the page.
        address.dismissDropDown();
        showBrowser();
        loadUrl(query);
        // Moving focus to the page takes it off the address box, which lets updateUrl write the
        // loaded URL there.
        tubeWebView.requestWebFocus();
    }

    public void loadUrl(String url) {
        tubeWebView.loadUrl(url);
    }

    public void loadPage(String url, String data) {
        // The URL serves as the base for relative links and as the history entry, so back and
        // forward show it instead of a data URL.
        tubeWebView.getWebView().loadDataWithBaseURL(url, data, "text/html", "utf-8", url);
    }

    public void openStartPage() {
        openTab(null, false);
    }

    /**
     * Replaces the tab with a new one that loads url, or the start page when url is null. show
     * brings the browser pane to the front.
     */
    public void openTab(String url, boolean show) {
        // The pane holds only the one web view, and the old view is taken out of the layout before
        // it is destroyed.
        ViewGroup pane = (ViewGroup) findViewById(R.id.browser_pane);
        if (tubeWebView != null) {
            pane.removeAllViews();
            tubeWebView.destroyWebView();
        }
        tubeWebView = new TubeWebView(this, url);
        pane.addView(tubeWebView.getWebView());
        if (show)
            showBrowser();
    }

    public void reloadPage() {
        refreshPage();
    }

    public void refreshPage() {
        tubeWebView.reloadPage();
    }

    public void pauseWebView() {
        tubeWebView.pauseWebView();
    }

    /**
     * Runs on every resume, so settings changed elsewhere reach the page and the suggestions on
     * return.
     */
    public void applySettings() {
        tubeWebView.applySettings(this);
        suggestions.refreshPreferences();
    }

    private void showPane(int paneId) {
        // Shows the pane whose id is given and hides the other three; an id outside this list
        // would hide all four.
        for (int id : new int[]{R.id.browser_pane, R.id.recycler, R.id.history_pane, R.id.bookmark_pane})
            findViewById(id).setVisibility(id == paneId ? View.VISIBLE : View.GONE);
    }

    public void showBrowser() {
        showPane(R.id.browser_pane);
        // Bookmarks may have been added in the Bookmarks pane meanwhile.
        suggestions.refreshBookmarks();
    }

    public void showDownloads() {
        showPane(R.id.recycler);
    }

    public void showHistory() {
        showPane(R.id.history_pane);
        // The fragment is added only the first time; later visits ask it to reload. commit() is
        // asynchronous, so a new fragment appears after this method returns.
        HistoryFragment fragment = (HistoryFragment) getSupportFragmentManager().findFragmentById(R.id.history_pane);
        if (fragment == null)
            getSupportFragmentManager().beginTransaction().add(R.id.history_pane, new HistoryFragment(), "history").commit();
        else
            fragment.reload();
    }

    public void showBookmarks() {
        showPane(R.id.bookmark_pane);
        BookmarkFragment fragment = (BookmarkFragment) getSupportFragmentManager().findFragmentById(R.id.bookmark_pane);
        if (fragment == null)
            getSupportFragmentManager().beginTransaction().add(R.id.bookmark_pane, new BookmarkFragment(), "bookmarks").commit();
        else
            fragment.reload();
    }

    /**
     * Stores a visited page. Here nothing is kept; ApplicationStartActivity adds it to history.
     */
    public void saveToHistory(String title, String url) {
    }

    /**
     * Offers "custom" and the engines of Constants; index 0 asks for a custom search URL.
     */
    public void searchEngineDialog() {
        // Builds the dialog list with the custom entry at index 0 and each Constants name one
        // index later. This is the numbering settings.getSearch() uses for the checked item, so a
        // stored 2 checks Constants.searchEngineNames[1].
        String[] engines = new String[Constants.searchEngineNames.length + 1];
        engines[0] = getString(R.string.custom_search_engine);
        System.arraycopy(Constants.searchEngineNames, 0, engines, 1, Constants.searchEngineNames.length);
        // Each listener object gets this activity through its activity field.
        WebActivitySearchEngineListener chooseListener = new WebActivitySearchEngineListener();
        chooseListener.activity = this;
        WebActivityCancelRefreshListener okListener = new WebActivityCancelRefreshListener();
        okListener.activity = this;
        WebActivityEngineFallbackListener cancelListener = new WebActivityEngineFallbackListener();
        cancelListener.activity = this;
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.menu_search_engine)
                .setSingleChoiceItems(engines, settings.getSearch(), chooseListener)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .show();
    }

    void chooseCustomSearchEngine() {
        // The input starts with the stored search URL so that it can be edited.
        final EditText urlInput = new EditText(this);
        urlInput.setText(settings.getSearchUrl());
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.custom_search_engine)
                .setView(urlInput)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is stored as entered, and the home page is then rebuilt
                        // for it.
                        searchEngine = urlInput.getText().toString().trim();
                        settings.setSearchUrl(searchEngine);
                        onDialogDismissed();
                    }
                })
                .setNegativeButton(R.string.cancel, new WebActivityCancelListener())
                .show();
    }

    /**
     * After a search engine choice the home page is rebuilt for it.
     */
    void onDialogDismissed() {
        tubeWebView.reloadHomePage();
    }

    public boolean canNavigateBack() {
        return true;
    }

    public void minimizeApp() {
        moveTaskToBack(true);
    }

    /**
     * Asks for storage access where the app needs it; ApplicationStartActivity does.
     */
    public void checkStoragePermission() {
    }

    /**
     * Forgets the session: cache, web history, form data and cookies.
     */
    public void cleanUp() {
        // Cookie removal runs asynchronously; with a null callback nothing waits for it to finish.
        tubeWebView.clearCache(true);
        tubeWebView.getWebView().clearHistory();
        tubeWebView.getWebView().clearFormData();
        CookieManager.getInstance().removeAllCookies(null);
    }

    public void closeBrowser() {
        finish();
    }

    @Override
    public void onItemUpdated(DownloadItem item, String message) {
        // Updates from DownloadService are passed on to DownloadActivity's downloads list.
        refreshItem(item, message);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isIncognito() {
        // Always false here, so history saving, history clearing on exit and the suggestions work
        // as in a normal browser.
        return false;
    }

    @Override
    public void openBookmarkPage(WebView view) {
        showBookmarks();
    }

    @Override
    public void updateTabs() {
        // There is one tab and no tab strip to redraw.
    }

    @Override
    public void updateProgress(int progress) {
        // For example, 40 shows the bar at 40, and 100 hides it once the page has loaded.
        pageProgress.setCurrentProgress(progress);
        pageProgress.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateHistory(String title, String url) {
        // The app's own pages (home, tube) are files and stay out of history.
        if (!isIncognito() && url != null && !url.startsWith("file:"))
            saveToHistory(title, url);
    }

    @Override
    public void updateUrl(String url, boolean finished) {
        // While the user is typing in the box, page URLs do not overwrite the text, and file pages
        // show an empty box. Passing false to setText sets the text without filtering, so no
        // suggestion list opens.
        if (!address.hasFocus())
            address.setText(url == null || url.startsWith("file:") ? "" : url, false);
    }

    @Override
    public void showActionBar() {
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideActionBar() {
        findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onLongPress() {
        // Long presses in the page keep the web view's own behaviour.
    }

    @Override
    public void onShortPullDown() {
        // A short pull-down brings back the toolbar that hideActionBar removed.
        showActionBar();
    }
}
