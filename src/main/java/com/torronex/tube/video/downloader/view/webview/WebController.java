/*
 * Declares eleven bodiless methods that a host activity must supply so the browser view can call
 * back into it.
 */
package com.torronex.tube.video.downloader.view.webview;

import android.app.Activity;
import android.webkit.WebView;

/**
 * What TubeWebView asks of the activity that hosts it.
 */
public interface WebController {
    Activity getActivity();

    boolean isIncognito();

    void openBookmarkPage(WebView view);

    void updateTabs();

    void updateProgress(int progress);

    void updateHistory(String title, String url);

    void updateUrl(String url, boolean finished);

    void showActionBar();

    void hideActionBar();

    void onLongPress();

    void onShortPullDown();
}
