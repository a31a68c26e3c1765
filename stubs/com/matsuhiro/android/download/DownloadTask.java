// Small working replacement for the matsuhiro download library's DownloadTask, written for this
// project's callers: downloads a URL over HTTP into path/name+extension and reports to its
// listener (prepared when started, then progress, complete or error).
package com.matsuhiro.android.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Boolean, Throwable> {
    private final long id;
    private final String url, name, path, extension, dataType;
    private final DownloadTaskListener listener;
    private volatile long total, downloaded;

    public DownloadTask(Context context, long id, String url, String name, String path, String extension,
                        String dataType, DownloadTaskListener listener, boolean resume, long startTime) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.path = path;
        this.extension = extension;
        this.dataType = dataType;
        this.listener = listener;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
            total = c.getContentLengthLong();
            new File(path).mkdirs();
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(new File(path, name + extension));
            try {
                byte[] buffer = new byte[8192];
                long last = 0;
                int n;
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (System.currentTimeMillis() - last > 500) {
                        last = System.currentTimeMillis();
                        publishProgress(false);
                    }
                }
            } finally {
                out.close();
                in.close();
                c.disconnect();
            }
            if (total < 0)
                total = downloaded;
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPreExecute() {
        listener.preDownload(this);
    }

    @Override
    protected void onProgressUpdate(Boolean... prepared) {
        if (isCancelled())
            return;
        listener.updateProcess(this);
    }

    @Override
    protected void onPostExecute(Throwable e) {
        if (e != null)
            listener.errorDownload(this, e);
        else
            listener.finishDownload(this);
    }

    /** Download URL. */
    public String getUrl() {
        return url;
    }

    /** Download id. */
    public long getId() {
        return id;
    }

    /** Bytes downloaded so far. */
    public long getDownloadSize() {
        return downloaded;
    }

    /** Total size in bytes, from the response headers (-1 if they give none, until complete). */
    public long getTotalSize() {
        return total;
    }

    /** Folder the file is written to. */
    public String getPath() {
        return path;
    }

    /** File name without extension. */
    public String getFileName() {
        return name;
    }

    /** Data type (DATA_VIDEO, DATA_AUDIO, ...). */
    public String getDataType() {
        return dataType;
    }

    /** Extension with its dot, e.g. ".mp4". */
    public String getExtension() {
        return extension;
    }

    /** Stops the download; no completion is reported afterwards. */
    public void cancel() {
        cancel(true);
    }
}
