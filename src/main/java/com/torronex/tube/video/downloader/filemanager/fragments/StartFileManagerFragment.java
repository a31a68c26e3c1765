/*
 * Builds a file manager start screen whose list shows a row of category counts followed by groups
 * of recently modified files. On attach, four MediaStore cursor loaders are restarted. The image,
 * audio and video loaders only store their counts in PrefsHelper and refresh the header row. The
 * files loader fills files and starts GetFilesTask, which counts the remaining categories, buckets
 * recent files by type, folder and age, saves changed groups through FileJsonHelper and rebuilds
 * items on the main thread. Until fresh results arrive, onCreateView shows the cached counts and
 * saved groups, and the refreshing flag stops a swipe from overlapping a running load.
 */
package com.torronex.tube.video.downloader.filemanager.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.filemanager.adapters.StartTypeAdapter;
import com.torronex.tube.video.downloader.filemanager.managers.FileBroadCastManager;
import com.torronex.tube.video.downloader.helper.PrefsHelper;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.model.Type;
import com.torronex.tube.video.downloader.view.SpacesItemDecoration;
import com.ocpsoft.pretty.time.PrettyTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives an Object that must be cast back
 * to Cursor.
 */
public class StartFileManagerFragment extends BaseFileMangerFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks {
    FileBroadCastManager broadCastManager;
    View rootView;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Set in onCreate to the filesystem root or to external storage, depending on the write
     * permission.
     */
    private File currentDir;
    /**
     * Paths from the files loader, newest first; long-press positions index into this list.
     */
    private ArrayList<File> files;
    private Toolbar toolbar;
    private StartTypeAdapter adapter;
    private ActionMode actionMode;
    private SharedPreferences preferences;
    private boolean normalMode;
    private final String caseSensitiveKey = "IS_CASE_SENSITIVE";
    private final String showHiddenKey = "SHOW_HIDDEN_FILES";
    private final String sortOrderKey = "SORT_ORDER";
    private final String sortByKey = "SORT_BY";
    /**
     * Adapter data: index 0 holds the counts list, followed by Type groups. Each new
     * StartTypeAdapter is given this same list object.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Groups restored from FileJsonHelper; only types not already contained, judged by
     * Type.equals, are added.
     */
    private ArrayList<Type> types = new ArrayList<>();
    /**
     * Image, audio and video counts come from the MediaStore loaders. Docs, zip, apk and other are
     * counted in buildChronologicalList. zip and other are never cached, so they read 0 until that
     * method has run.
     */
    int docCount = 0;
    int audioCount = 0;
    int imageCount = 0;
    int videoCount = 0;
    int zipCount = 0;
    int apkCount = 0;
    int otherCount = 0;
    /**
     * Header values in a fixed order: images, audio, video, apk, docs, zip, other, then the number
     * of entries in the public Downloads directory. Every rebuild follows this order.
     */
    ArrayList<Integer> counts = new ArrayList<>();
    /**
     * True from startLoaders until buildChronologicalList ends; while true, a swipe refresh is
     * dismissed instead of restarting the loaders.
     */
    private boolean refreshing = false;
    /**
     * Tracks whether the fragment is attached, so GetFilesTask touches views only while it is.
     */
    private boolean attached = false;
    /**
     * The first click starts the action mode and selects the item; later clicks toggle items. The
     * title is the count followed by two spaces, e.g. "3  " plus the items-selected string.
     */
    private StartTypeAdapter.OnItemClickListener itemClickListener = new StartTypeAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position, String url) {
            normalMode = false;
            if (actionMode != null) {
                adapter.toggleSelection(position, url);
                actionMode.setTitle(adapter.getSelectedCount() + "  " + getString(R.string.info_items_selected));
                // Deselecting the last item ends the mode, which runs onDestroyActionMode and
                // clears the selection.
                if (adapter.getSelectedCount() <= 0) {
                    actionMode.finish();
                }
            } else {

                actionMode = getActivity().startActionMode(actionModeCallback);
                adapter.toggleSelection(position, url);
                actionMode.setTitle(adapter.getSelectedCount() + "  " + getString(R.string.info_items_selected));
            }
        }
    };
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Share shows a toast and ends the mode. Delete, move and copy report the click as
            // handled and leave the mode open. Unknown ids return false, so the click can be
            // handled elsewhere.
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.shareButton1:
                    Toast.makeText(getActivity(), "Share Button Clicked", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;
                case R.id.deleteButton1:
                    break;
                case R.id.moveButton1:
                case R.id.copyButton1:
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode makes the next item click start a new mode instead of toggling
            // in a finished one.
            actionMode = null;
            adapter.clearSelection();
            normalMode = true;
        }
    };
    /**
     * Every callback looks up position in files, so positions must refer to that list and not to
     * adapter rows. Single-file actions wrap the file in a one-element list, because the broadcast
     * manager methods take lists.
     */
    private OnLongPressListener longPressListener = new OnLongPressListener() {
        @Override
        public int describeContents() {
            return 0;
        }

        // Nothing is written to the Parcel, so a copy rebuilt from a Parcel carries none of this
        // object's state.
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        @Override
        public void onOpen(int position) {
            broadCastManager.openFile(files.get(position));
        }

        @Override
        public void onSend(int position) {
            ArrayList<File> filesList = new ArrayList<File>();
            filesList.add(files.get(position));
            broadCastManager.shareFiles(filesList);
        }

        @Override
        public void onRemove(int position) {
            ArrayList<File> filesList = new ArrayList<File>();
            filesList.add(files.get(position));
            broadCastManager.deleteFiles(filesList);
        }

        @Override
        public void onRename(int position) {
            showRenameDialog(files.get(position));
        }

        // Copy and move do not act at once; they install toolbar buttons, and the destination is
        // taken when select is pressed.
        @Override
        public void onCopy(int position) {
            ArrayList<File> filesList = new ArrayList<File>();
            filesList.add(files.get(position));
            showDestinationPicker(filesList, R.id.copyButton1);
        }

        @Override
        public void onMove(int position) {
            ArrayList<File> filesList = new ArrayList<File>();
            filesList.add(files.get(position));
            showDestinationPicker(filesList, R.id.moveButton1);
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onLoadResult(loader, (Cursor) o);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dir;
        // Without write permission on external storage, the start directory falls back to the
        // filesystem root.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            dir = "/"; //First directory launch
        } else {
            dir = Environment.getExternalStorageDirectory().toString(); //First directory launch
        }
        currentDir = new File(dir);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fm_file_manager_fragment_start, container, false);
        // The instance is kept across activity re-creation, so fields such as items and counts
        // survive it.
        setRetainInstance(true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.file_manager);
        files = new ArrayList<>();
        broadCastManager = new FileBroadCastManager();
        // Created before loadCountsAndTypes, which replaces this adapter with one built over the
        // refilled items.
        adapter = new StartTypeAdapter(items, itemClickListener, getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        // Fills the list from cached values at once, before any loader has reported.
        loadCountsAndTypes();
        normalMode = true;
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeColors(getResources().getIntArray(R.array.swipeColors));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a load is running, the spinner is stopped at once. Otherwise
                // GetFilesTask.onPostExecute stops it when the new data is bound.
                if (!refreshing) {
                    startLoaders();
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        return rootView;
    }

    /**
     * Reads counts that onLoadResult cached under "images", "videos", "audios", "docs" and "apks",
     * plus groups that buildChronologicalList saved. It then rebuilds items as the counts row
     * followed by the groups.
     */
    private void loadCountsAndTypes() {
        imageCount = PrefsHelper.getInstance(TubeApp.context).getInt("images", 0);
        videoCount = PrefsHelper.getInstance(TubeApp.context).getInt("videos", 0);
        audioCount = PrefsHelper.getInstance(TubeApp.context).getInt("audios", 0);
        docCount = PrefsHelper.getInstance(TubeApp.context).getInt("docs", 0);
        apkCount = PrefsHelper.getInstance(TubeApp.context).getInt("apks", 0);
        ArrayList<Type> typesList = FileJsonHelper.loadTypes();
        for (Type type : typesList) {
            if (!types.contains(type)) {
                types.add(type);
            }
        }
        counts.clear();
        counts.add(imageCount);
        counts.add(audioCount);
        counts.add(videoCount);
        counts.add(apkCount);
        counts.add(docCount);
        counts.add(zipCount);
        counts.add(otherCount);
        // The last header value is the length of listFiles(), which includes subdirectories. It
        // becomes 0 when the directory is missing or cannot be listed.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloads.exists() && downloads.listFiles() != null) {
            counts.add(downloads.listFiles().length);
        } else {
            counts.add(0);
        }
        items.clear();
        items.add(counts);
        AppConfig.log("Types goInit " + typesList.size());
        if (types != null && types.size() > 0) {
            items.addAll(this.types);
        }
        // A new adapter is set rather than only notified, so the RecyclerView rebinds every row
        // from the rebuilt items.
        adapter = new StartTypeAdapter(items, itemClickListener, getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * restartLoader discards any earlier results for these ids, so each call runs all four queries
     * again.
     */
    public void startLoaders() {
        refreshing = true;
        AppConfig.log("inside init loader images ");
        getLoaderManager().restartLoader(0, null, this);
        getLoaderManager().restartLoader(1, null, this);
        getLoaderManager().restartLoader(2, null, this);
        getLoaderManager().restartLoader(3, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == 0 || id == 10) {
            AppConfig.log("created loader 0");
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
            Uri images;
            if (id == 0) {
                images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                images = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            }
            cursorLoader = new CursorLoader(getActivity(), images, projection, null, null, MediaStore.Images.Media._ID);
        } else if (id == 1 || id == 11) {
            String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME};
            AppConfig.log("created loader 1");
            Uri audios;
            if (id == 1) {
                audios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                audios = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            }
            cursorLoader = new CursorLoader(getActivity(), audios, projection, null, null, MediaStore.Audio.Media._ID);
        } else if (id == 2 || id == 12) {
            String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME};
            AppConfig.log("created loader 2");
            Uri videos;
            if (id == 2) {
                videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                videos = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
            }
            cursorLoader = new CursorLoader(getActivity(), videos, projection, null, null, MediaStore.Video.Media._ID);
        } else if (id == 3 || id == 13) {
            String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
            };
            Uri filesUri;
            if (id == 3) {
                filesUri = MediaStore.Files.getContentUri("external");

            } else {
                filesUri = MediaStore.Files.getContentUri("internal");

            }
            // 15 days in milliseconds is 1,296,000,000; this number goes straight into the
            // selection as the DATE_MODIFIED bound.
            Long lastDuration = TimeUnit.DAYS.toMillis(15);
            AppConfig.log("last duration " + lastDuration);
            String selection =
                    "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " NOTNULL) AND "
                            + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " NOTNULL) AND "
                            + "(" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL" + " ) AND "
                            + "(" + MediaStore.Files.FileColumns.DATE_MODIFIED + " > "
                            + lastDuration + "" + "))";
            AppConfig.log("created loader 3");
            // Sorted by DATE_MODIFIED descending, so files is filled newest first.
            cursorLoader = new CursorLoader(
                    getActivity(),
                    filesUri,
                    projection, selection,
                    null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        }
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Loaders 0 to 2 only take the row count, cache it under the key that loadCountsAndTypes
     * reads, and refresh the header. Loader 3 refills files and hands the rest of the work to
     * GetFilesTask.
     */
    public void onLoadResult(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0 || loader.getId() == 10) {
            ArrayList<File> images = new ArrayList<>();
            cursor.moveToFirst();
            imageCount = cursor.getCount();
            PrefsHelper.getInstance(TubeApp.context).setInt("images", imageCount);
            AppConfig.log("finished loader 0 images count " + imageCount);
            updateCountsOnUi();
        } else if (loader.getId() == 1 || loader.getId() == 11) {
            ArrayList<File> audios = new ArrayList<>();
            cursor.moveToFirst();
            audioCount = cursor.getCount();
            PrefsHelper.getInstance(TubeApp.context).setInt("audios", audioCount);
            AppConfig.log("finished loader 1 audios count " + audioCount);
            updateCountsOnUi();
        } else if (loader.getId() == 2 || loader.getId() == 12) {
            ArrayList<File> videos = new ArrayList<>();
            cursor.moveToFirst();
            videoCount = cursor.getCount();
            PrefsHelper.getInstance(TubeApp.context).setInt("videos", videoCount);
            AppConfig.log("finished loader 2 videos count " + videoCount);
            updateCountsOnUi();
        } else if (loader.getId() == 3 || loader.getId() == 13) {
            cursor.moveToFirst();
            // The count is read before the closed check and bounds the loop below.
            int count = cursor.getCount();
            AppConfig.log("finished loader 3 files count " + count);
            if (!cursor.isClosed()) {
                AppConfig.log("cursor size was " + cursor.getCount());
                // Rewinds before the indexed loop; each row is then reached with
                // moveToPosition(i).
                cursor.moveToPosition(-1);

                int column_index_id = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                int column_index_name = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                int column_index_type = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int column_index_mime = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                int column_index_date_modified = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
                int column_data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                // Cleared just before refilling, so files holds only the latest result.
                files.clear();
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int imageId = cursor.getInt(column_index_id);
                    String filePath = cursor.getString(column_data);
                    files.add(new File(filePath));
                }
            }
            // From Honeycomb on, the task runs on the thread pool rather than the serial default
            // executor. Two tasks can then overlap, and the synchronized build runs them one at a
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new GetFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new GetFilesTask().execute();
            }
        }
    }

    /**
     * Rebuilds counts in the fixed order and places them at index 0 of items. Only row 0 is
     * notified, since only the header changed. When items is empty, it is left as is.
     */
    private void updateCountsOnUi() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                counts.clear();
                counts.add(imageCount);
                counts.add(audioCount);
                counts.add(videoCount);
                counts.add(apkCount);
                counts.add(docCount);
                counts.add(zipCount);
                counts.add(otherCount);
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (downloads.exists() && downloads.listFiles() != null) {
                    counts.add(downloads.listFiles().length);
                } else {
                    counts.add(0);
                }
                if (items.size() > 0) {
                    if (items.get(0) instanceof ArrayList) {
                        items.set(0, counts);
                    } else {
                        items.add(counts);
                    }
                }
                adapter.notifyItemChanged(0);
            }
        });
    }

    /**
     * Runs on a GetFilesTask worker thread. For each regular file in files, it counts its category
     * and, for video, audio, image and doc files, adds its path to a Type group keyed by type,
     * parent folder and age bucket. Results reach items only through the Runnable posted to the
     * main looper.
     */
    private synchronized void buildChronologicalList() {
        ArrayList<Type> typesList = new ArrayList<>();
        AppConfig.log("geChronological fileandFolders size " + files.size());
        docCount = zipCount = apkCount = otherCount = 0;
        if (files.size() > 0) {
            Long lastDuration = TimeUnit.DAYS.toMillis(15);
            Long fifteenMin = TimeUnit.MINUTES.toMillis(15);
            Long thirtyMin = TimeUnit.MINUTES.toMillis(30);
            // Time buckets: 15 and 30 minutes, 1 to 22 hours, 2 to 14 days
            ArrayList<Long> gaps = new ArrayList<>();
            gaps.add(fifteenMin);
            gaps.add(thirtyMin);
            // gaps holds 37 ascending values: 2 minute buckets, 22 hourly buckets and 13 daily
            // buckets.
            for (int i = 1; i < 23; i++) {
                gaps.add(TimeUnit.HOURS.toMillis(i));
            }
            for (int i = 2; i < 15; i++) {
                gaps.add(TimeUnit.DAYS.toMillis(i));
            }
            PrettyTime prettyTime = new PrettyTime(Locale.getDefault());
            for (File file : files) {
                // An exception for one file, for example a root path whose getParentFile() is
                // null, is logged and skips only that file.
                try {
                    String extension = FilenameUtils.getExtension(file.getName());
                    if (file.isFile()) {
                        // The returned type string selects both the counter below and whether the
                        // file is grouped.
                        String type = Util.getDataType(extension);
                        if (type.equals(".apk")) {
                            AppConfig.log(file.getAbsolutePath() + "type " + type);
                        }
                        switch (type) {
                            case "DATA_DOC": {
                                // These counters start from zero on each run, so a refresh recounts.
                                docCount++;
                                break;
                            }
                            case "DATA_ZIP": {
                                zipCount++;
                                break;
                            }
                            case "DATA_APK": {
                                apkCount++;
                                break;
                            }
                            case "DATA_IMAGE": case "DATA_AUDIO": case "DATA_VIDEO":
                                break; // counted by their own loaders, not as others
                            default: {
                                otherCount++;
                            }
                        }
                        if (type.equals("DATA_VIDEO")
                                || type.equals("DATA_AUDIO")
                                || type.equals("DATA_IMAGE")
                                || type.equals("DATA_DOC")) {
                            // Gaps are tried smallest first, and the break takes the first match.
                            // A file modified 40 minutes ago fails 15 and 30 minutes and lands in
                            // the 1-hour bucket. A file older than 14 days matches no gap and is
                            // counted but never grouped.
                            for (Long gap : gaps) {
                                if ((System.currentTimeMillis() - file.lastModified()) < gap) {
                                    Type t = new Type();
                                    t.type = type;
                                    t.duration = gap;
                                    t.parent = (file.getParentFile().getName());
                                    // The label is PrettyTime's relative text for the bucket
                                    // boundary, now minus gap, so every file in a bucket shares
                                    // one label.
                                    String time = prettyTime.format(new Date(System.currentTimeMillis() - gap));
                                    t.date = time;
                                    // Whether two entries merge depends on Type.equals, which is
                                    // not shown here. The new Type only takes the file list if no
                                    // equal group exists.
                                    if (!typesList.contains(t)) {
                                        ArrayList<String> filesList = new ArrayList<>();
                                        filesList.add(file.getAbsolutePath());
                                        t.files = filesList;
                                        typesList.add(t);
                                    } else {
                                        Type existing = typesList.get(typesList.indexOf(t));
                                        existing.id = typesList.indexOf(t);
                                        // Stops at 9 paths per group; further matching files still
                                        // count but are not listed.
                                        if (existing.files.size() < 9) {
                                            (existing).files.add(file.getAbsolutePath());
                                            typesList.set(typesList.indexOf(existing), existing);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null) {
                        AppConfig.log("exception getChronological " + e.getLocalizedMessage());
                    }
                }
            }
        }
        // The adapter reads counts and items on the UI thread, so they are changed there too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                counts.clear();
                counts.add(imageCount);
                counts.add(audioCount);
                counts.add(videoCount);
                counts.add(apkCount);
                counts.add(docCount);
                counts.add(zipCount);
                counts.add(otherCount);
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (downloads.exists() && downloads.listFiles() != null) {
                    counts.add(downloads.listFiles().length);
                } else {
                    counts.add(0);
                }
                // Sorting relies on Type's Comparable ordering, and it decides the ids saved
                // below.
                Collections.sort(typesList);
                AppConfig.log("Types getChronological " + typesList.size());
                ArrayList<Type> loadedTypes = FileJsonHelper.loadTypes();
                // Saved groups are rewritten and items rebuilt when the groups or their files changed;
                // otherwise only the header row is refreshed.
                boolean changed = !loadedTypes.equals(typesList);
                // This loop only runs when the lists are equal, so both have the same size and
                // get(i) stays in range. It catches groups that compare equal but hold different
                // files.
                for (int i = 0; !changed && i < typesList.size(); i++) {
                    changed = !loadedTypes.get(i).files.equals(typesList.get(i).files);
                }
                if (changed) {
                    // The saved groups are cleared before the new ones are written, so no stale
                    // group is left behind.
                    FileJsonHelper.clearJson();
                    for (int i = 0; i < typesList.size(); i++) {
                        Type type = typesList.get(i);
                        // ids are reset to sorted positions before saving, replacing the indexOf
                        // values set while merging.
                        type.id = i;
                        FileJsonHelper.saveType(type);
                    }
                    items.clear();
                    items.add(counts);
                    items.addAll(typesList);
                } else {
                    // Items are changed without notifying the adapter; onPostExecute sets a new
                    // adapter that shows them.
                    if (items.size() > 0) {
                        if (items.get(0) instanceof ArrayList) {
                            items.set(0, counts);
                        } else {
                            items.add(counts);
                        }
                    }
                }
            }
        });
        // Set on the worker thread right after posting, so a swipe can restart the loaders before
        // the posted update has run.
        refreshing = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
        // Loads again on every attach, including after activity re-creation of this retained
        // fragment.
        startLoaders();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, onPostExecute skips its view work.
        attached = false;
    }

    /**
     * Swaps the toolbar to copy/move buttons. Cancel restores the main menu. Select copies or
     * moves files into the directory returned by peek(); any other actionId only resets the
     * toolbar.
     */
    private void showDestinationPicker(final ArrayList<File> files, final int actionId) {
        Toast.makeText(getActivity(), getString(R.string.select_destination), Toast.LENGTH_SHORT).show();
        toolbar.inflateMenu(R.menu.copy_move);
        toolbar.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clearSelection();
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.menu_main);
            }
        });
        toolbar.findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination is read when select is pressed, not when the picker opens.
                File currentDirectory = broadCastManager.getFileManager().peek();
                if (actionId == R.id.copyButton1) {
                    broadCastManager.copyFiles(files, currentDirectory);
                } else if (actionId == R.id.moveButton1) {
                    broadCastManager.moveFiles(files, currentDirectory);
                }
                adapter.clearSelection();
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.menu_main);
            }
        });
    }

    /**
     * The input starts with the current name. On success, the directory from peek() is reloaded.
     * Cancel has a null listener, so it only closes the dialog.
     */
    private void showRenameDialog(final File file) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setText(file.getName());
        builder.setMessage(getString(R.string.rename_newName))
                .setView(input)
                .setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (broadCastManager.getFileManager().renameFile(file, input.getText().toString())) {
                            Toast.makeText(getActivity(), getString(R.string.success_rename), Toast.LENGTH_SHORT).show();
                            broadCastManager.loadDirectory(broadCastManager.getFileManager().peek());
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error_rename), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), null).create().show();
    }

    /**
     * Extends Parcelable, so implementations must provide describeContents and writeToParcel
     * besides the six actions.
     */
    public interface OnLongPressListener extends Parcelable {
        void onOpen(int position);

        void onSend(int position);

        void onRemove(int position);

        void onRename(int position);

        void onCopy(int position);

        void onMove(int position);
    }

    /**
     * Runs buildChronologicalList off the main thread, then rebinds the list once the posted
     * update has run.
     */
    class GetFilesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            buildChronologicalList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Views are only touched while attached, since getActivity() and the view may be gone
            // after onDetach.
            if (attached) {
                adapter = new StartTypeAdapter(items, itemClickListener, getActivity());
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
            }

        }

    }
}
