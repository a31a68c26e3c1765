// Small working replacement for the matsuhiro download library's listener, written for this
// project's callers. Callbacks arrive on the main thread.
package com.matsuhiro.android.download;

public interface DownloadTaskListener {
    /** The download failed (HTTP error status, connection or file error). */
    void errorDownload(DownloadTask task, Throwable e);

    /** Progress: more bytes arrived. */
    void updateProcess(DownloadTask task);

    /** The download completed. */
    void finishDownload(DownloadTask task);

    /** Prepared: the task is starting, before it connects. */
    void preDownload(DownloadTask task);
}
