/*
 * Callback for a progress display: one call when progress starts, then calls carrying a format
 * item id.
 */
package com.torronex.tube.video.downloader.view;

public interface ProgressLayoutListener {
    void onProgressStart();
    void onProgressChanged(int formatItemId);
}
