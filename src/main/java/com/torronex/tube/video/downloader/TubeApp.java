/*
 * Sets up process-wide state when the application starts and exposes it through static fields and
 * helpers that the rest of the app calls without an instance. onCreate fills the statics (context,
 * preferences, handler, data files, notification objects), starts DownloadService and, if enabled,
 * ClipboardDetectService, and configures the image loader; most static helpers depend on context
 * being set by then. addWaitingDownload turns a URL into a waiting DownloadItem, places its file
 * through getDownloadDirectory and getDownloadDir, and hands the item to listeners through a local
 * ADD_WAIT broadcast. updateNotification sums a list of downloads by status into one notification
 * with a fixed id, and the broadcast helpers send local intents telling other components to
 * refresh.
 */
package com.torronex.tube.video.downloader;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.torronex.tube.video.downloader.down.DownloadItem;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.PreferenceManager;
import com.torronex.tube.video.downloader.helper.PrefsHelper;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.services.ClipboardDetectService;
import com.torronex.tube.video.downloader.services.DownloadService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class TubeApp extends Application {

    /**
     * Created in onCreate, which the platform runs on the main thread, so Runnables posted to it
     * run on the main thread.
     */
    public static Handler handler;
    /**
     * The application context, set at the start of onCreate; helpers below call methods on it and
     * throw NullPointerException if used before onCreate has run.
     */
    public static Context context;
    public static SharedPreferences preferences;
    public static NotificationManager notificationManager;
    public static NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned only after every other step in onCreate succeeds, so it stays null if startup
     * throws.
     */
    private static TubeApp instance;

    static String lastDownloadDir;
    static File cachedDownloadDir;

    public static boolean active = false;

    /**
     * These stay null until onCreate sets them; dataFile and jsonDataFile resolve to the same file
     * in the app's private json directory.
     */
    public static File dataFile = null;
    public static File fileManagerFile = null;
    public static File jsonDataFile = null;
    public static File trackFile = null;
    public static File sentFile = null;

    /**
     * All the initializations are done here
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics is installed before the rest of onCreate so that an exception from the later
        // steps gets reported.
        Fabric.with(this, new Crashlytics(), new Answers());
        // Any exception here is thrown on, so it is reported at its cause instead of leaving later
        // statics unset for callers to trip over.
        try {
            context = getApplicationContext();
            preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

            handler = new Handler();

            Util.initThumbDirs();

            dataFile = new File(context.getDir("json", Context.MODE_PRIVATE), "data_filename");
            fileManagerFile = new File(context.getDir("fm_file_manager", Context.MODE_PRIVATE), "filemanager_filename");
            jsonDataFile = new File(context.getDir("json", Context.MODE_PRIVATE), "data_filename");
            trackFile = new File(context.getDir("trackjson", Context.MODE_PRIVATE), "track_filename");
            sentFile = new File(context.getDir("sentjson", Context.MODE_PRIVATE), "sent_filename");

            // A default builder for other code to use; updateNotification replaces it with a fresh
            // one on each call.
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // DownloadService is started on every process start, whatever the preferences say.
            getApplicationContext().startService(new Intent(getApplicationContext(), DownloadService.class));

            // The clipboard watcher runs only while the preference is on; it is checked here once per
            // process start, and the settings screen starts or stops it when the preference changes.
            if (PreferenceManager.getInstance().isCheckClipboard()) {
                startService(new Intent(context, ClipboardDetectService.class));
            }

            configureImageLoader(getApplicationContext());
            instance = this;
        }catch(Exception e){ throw e; }
    }


    /**
     * Initializing the ImageLoader util
     */
    public static void configureImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Priority 3 puts loader threads below the normal priority of 5, and LIFO loads the most
        // recently requested image first.
        config.threadPriority(3);
        // Disk cache file names are MD5 hashes of the image URI, so any URI maps to a valid file
        // name.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Used to get the download directory for the device
     */
    public static String getDownloadDir(Context ctx) {
        // A stored DOWNLOAD_DIR preference wins; only when it is absent is a default built: an
        // app-named folder under the storage root before Froyo, and under the public Downloads
        // folder from Froyo on. The default ends with a separator, e.g. .../Download/<app name>/,
        // while a stored value is returned exactly as stored.
        String downloadDir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            downloadDir = PrefsHelper.getInstance(getAppContext()).getString(
                    "DOWNLOAD_DIR",
                    Environment.getExternalStorageDirectory().getPath() + File.separator + ctx.getString(R.string.app_name) + File.separator);
        } else {
            downloadDir = PrefsHelper.getInstance(getAppContext()).getString(
                    "DOWNLOAD_DIR",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + ctx.getString(R.string.app_name) + File.separator);
        }
        // The folder is created if it is missing, but a failed mkdirs or an exception is at most
        // logged and the path is returned either way, so callers cannot assume it exists.
        try {
            File f = new File(downloadDir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }catch(Exception e){
            AppConfig.log("exception in creating download dir" + e);
        }
        return downloadDir;
    }


    /**
     * Used to update the notification depending
     * on the dats show the number of downloads in
     * progress, completed, queued and failed
     */
    public static void updateNotification(ArrayList<DownloadItem> itemList, String s) {
        // A fresh builder on each call keeps a BigTextStyle or progress bar set by an earlier call
        // from carrying over into this one.
        notificationBuilder = new NotificationCompat.Builder(context);
        // Only progress, paused, wait, failed and completed appear in the text; the other counters
        // are tallied but never shown.
        int completed = 0, failed = 0, progress = 0, paused = 0, wait = 0, connected = 0, retry = 0, blockComplete = 0, warn = 0;
        Intent notificationIntent = new Intent(context, ApplicationStartActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("downloads", true);
        // Tapping the notification opens ApplicationStartActivity with the downloads extra set,
        // and CLEAR_TOP with SINGLE_TOP reuses an instance already on top of the task.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        // An exception while counting is swallowed, and the notification is still posted with the
        // counts gathered so far; null statuses are logged and skipped, and unknown strings match
        // no case.
        try {
            for (DownloadItem item : itemList) {
                String status = item.getStatus();
                AppConfig.log("notificationHelper status was " + status);
                if (status != null) {
                    switch (status) {
                        case "STATUS_FAILED":
                            failed++;
                            break;
                        case "STATUS_PAUSED":
                            paused++;
                            break;
                        case "DATA_STATUS_CONNECTED":
                            connected++;
                            break;
                        case "STATUS_COMPLETED":
                            completed++;
                            break;
                        case "DATA_STATUS_PENDING":
                            wait++;
                            break;
                        case "STATUS_IN_PROGRESS":
                            progress++;
                            break;
                        case "DATA_STATUS_RETRY":
                            retry++;
                            break;
                        case "DATA_STATUS_BLOCK_COMPLETE":
                            blockComplete++;
                            break;
                        case "DATA_STATUS_WARN":
                            warn++;
                            break;
                    }
                } else {
                    AppConfig.log("notificationHelper status was null");
                }
            }
        }catch(Exception e){}
        // Each nonzero count adds a space, the number and a label, in a fixed order. For 2 in
        // progress and 1 failed the text is " 2 <progress label> 1 <failed label>", with a leading
        // space; with no matching items it stays empty.
        String str = "";
        if (progress > 0)
            str += " " + progress + " " + context.getString(R.string.stat_progress);
        if (paused > 0)
            str += " " + paused + " " + context.getString(R.string.stat_paused);
        if (wait > 0)
            str += " " + wait + " " + context.getString(R.string.stat_queued);
        if (failed > 0)
            str += " " + failed + " " + context.getString(R.string.stat_failed);
        if (completed > 0)
            str += " " + completed + " " + context.getString(R.string.stat_completed);

        AppConfig.log("notificationHelper status before notification " + str);
        notificationBuilder.setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setColor(context.getResources().getColor(R.color.primary_dark))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(intent);

        // While anything is in progress the notification is ongoing, so it cannot be swiped away;
        // otherwise it shows a full bar and can be dismissed.
        if (progress > 0) {
            // s is only tested for null: any non-null value, whose content is unused, switches to
            // the expandable big-text layout, while null sets the text as the single content line.
            if (s != null) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(str);
                notificationBuilder.setStyle(bigTextStyle);
            } else
                notificationBuilder.setContentText(str);
            notificationBuilder.setOngoing(true);
            // Every call posts with id 1, so it replaces the previous summary instead of adding
            // another notification.
            notificationManager.notify(1, notificationBuilder.build());
        } else {
            if (s != null) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(str);
                notificationBuilder.setStyle(bigTextStyle);
            } else
                notificationBuilder.setContentText(str);
            notificationBuilder.setProgress(100, 100, false).setOngoing(false);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    private static int getNotificationIcon() {
        // From Lollipop on, small icons are drawn as white silhouettes, so a dedicated
        // notification icon is used there and the launcher icon before.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.ic_download_notification : R.drawable.ic_launcher;
    }

    /**
     * Resolves the folder that new downloads are saved in and creates it if it does not exist; the
     * first branch asks getDownloadDir for the current path, so a changed DOWNLOAD_DIR preference
     * takes effect on the next call.
     */
    private static File getDownloadDirectory() {
        File dir;
        if (lastDownloadDir != TubeApp.getDownloadDir(context.getApplicationContext())) {
            dir = new File(TubeApp.getDownloadDir(context.getApplicationContext()));
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            if (!cachedDownloadDir.exists()) {
                cachedDownloadDir.mkdirs();
            }
            dir = cachedDownloadDir;
        }
        return dir;
    }

    /**
     * check which type of data the url contains image, doc etc
     * update the app about the new download with a broadcast intent to be consumed by
     * activities
     */
    public static void addWaitingDownload(String url, String filename, long size) {
        // url must be non-null, because it is searched for extensions below; nothing is broadcast
        // unless the URL contains a known extension.
        AppConfig.log("sendWaitingIntent received for  " + url);
        // Only the last path segment is kept, so a filename containing directories cannot place
        // the file outside the download folder. A name from the URL drops its extension, as the
        // matched one is added below.
        if (filename == null)
            filename = FilenameUtils.getBaseName(url);
        else
            filename = FilenameUtils.getName(filename);

        // Categories are tried in a fixed order (image, audio, video, document, archive, torrent),
        // and the first category with any match is kept. Within a category every extension is
        // tested, so the last one in the list that occurs in the URL wins; matching is by plain
        // substring, so an extension found in a query string or host also counts.
        ArrayList<String> imageExtList = Util.getImageExtensions();
        ArrayList<String> audioExtList = Util.getAudioExtensions();
        ArrayList<String> videoExtList = Util.getVideoExtensions();
        ArrayList<String> docExtList = Util.getDocExtensions();
        ArrayList<String> zipExtList = Util.getZipExtensions();
        ArrayList<String> torrentExtList = Util.getTorrentExtensions();

        AppConfig.log("sendWaitingIntent filename was " + filename);
        String dataCategory = "";
        String ext = "";
        for (String extImg : imageExtList) {
            if (url.contains(extImg)) {
                dataCategory = "DATA_IMAGE";
                ext = extImg;
            }
        }
        if (dataCategory.equals("")) {
            for (String extAudio : audioExtList) {
                if (url.contains(extAudio)) {
                    dataCategory = "DATA_AUDIO";
                    ext = extAudio;
                }
            }
        }
        if (dataCategory.equals("")) {
            for (String extVideo : videoExtList) {
                if (url.contains(extVideo)) {
                    dataCategory = "DATA_VIDEO";
                    ext = extVideo;
                }
            }
        }
        if (dataCategory.equals("")) {
            for (String extDoc : docExtList) {
                if (url.contains(extDoc)) {
                    dataCategory = "DATA_DOC";
                    ext = extDoc;
                }
            }
        }
        if (dataCategory.equals("")) {
            for (String extZip : zipExtList) {
                if (url.contains(extZip)) {
                    dataCategory = "DATA_ZIP";
                    ext = extZip;
                }
            }
        }
        // Torrent extensions are filed under DATA_OTHER rather than under a category of their own.
        if (dataCategory.equals("")) {
            for (String extTorrent : torrentExtList) {
                if (url.contains(extTorrent)) {
                    dataCategory = "DATA_OTHER";
                    ext = extTorrent;
                }
            }
        }

        // With no match the URL is only logged: no broadcast is sent and the caller gets no error.
        if (!dataCategory.equals("")) {
            try {
                DownloadItem item = new DownloadItem();
                // The id and the timestamp come from separate clock reads, so they can differ by a
                // millisecond, and two items added in the same millisecond get the same id.
                item.setId(System.currentTimeMillis());
                item.setType(dataCategory);
                item.setExt(ext);
                item.setFilename(filename);
                // ext is appended to the name as it is: the name clip with matched extension e
                // gives <dir>/clip + e. If that file exists, the current time is inserted once, as
                // <dir>/clip_<millis> + e, and that second path is not checked again.
                String filePath = getDownloadDirectory().getCanonicalPath() + File.separator + filename + ext;
                if (new File(filePath).exists())
                    filePath = getDownloadDirectory().getCanonicalPath() + File.separator + filename + "_" + System.currentTimeMillis() + ext;
                item.setPath(filePath);
                item.setProgress(0);
                item.setStatus("DATA_STATUS_WAITING");
                item.setUrl(url);
                item.setTimestamp(System.currentTimeMillis());
                // A size of 0 means unknown, and total bytes are then left unset.
                if (size != 0)
                    item.setTotalBytes(size);

                // LocalBroadcastManager delivers the item only to ADD_WAIT receivers registered in
                // this process; an exception while building or sending is logged and the item is
                // dropped.
                Intent intent = new Intent(MyIntents.ADD_WAIT);
                intent.putExtra(MyIntents.DATA, item);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                AppConfig.log("sendWaitingIntent ADD_WAIT Called for " + url);
            } catch (Exception e) {
                AppConfig.log("Excepton " + e);
            }
        }
    }

    /**
     * Every removal broadcast is followed by a REFRESH broadcast, so listeners redraw after the
     * removal.
     */
    public static void broadcastRemoveWait() {
        AppConfig.log("remove wait called");
        Intent intent = new Intent(MyIntents.REMOVE_WAIT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        TubeApp.broadcastRefresh();
    }

    public static void broadcastRefresh() {
        AppConfig.log("refresh called");
        Intent intent = new Intent(MyIntents.REFRESH);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends count on the MAIN_ACTION local broadcast, with TYPE set to 1004.
     */
    public static void broadcastStatus(int count) {
        Intent intent = new Intent(MyIntents.MAIN_ACTION);
        intent.putExtra(MyIntents.TYPE, 1004);
        intent.putExtra(MyIntents.COUNT, count);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends DOWNLOAD_TOAST with no extras, so receivers learn nothing about what changed.
     */
    public static void broadcastDataChanged() {
        Intent intent = new Intent(MyIntents.DOWNLOAD_TOAST);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
