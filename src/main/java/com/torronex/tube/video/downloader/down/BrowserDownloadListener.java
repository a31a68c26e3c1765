/*
 * Answers WebView download requests by starting the NewUrl activity, passing it the requested URL
 * and a file name taken from that URL as intent extras.
 */
package com.torronex.tube.video.downloader.down;

import android.app.Activity;
import android.content.Intent;
import android.webkit.DownloadListener;

import com.torronex.tube.video.downloader.NewUrl;
import com.torronex.tube.video.downloader.helper.MyIntents;

import org.apache.commons.io.FilenameUtils;

public class BrowserDownloadListener implements DownloadListener {
    /**
     * Serves both as the intent's context and as the activity that launches NewUrl.
     */
    private final Activity activity;

    public BrowserDownloadListener(Activity connectedActivity) {
        this.activity = connectedActivity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Hand the download over to the NewUrl screen, named after the last path segment of the URL
        String name = FilenameUtils.getName(url);
        Intent intent = new Intent(this.activity, NewUrl.class);
        intent.putExtra(MyIntents.URL, url);
        intent.putExtra(MyIntents.NAME, name);
        this.activity.startActivity(intent);
    }
}
