/*
 * Runs downloads in the background and keeps a JSON record for each download task in step with
 * that task's events. A start intent with the service action goes to startDownload. That method
 * picks a file name and extension, builds a DownloadTask with the shared listener, stores it in
 * Maps.tasks and runs it on a thread pool. The listener turns queued, progress, completed and
 * error events into notifyDashBoard calls, which rewrite the stored record and inform the bound
 * activity and the notification. Activities bind through LocalBinder and must implement Callbacks
 * before calling setCallbacks.
 */
package com.torronex.tube.video.downloader.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.down.DownloadItem;
import com.torronex.tube.video.downloader.down.JsonHelper;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.matsuhiro.android.download.DownloadTask;
import com.matsuhiro.android.download.DownloadTaskListener;
import com.matsuhiro.android.download.Maps;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    private final IBinder binder = new LocalBinder();
    static File cachedDownloadDir;
    static String lastDownloadDir;
    static String TAG = "DownloadService";
    Handler handler = new Handler();
    Callbacks callbacks;
    private long lastProgressTime = 0;
    private long lastCompleteTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        this.stopSelf();
    }

    /**
     * onStartCommand is overridden without calling super, so this method runs only on platforms
     * that call onStart directly, and each start intent is handled once.
     */
    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);

        // START_STICKY asks for a restart after the process is killed. That restart may deliver a
        // null intent, which handleIntent ignores.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The activity must implement Callbacks, or the cast throws ClassCastException. The reference
     * is kept until it is replaced.
     */
    public void setCallbacks(Activity activity) {
        callbacks = (Callbacks) activity;
    }

    private void handleIntent(Intent intent) {
        // Intents with no action, or with a different action, are ignored. The name and url extras
        // are passed on unchecked.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(MyIntents.SERVICE_ACTION)) {
            AppConfig.log("new download intent in service");
            startDownload(intent.getStringExtra(MyIntents.NAME), intent.getStringExtra(MyIntents.URL));
        }
    }

    /**
     * The != test compares references, not contents. The cached File is used only when
     * lastDownloadDir is the same String object that TubeApp returns. Otherwise a new File is
     * built from the current path, and the folder is created with any missing parents.
     */
    private static File getDownloadDir() {
        File dir = null;
        if (lastDownloadDir != TubeApp.getDownloadDir(TubeApp.context.getApplicationContext())) {
            dir = new File(TubeApp.getDownloadDir(TubeApp.context.getApplicationContext()));
            if (!dir.exists())
                dir.mkdirs();
        } else {
            if (!cachedDownloadDir.exists())
                cachedDownloadDir.mkdirs();
            dir = cachedDownloadDir;
        }
        return dir;
    }

    /**
     * The callbacks are the download library's event hooks; what each event means is
     * taken from the status string it reports.
     */
    public DownloadTaskListener listener = new DownloadTaskListener() {
        // Holds the last report time for each task id, so each task is throttled on its own. A
        // task's entry is removed when that task finishes.
        HashMap<Long, Long> progressTimes = new HashMap<>();
        long lastTime = System.currentTimeMillis();

        @Override
        public void errorDownload(final DownloadTask task, Throwable e) {
            // The message is empty when the throwable or its message is null, so the record update
            // still gets a string.
            String message = "";
            if (e != null && e.getMessage() != null)
                message = e.getMessage();
            if (task != null) {
                notifyDashBoard(task, "DATA_STATUS_ERROR", message);
            }
            AppConfig.log("failed " + message);
        }

        @Override
        public void updateProcess(final DownloadTask task) {
            if (task != null) {
                // For example, a task last reported at 10000 ms is reported again at 12001 ms but
                // not at 11500 ms. On a task's first call the current time is stored, but the
                // check still uses lastTime as the previous call left it.
                if (progressTimes.containsKey(task.getId()))
                    lastTime = progressTimes.get(task.getId());
                else
                    progressTimes.put(task.getId(), System.currentTimeMillis());
                // report progress at most every two seconds per task
                if (System.currentTimeMillis() - lastTime > 2000) {
                    notifyDashBoard(task, "STATUS_IN_PROGRESS", null);
                    AppConfig.log("progress " + task);
                    lastTime = System.currentTimeMillis();
                    progressTimes.put(task.getId(), lastTime);
                }

            }
        }

        @Override
        public void finishDownload(DownloadTask task) {
            if (task != null) {
                notifyDashBoard(task, "STATUS_COMPLETED", null);
                AppConfig.log("Completed " + task);
                // Removing the timing entry keeps finished tasks out of the map.
                if (progressTimes.containsKey(task.getId()))
                    progressTimes.remove(task.getId());
            }


        }

        @Override
        public void preDownload(DownloadTask task) {

            if (task != null) {
                notifyDashBoard(task, "STATUS_QUEUED", null);
                AppConfig.log("Prepared " + task.getId());
            }
            // Sent on every preDownload event, even when task is null.
            TubeApp.broadcastDataChanged();
        }
    };


    /**
     * Looks up the stored JSON record for the task id. If a record exists, it is deleted from the
     * store, its status, byte counts, data type and extension are replaced, and it is saved again.
     * A DownloadItem is then built from the record and sent to the callbacks and the notification.
     * If no record exists, a new one is saved from the task's fields and nothing is reported.
     */
    public void notifyDashBoard(DownloadTask task, String status, String message) {
        if (task != null)
            try {
                JSONObject object = null;
                if ((object = JsonHelper.getRecord(task.getId())) != null) {
                    // The old copy is deleted before saveRecord writes the updated object back.
                    if (object.has("_id"))
                        JsonHelper.deleteRecord(object.getLong("_id"));
                    if (object.has("data_status"))
                        object.remove("data_status");
                    object.put("data_status", status);
                    if (object.has("data_downloaded"))
                        object.remove("data_downloaded");
                    object.put("data_downloaded", task.getDownloadSize());
                    if (object.has("data_total"))
                        object.remove("data_total");
                    object.put("data_total", task.getTotalSize());
                    if (object.has("data_type"))
                        object.remove("data_type");
                    object.put("data_type", task.getDataType());
                    // The extension is stored under the key ".json", and the same key is read back
                    // into setExt below.
                    if (object.has(".json"))
                        object.remove(".json");
                    object.put(".json", task.getExtension());
                    JsonHelper.saveRecord(object);
                    Float percentage = 0f;
                    // The percentage is downloaded times 100 divided by total, computed only when
                    // both are positive. For example, 25000000 of 100000000 bytes gives 25.0. A
                    // total of 0 leaves the percentage at 0 and avoids dividing by zero.
                    if (object.has("data_downloaded") && object.getLong("data_downloaded") > 0 && object.getLong("data_total") > 0)
                        percentage = ((float) (object.getLong("data_downloaded") * 100) / (float) object.getLong("data_total"));
                    DownloadItem item = new DownloadItem();
                    item.setId(object.getLong("_id"));
                    item.setDownloadedBytes(object.getLong("data_downloaded"));
                    // getString throws JSONException if dash or another read key is missing, and
                    // the catch then drops this task's record.
                    item.setFilename(object.getString("dash"));
                    item.setUrl(object.getString("data_download_url"));
                    item.setTotalBytes(object.getLong("data_total"));
                    item.setPath(object.getString("data_path"));
                    // intValue truncates, so 99.9 percent is reported as 99.
                    item.setProgress(percentage.intValue());
                    item.setTimestamp(object.getLong("data_timestamp"));
                    item.setType(object.getString("data_type"));
                    item.setExt(object.getString(".json"));
                    AppConfig.log("status is " + status);
                    item.setStatus(status);
                    if (callbacks != null) {
                        callbacks.onItemUpdated(item, message);
                    }
                    // The notification is rebuilt from all stored items, not only this one.
                    TubeApp.updateNotification(JsonHelper.loadDownloadItems(), message);

                } else {

                    // With no record yet, a new one is saved with the task's base name without
                    // extension, its folder, the status and the current sizes.
                    JsonHelper.saveDownload(task.getId(), task.getUrl(), FilenameUtils.getBaseName(task.getFileName()), task.getExtension(), task.getDataType(), task.getPath(), status, task.getDownloadSize(), task.getTotalSize());

                }

            } catch (JSONException e) {
                if (e.getMessage() != null)
                    AppConfig.log("exception in notifyDashBoard " + e.getMessage());
                // A JSON error drops only this task's record; the other saved records stay.
                JsonHelper.deleteRecord(task.getId());
            }
    }

    /**
     * Does the same record update as notifyDashBoard but starts from a DownloadItem. It is static,
     * so it can be called without a service instance. Instead of Callbacks, it reports through a
     * local DOWNLOAD_ACTION broadcast that carries the rebuilt item, a refresh flag and any error
     * message.
     */
    public static void notifyDashBoardItem(DownloadItem item, String status, String message) {
        if (item != null)
            try {
                JSONObject object = null;
                if ((object = JsonHelper.getRecord(item.getId())) != null) {
                    if (object.has("_id"))
                        JsonHelper.deleteRecord(object.getLong("_id"));
                    if (object.has("data_status"))
                        object.remove("data_status");
                    object.put("data_status", status);
                    if (object.has("data_downloaded"))
                        object.remove("data_downloaded");
                    object.put("data_downloaded", item.getDownloadedBytes());
                    if (object.has("data_total"))
                        object.remove("data_total");
                    object.put("data_total", item.getTotalBytes());
                    if (object.has("data_type"))
                        object.remove("data_type");
                    object.put("data_type", item.getType());
                    if (object.has(".json"))
                        object.remove(".json");
                    object.put(".json", item.getExt());
                    JsonHelper.saveRecord(object);
                    Float percentage = 0f;
                    if (object.has("data_downloaded") && object.getLong("data_downloaded") > 0 && object.getLong("data_total") > 0)
                        percentage = ((float) (object.getLong("data_downloaded") * 100) / (float) object.getLong("data_total"));
                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.setId(object.getLong("_id"));
                    downloadItem.setDownloadedBytes(object.getLong("data_downloaded"));
                    downloadItem.setFilename(object.getString("dash"));
                    downloadItem.setUrl(object.getString("data_download_url"));
                    downloadItem.setTotalBytes(object.getLong("data_total"));
                    downloadItem.setPath(object.getString("data_path"));
                    downloadItem.setProgress(percentage.intValue());
                    downloadItem.setTimestamp(object.getLong("data_timestamp"));
                    downloadItem.setType(object.getString("data_type"));
                    downloadItem.setExt(object.getString(".json"));
                    downloadItem.setStatus(status);
                    Intent intent = new Intent(MyIntents.DOWNLOAD_ACTION);
                    intent.putExtra(MyIntents.REFRESH, true);
                    intent.putExtra(MyIntents.DATA, downloadItem);
                    if (message != null)
                        intent.putExtra(MyIntents.ERROR, message);
                    LocalBroadcastManager.getInstance(TubeApp.context).sendBroadcast(intent);
                    TubeApp.updateNotification(JsonHelper.loadDownloadItems(), message);
                } else {

                    JsonHelper.saveDownload(item.getId(), item.getUrl(), item.getFilename(), item.getExt(), item.getType(), item.getPath(), status, item.getDownloadedBytes(), item.getTotalBytes());

                }

            } catch (JSONException e) {
                if (e.getMessage() != null)
                    AppConfig.log("exception in notifyDashBoardItem " + e.getMessage());
                // A missing key or bad value deletes this item's stored record.
                JsonHelper.deleteRecord(item.getId());
            }
    }
    /**
     * Builds a target name in the download folder and adds a millisecond timestamp rather than
     * overwrite an existing file. It deletes a stale .download file with the same base name, then
     * registers and starts a DownloadTask.
     */
    private void startDownload(String name, String url) {
        String fileName = FilenameUtils.getBaseName(Util.sanitizeFileName(name));
        String extension = Util.findMatchingExtension(url);
        // Narrows the extension to the first known one that the URL contains and the matched
        // extension ends with, so ".mpeg" stays ".mpeg" and is not cut to ".mpe".
        for (String ex : Util.getAllExtensions())
            if (url.contains(ex) && extension.endsWith(ex)) {
                extension = ex;
                break;
            }

        try {
            // getBaseName strips one extension per pass, so "clip.part.mp4" becomes "clip.part"
            // and then "clip". The loop leaves no dot in the name.
            while (fileName.contains("."))
                fileName = FilenameUtils.getBaseName(fileName);
            File file = new File(getDownloadDir(), fileName + extension);
            File dataFile = new File(getDownloadDir(), fileName + ".download");
            // If clip.mp4 already exists, the new file is named clip, then the current time in
            // milliseconds, then .mp4.
            if (file.exists())
                file = new File(getDownloadDir(), fileName + System.currentTimeMillis() + extension);
            // After the rename this is normally true. It skips the download only when the
            // timestamped name also exists.
            if (!file.exists()) {
                // The .download file is named from the base name before any timestamp was added.
                if (dataFile.exists())
                    dataFile.delete();
                // The task id is a millisecond timestamp, so two downloads started in the same
                // millisecond would share an id in Maps.tasks.
                long id = System.currentTimeMillis();
                // The task gets the base name without its extension, the folder path, the
                // extension and its data type, the shared listener and the start time.
                DownloadTask task = new DownloadTask(TubeApp.context, id, url, FilenameUtils.getBaseName(file.getName()), getDownloadDir().getAbsolutePath() + "", extension, Util.getDataType(extension), listener, false,System.currentTimeMillis());

                // The task is stored in the shared task map under the same id passed to it.
                Maps.tasks.put(id, task);

                // From Honeycomb on, execute runs tasks one at a time, so the thread pool executor
                // lets several downloads run in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    task.execute();
            }
        } catch (Exception e) {
            // Any failure while naming or starting the download is logged with the URL, and no
            // task is started.
            if (e.getMessage() != null)
                AppConfig.log(TAG, "unable to start Download Manager " + e.getMessage() + "url was " + url);
        }
    }

    /**
     * Implemented by the activity passed to setCallbacks. onItemUpdated receives each rebuilt item
     * with the event's message, which is non-null only for error events.
     */
    public interface Callbacks {
        void onItemUpdated(DownloadItem item, String message);
    }

    /**
     * onBind returns this binder, so a client in the same process can reach this service instance
     * through getService.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

}
