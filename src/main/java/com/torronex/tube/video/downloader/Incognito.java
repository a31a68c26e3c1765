/*
 * WebActivity variant that reports itself as incognito through isIncognito. After the start page
 * it opens an extra tab, it inflates the browse menu, and closeBrowser calls cleanUp before
 * finishing. The other overrides only delegate to the parent.
 */
package com.torronex.tube.video.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

public class Incognito extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public synchronized void openStartPage() {
        super.openStartPage();

        openTab(null, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browse, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void loadPage(String url, String data) {
        super.loadPage(url, data);
    }

    @Override
    public boolean isIncognito() {
        return true;
    }

    @Override
    public void closeBrowser() {
        cleanUp();
        finish();
    }
}
