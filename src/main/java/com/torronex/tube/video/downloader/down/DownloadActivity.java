/*
 * Shows the download records in a one-column RecyclerView and lets the user open, share, remove,
 * delete, pause, resume or restart each entry. The shared list downloadItems backs the adapter.
 * refreshList merges in records from JsonHelper, and refreshItem updates one item at a time. Both
 * are driven by a local broadcast receiver, registered in onResume and unregistered in onPause,
 * and by a handler that repeats every 60 seconds. Stopping actions look up the running
 * DownloadTask in the shared Maps.tasks map by item id and cancel it, while restarts go to
 * DownloadService through an intent. TubeApp.active is set while a delete runs and keeps the item
 * menu from opening.
 */
package com.torronex.tube.video.downloader.down;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.Base;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.services.DownloadService;
import com.torronex.tube.video.downloader.view.SpacesItemDecoration;
import com.matsuhiro.android.download.DownloadTask;
import com.matsuhiro.android.download.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DownloadActivity extends Base implements DownloadsAdapter.ItemClickListener {

    protected RecyclerView recyclerView;
    protected DownloadsAdapter adapter;
    public long refreshIntervalMs;
    public Intent pendingIntent;
    /**
     * Supplies the listener for tasks resumed in togglePause; while it is null, resuming a paused
     * item starts nothing.
     */
    public DownloadService downloadService;
    DownloadReceiver downloadReceiver;

    protected final String dashboardLogTag = "DashboardActivity";
    /**
     * Starts true so a refresh before the first onResume still loads. onPause clears it, and
     * refreshList and refreshItem then leave the list unchanged.
     */
    public boolean isResumed = true;
    /**
     * The same list object is handed to the adapter, so edits here appear after a notify call.
     * SortClickListener sorts it in place and REMOVE_WAIT replaces it. contains and indexOf rely
     * on DownloadItem equality to spot duplicates.
     */
    protected ArrayList<DownloadItem> downloadItems = new ArrayList<>();
    /**
     * Set when a row is tapped; the bottom-sheet listener reads it later, when the user picks an
     * action.
     */
    protected DownloadItem selectedItem = null;
    /**
     * Indices of menu actions disabled for the selected item, matching the switch in showItemMenu:
     * 0 redownload, 1 send, 2 remove, 3 remove and delete, 4 pause or resume.
     */
    Integer[] blockedActions = null;

    /**
     * Set only after registration succeeds, so toggleReceiver(false) does not unregister a
     * receiver that was never added.
     */
    protected boolean isReceiverRegistered = false;
    /** Runs the periodic list reload; cleared in onDestroy. */
    final Handler handler = new Handler();


    String queueLogTag = "QueueFragment";

    /**
     * A completed item opens its file, and any other non-null status opens the action menu; a null
     * status does nothing. The position check ignores taps at positions past the end of a list
     * that has since shrunk.
     */
    @Override
    public void onClick(View view, int position) {

        if (adapter.getItemCount() > position) {
            selectedItem = adapter.getItem(position);

            if (selectedItem.getStatus() != null) {


                if (selectedItem.getStatus().equals("STATUS_COMPLETED")) {

                    AppConfig.log("path " + selectedItem.getPath() + " filename " + selectedItem.getFilename() + selectedItem.getExt());
                    File mFile = new File(selectedItem.getPath(), selectedItem.getFilename() + selectedItem.getExt());
                    // The extension is lower-cased so it matches the extension lists. For example,
                    // "clip.MP4" gives "mp4".
                    String extension = Util.getFileExtension(mFile.getName()).toLowerCase();

                    String mimetype;

                    // For media types the MIME type is built from the extension, so "mp3" gives
                    // "audio/mp3". Other extensions go to MimeTypeMap, which returns null for an
                    // extension it does not know.
                    if (Util.getAudioExtensions().contains(extension)) {
                        mimetype = "audio/" + extension;
                    } else if (Util.getVideoExtensions().contains(extension)) {
                        mimetype = "video/" + extension;
                    } else if (Util.getImageExtensions().contains(extension)) {
                        mimetype = "image/" + extension;
                    } else {
                        //Doc
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                    }
                    openFile(mFile, mimetype);

                } else
                    showItemMenu(position);

            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

        showItemMenu(position);

    }

    /**
     * Opens a bottom sheet built from the downloads menu, but not while TubeApp.active is true,
     * that is while a delete runs.
     */
    private void showItemMenu(final int position) {

        if (adapter.getItemCount() > position && !TubeApp.active) {
            selectedItem = adapter.getItem(position);

            if (selectedItem.getStatus() != null) {

                // In progress or paused blocks redownload, send and remove, leaving
                // remove-and-delete and pause/resume. Failed leaves redownload and remove.
                // Completed blocks only pause/resume.
                if (selectedItem.getStatus().equals("STATUS_IN_PROGRESS") || selectedItem.getStatus().equals("STATUS_PAUSED")) {
                    blockedActions = new Integer[]{0, 1, 2};

                } else if (selectedItem.getStatus().equals("STATUS_FAILED")) {
                    blockedActions = new Integer[]{1, 3, 4};

                } else if (selectedItem.getStatus().equals("STATUS_COMPLETED")) {
                    blockedActions = new Integer[]{4};

                } else if (selectedItem.getStatus().equals("STATUS_QUEUED") || selectedItem.getStatus().equals("DATA_STATUS_CONNECTED") || selectedItem.getStatus().equals("DATA_STATUS_RETRY")) {
                    blockedActions = new Integer[]{0, 1, 3, 4};

                } else {
                    blockedActions = new Integer[]{0, 1, 3, 4};

                }

            }


            // Built even when the status is null; blockedActions then keeps the value from the
            // previous item shown.
            new BottomSheet.Builder(this).title(selectedItem.getFilename()).sheet(R.menu.downloads).listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {


                    // Each case matches a menu item id and runs its action only when
                    // blockedActions exists and does not hold that action's index.
                    switch (which) {

                        case R.id.redownload:

                            if (blockedActions != null && !Arrays.asList(blockedActions).contains(0)) {
                                if (selectedItem.getStatus() != null) {
                                    // A failed item is restarted with the state "RESTART", and any
                                    // other item with "-".
                                    if (selectedItem.getStatus().equals("STATUS_FAILED"))
                                        restartDownload(selectedItem, "RESTART");
                                    else
                                        restartDownload(selectedItem, "-");

                                }

                            }
                            break;

                        case R.id.send:

                            if (blockedActions != null && !Arrays.asList(blockedActions).contains(1)) {

                                shareItem(selectedItem);
                            }
                            break;

                        case R.id.remove:

                            if (blockedActions != null && !Arrays.asList(blockedActions).contains(2)) {

                                confirmRemove(selectedItem);
                            }
                            break;

                        case R.id.remove_delete:
                            if (blockedActions != null && !Arrays.asList(blockedActions).contains(3)) {

                                confirmDelete(selectedItem);
                            }
                            break;

                        case R.id.pause_resume:
                            if (blockedActions != null && !Arrays.asList(blockedActions).contains(4)) {

                                togglePause(selectedItem);
                            }
                            break;
                    }

                }
            }).show();

        }

    }


    /**
     * Creates the receiver and the adapter that onResume uses, so it has to run before onResume.
     */
    public void initViews() {
        downloadReceiver = new DownloadReceiver();

        int mNoOfColumns = 1;

        int orientation = this.getResources().getConfiguration().orientation;

        refreshIntervalMs = 10L;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A grid with one column gives a single vertical list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, mNoOfColumns);
        recyclerView.setLayoutManager(mLayoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new DownloadsAdapter(downloadItems, getApplicationContext());
        recyclerView.setAdapter(adapter);
        // Only the first entry of the long-click string array is read here.
        String[] android = new String[]{getResources().getStringArray(R.array.long_click_arrays)[0]};

        // Reloads the list every 60 seconds by reposting the same runnable until onDestroy
        // removes it; refreshList skips the reload while paused.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshList();

                handler.postDelayed(this, 60 * 1000);
            }
        }, 60 * 1000);

    }

    /**
     * The MIME type follows the item's data type; a type outside the four checked leaves the
     * intent without a type.
     */
    public void shareItem(DownloadItem item) {

        Intent share = new Intent(Intent.ACTION_SEND);

        if (item.getType().equals("DATA_VIDEO"))
            share.setType("video/*");
        if (item.getType().equals("DATA_AUDIO"))
            share.setType("audio/*");
        if (item.getType().equals("DATA_IMAGE"))
            share.setType("image/*");
        if (item.getType().equals("DATA_DOC"))
            share.setType("doc/*");

        File selectedFileToShare = new File(item.getPath(), item.getFilename() + item.getExt());
        // The extra is a file URI, as openFile gives the viewer.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selectedFileToShare));
        startActivity(Intent.createChooser(share, getString(R.string.share)));

    }

    /**
     * Removes only the record and the row. The file stays on disk, but a download still running
     * for the item is cancelled.
     */
    public void confirmRemove(final DownloadItem item) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(item.getFilename());
        builder.setMessage(getString(R.string.confirm));
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                downloadItems.indexOf(item);

                if (downloadItems.contains(item))
                    downloadItems.remove(item);


                // Only items that are not completed look for a running task to cancel.
                if (!item.getStatus().equals("STATUS_COMPLETED")) {

                    if (Maps.tasks.containsKey(item.getId())) {
                        DownloadTask dtask = Maps.tasks.get(item.getId());

                        if (dtask != null) {
                            dtask.cancel();
                        }

                    }

                }
                // The record is deleted before refreshList reloads, so the reload does not add the
                // item back.
                JsonHelper.deleteRecord(item.getId());
                refreshList();
                adapter.notifyDataSetChanged();

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener());

        if (!isFinishing())
            builder.show();
    }


    /**
     * The delete itself runs in AsyncDelete, so file work stays off the UI thread.
     */
    public void confirmDelete(final DownloadItem item) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(item.getFilename());
        builder.setMessage(getString(R.string.delete_files));
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new AsyncDelete().execute(new DownloadItem[]{item});
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener());

        if (!isFinishing())
            builder.show();
    }

    /**
     * In progress becomes paused by cancelling the task. Paused resumes through a new
     * DownloadTask. A null status restarts through the service with "AUTO". The list is refreshed
     * in every case.
     */
    protected void togglePause(DownloadItem item) {

        item.getId();

        if (item.getStatus() != null) {
            if (item.getStatus().equals("STATUS_IN_PROGRESS")) {

                // Status changes before the task stops, so the row shows paused even if no task is
                // found in Maps.tasks.
                item.setStatus("STATUS_PAUSED");
                if (Maps.tasks.containsKey(item.getId())) {
                    DownloadTask dtask = Maps.tasks.get(item.getId());
                    if (dtask != null) {
                        dtask.cancel();
                        DownloadService.notifyDashBoardItem(item, "STATUS_PAUSED", null);
                    }
                }


            } else if (item.getStatus().equals("STATUS_PAUSED")) {
                try {
                    if (downloadService != null) {
                        // The new task is started only when downloadService is set, because its
                        // listener is passed to the task.
                        DownloadTask dts = new DownloadTask(TubeApp.context, item.getId(), item.getUrl(), item.getFilename(), item.getPath(), item.getExt(), item.getType(), downloadService.listener, false, System.currentTimeMillis());

                        // The task is stored in Maps.tasks before it starts, so a later pause or
                        // delete can find it by id and cancel it.
                        Maps.tasks.put(item.getId(), dts);

                        // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the
                        // thread pool executor lets this download run beside others.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            dts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            dts.execute();

                    }
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        AppConfig.log(dashboardLogTag, "exception download task fragment " + e.getMessage());
                }

            }
        } else {

            restartDownload(item, "AUTO");
        }
        refreshList();

    }

    /**
     * Cancels any running task, drops the stored record, then asks DownloadService to start the
     * same URL and name again. The state argument is not read in this body.
     */
    protected void restartDownload(DownloadItem item, String state) {

        if (Maps.tasks.containsKey(item.getId())) {
            DownloadTask dowtask = Maps.tasks.get(item.getId());

            if (dowtask != null) {
                dowtask.cancel();

            }
        }

        JsonHelper.deleteRecord(item.getId());

        Intent i = new Intent(this, DownloadService.class);
        i.setAction(MyIntents.SERVICE_ACTION);
        i.putExtra(MyIntents.TYPE, 1002);
        i.putExtra(MyIntents.URL, item.getUrl());
        i.putExtra(MyIntents.NAME, item.getFilename());
        // The data type is taken again from the extension, which is stored apart from the name.
        i.putExtra(MyIntents.DATA_TYPE, Util.getDataType(Util.getFileExtension(item.getFilename() + item.getExt())));
        // The list is only notified here; the restarted item appears when the service broadcasts
        // updates.
        startService(i);

        adapter.notifyDataSetChanged();

    }


    /**
     * Opens the store page for this package; if no activity handles the store scheme, the same
     * page opens over HTTP.
     */
    @Override
    public void rateApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TubeApp.context.getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + TubeApp.context.getPackageName()));
            startActivity(intent);
        }
    }

    @Override
    public void shareText(String link) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, TubeApp.context.getResources().getString(R.string.share));
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(shareIntent, getResources().
                getString(R.string.share)));

    }

    /**
     * isResumed is set before refreshList, so the reload is not skipped. The receiver is
     * registered before the click listener is restored.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        refreshList();
        toggleReceiver(true);
        adapter.itemClickListener = this;
    }

    /**
     * Clears the click listener and unregisters the receiver, so broadcasts sent while paused are
     * not handled here.
     */
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        adapter.itemClickListener = null;
        toggleReceiver(false);
    }

    /**
     * Removes the repeating 60-second refresh runnable, which would otherwise keep reposting
     * itself after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns true when the file ends up absent. An in-progress item counts as deleted only if its
     * file never existed.
     */
    protected boolean deleteFile(DownloadItem item) {
        boolean ok = false;

        if (item.getStatus() != null) {
            if (item.getStatus().equals("STATUS_IN_PROGRESS")) {
                try {
                    if (!new File(item.getPath() + File.separator + item.getFilename() + item.getExt()).exists())
                        ok = true;
                } catch (NullPointerException e) {
                    if (e.getMessage() != null)
                        AppConfig.log(dashboardLogTag, " download task cancelled " + e.getMessage());
                }
            } else
                ok = new File(item.getPath() + File.separator + item.getFilename() + item.getExt()).delete();
        }
        return ok;
    }

    /**
     * The file argument is not used; the snackbar names only the item, and it is skipped while the
     * activity is finishing.
     */
    public void onDeleteFailed(DownloadItem selectedItem, File file) {

        if (!isFinishing())
            Snackbar.make(recyclerView, getString(R.string.del_failed) + " " + selectedItem.getFilename(), Snackbar.LENGTH_SHORT).show();
    }

    public void onDeleteSucceeded(DownloadItem selectedItem, File file) {

        if (!isFinishing())
            Snackbar.make(recyclerView, getString(R.string.del_success) + " " + selectedItem.getFilename(), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Offers a chooser for a file URI. If no activity can handle it, a snackbar reports that
     * instead of crashing.
     */
    public void openFile(File path, String mimetype) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(path), mimetype);
            startActivity(Intent.createChooser(intent, getString(R.string.open_with)));
        } catch (android.content.ActivityNotFoundException unfe) {

            Snackbar.make(recyclerView, R.string.activity_not_found, Snackbar.LENGTH_SHORT).show();

        }

    }


    /*
     * Background Async task to delete a downloaded file
     * */
    public class AsyncDelete extends AsyncTask {
        File file;
        DownloadItem item;

        protected AsyncDelete() {
        }

        /**
         * setProgressVisible sets TubeApp.active, which blocks the item menu until onDeleteResult
         * clears it.
         */
        protected void onPreExecute() {
            // enter progress bar here
            setProgressVisible(DownloadActivity.this, true);
        }

        /**
         * Runs on a worker thread. The params are the one-element array from confirmDelete.
         */
        protected Object doInBackground(Object[] params) {
            return deleteInBackground((DownloadItem[]) params);
        }

        /**
         * Runs back on the UI thread with the Boolean from deleteInBackground.
         */
        protected void onPostExecute(Object result) {
            onDeleteResult((Boolean) result);
        }

        /**
         * Only the first item is used. Its running task is cancelled before the file is deleted.
         */
        protected Boolean deleteInBackground(DownloadItem... t) {

            item = t[0];

            if (Maps.tasks.containsKey(item.getId())) {
                DownloadTask dtask = Maps.tasks.get(item.getId());

                if (dtask != null) {
                    dtask.cancel();
                }
            }

            return deleteFile(item);

        }

        /**
         * The record and the row are removed whether or not the file delete succeeded; only the
         * snackbar differs.
         */
        protected void onDeleteResult(Boolean result) {
            if (result) {
                onDeleteSucceeded(item, file);
            } else {
                onDeleteFailed(item, file);
            }
            // hide progress bar here
            setProgressVisible(DownloadActivity.this, false);

            JsonHelper.deleteRecord(item.getId());

            if (downloadItems.contains(item))
                downloadItems.remove(item);
            refreshList();

            adapter.notifyDataSetChanged();

        }

    }


    /**
     * Sets TubeApp.active at once on the calling thread and posts the indicator change to the UI
     * thread, so it can be called from any thread.
     */
    public void setProgressVisible(final Activity activity, final boolean visible) {
        TubeApp.active = visible;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setProgressBarIndeterminateVisibility(visible);
            }
        });


    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent within this app process reach the
     * receiver.
     */
    private void toggleReceiver(boolean enable) {
        if (enable) {
            try {
                IntentFilter stopFilter = new IntentFilter();
                stopFilter.addAction(MyIntents.DOWNLOAD_ACTION);
                stopFilter.addAction(MyIntents.ADD_WAIT);
                stopFilter.addAction(MyIntents.REMOVE_WAIT);
                stopFilter.addAction(MyIntents.REFRESH);
                stopFilter.addAction(MyIntents.DOWNLOAD_TOAST);
                LocalBroadcastManager.getInstance(TubeApp.context).registerReceiver(
                        downloadReceiver, stopFilter);

                AppConfig.log("search Receiver Registered");
                isReceiverRegistered = true;
            } catch (Exception e) {
                AppConfig.log("exception in registering search receiver");
            }
        } else {
            if (isReceiverRegistered) {
                isReceiverRegistered = false;
                LocalBroadcastManager.getInstance(TubeApp.context)
                        .unregisterReceiver(downloadReceiver);
            }
        }
    }

    /**
     * Counts items whose status is DATA_STATUS_WAITING and broadcasts the count; three waiting
     * items send 3. The constant-first equals also handles a null status.
     */
    public void updateWaitingCount() {

        int count = 0;

        for (DownloadItem dlItem : downloadItems) {

            if ("DATA_STATUS_WAITING".equals(dlItem.getStatus()))
                ++count;
        }

        TubeApp.broadcastStatus(count);

    }


    /**
     * Adds records not already in the list but never removes or updates existing entries. The
     * notify goes through runOnUiThread so callers off the UI thread are fine.
     */
    public void refreshList() {
        if (isResumed) {
            for (DownloadItem item : JsonHelper.loadDownloadItems()) {

                String status = item.getStatus();
                if (status != null) {
                    AppConfig.log(queueLogTag, "adding in refreshList" + status);
                }

                if (!downloadItems.contains(item))
                    downloadItems.add(item);

            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    adapter.notifyDataSetChanged();
                }
            });


        }
        // The waiting count is updated even while paused.
        updateWaitingCount();

    }


    /**
     * While resumed, a known item replaces its matching entry and only that row is notified. A new
     * waiting item is put at the top, and any other new item is appended. In every case the list
     * is then sorted by status and fully notified, since the sort can move rows.
     */
    public void refreshItem(final DownloadItem item, String errorMsg) {

        if (isResumed) {
            AppConfig.log(queueLogTag, "refreshItem item " + item);

            if (item != null) {

                if (item.getStatus() != null) {
                    AppConfig.log("item was not avail");
                    if (downloadItems.contains(item)) {

                        // indexOf matches by equals, so the incoming object replaces the stored
                        // one in its slot. For example, a match at index 2 is replaced there and
                        // row 2 is redrawn.
                        final int position = downloadItems.indexOf(item);
                        downloadItems.set(position, item);

                        AppConfig.log(queueLogTag, "refreshItem set/updated  ");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppConfig.log("notifyItemChanged called ");
                                adapter.notifyItemChanged(position);

                            }
                        });


                    } else {
                        if (item.getStatus().equals("DATA_STATUS_WAITING")) {
                            downloadItems.add(0, item);
                            final int position = downloadItems.indexOf(item);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppConfig.log("notifyItemChanged called ");
                                    adapter.notifyItemInserted(position);
                                }
                            });

                        } else {
                            downloadItems.add(item);
                            final int position = downloadItems.indexOf(item);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppConfig.log("notifyItemChanged called ");
                                    adapter.notifyItemInserted(position);
                                }
                            });


                        }
                    }
                } else {
                    AppConfig.log("Download Frag status was null for" + item);
                }

            }
        }
        Collections.sort(downloadItems, new DownloadItem.StatusAscComparator());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppConfig.log("notifyDataSetChanges called ");
                adapter.notifyDataSetChanged();

            }
        });

        updateWaitingCount();

    }

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }

        /**
         * Each action is checked in its own if, so an intent is handled by every branch whose
         * action matches it.
         */
        private void handleIntent(Intent intent) {
            if (intent != null && intent.getAction().equals(MyIntents.DOWNLOAD_ACTION)) {

                // Only DOWNLOAD_ACTION intents that carry both the REFRESH and DATA extras update
                // an item; the error text is passed along when present.
                if (intent.hasExtra(MyIntents.REFRESH)) {
                    AppConfig.log("intent received in base download to refresh");
                    if (intent.hasExtra(MyIntents.DATA)) {
                        DownloadItem item = intent.getParcelableExtra(MyIntents.DATA);
                        if (item != null) {
                            String errorMsg = null;
                            if (intent.hasExtra(MyIntents.ERROR))
                                errorMsg = intent.getStringExtra(MyIntents.ERROR);

                            refreshItem(item, errorMsg);

                        }
                    } else {
                        AppConfig.log("intent received in base download to refresh no data found");

                    }
                }
            }

            if (intent != null && intent.getAction().equals(MyIntents.ADD_WAIT)) {

                if (intent.hasExtra(MyIntents.DATA)) {
                    DownloadItem item = intent.getParcelableExtra(MyIntents.DATA);
                    if (item != null) {

                        AppConfig.log("Intent received for ADD_WAIT  " + item.getUrl());
                        String errorMsg = null;

                        if (intent.hasExtra(MyIntents.ERROR))
                            errorMsg = intent.getStringExtra(MyIntents.ERROR);

                        // An item whose URL is already listed is ignored, even if the two items
                        // are not equal objects.
                        for (DownloadItem dlItem : downloadItems) {
                            if (dlItem.getUrl().equals(item.getUrl())) {
                                return;
                            }
                        }
                        if (!downloadItems.contains(item)) {
                            refreshItem(item, errorMsg);
                            updateWaitingCount();
                        }
                    }
                }
            }
            if (intent != null && intent.getAction().equals(MyIntents.REMOVE_WAIT)) {
                AppConfig.log("remove waiting called");
                // Replaces list and adapter outright; the new adapter gets the click listener.
                downloadItems = JsonHelper.loadDownloadItems();
                adapter = new DownloadsAdapter(downloadItems, getApplicationContext());
                adapter.itemClickListener = DownloadActivity.this;
                recyclerView.setAdapter(adapter);
            }

            if (intent != null && intent.getAction().equals(MyIntents.DOWNLOAD_TOAST)) {
                Toast.makeText(DownloadActivity.this, R.string.new_download_added, Toast.LENGTH_SHORT).show();
            }
            // The REFRESH action only recounts waiting items; it does not reload the list.
            if (intent != null && intent.getAction().equals(MyIntents.REFRESH)) {
                updateWaitingCount();

            }


        }
    }

}
