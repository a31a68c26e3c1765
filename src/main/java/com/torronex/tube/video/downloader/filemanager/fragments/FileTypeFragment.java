/*
 * Lists the device's files of one category (images, audio, video, archives, apk files, documents
 * or the Downloads folder) as grouped entries in a RecyclerView. startLoader restarts a
 * CursorLoader whose MediaStore query onCreateLoader picks from loaderId. onLoadFinished hands the
 * cursor to handleCursor, which collects one File per row into files. groupFiles then folds those
 * files into FileType entries in items, and the adapter is told to redraw. resetList sets
 * isLoading, and groupFiles clears it and stops the progress view and the swipe spinner. Tapping
 * entries runs an action mode that blocks swipe refresh until the mode is destroyed.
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
import android.os.Bundle;
import android.os.Environment;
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
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.adapters.StartTypeAdapter;
import com.torronex.tube.video.downloader.filemanager.managers.FileBroadCastManager;
import com.torronex.tube.video.downloader.helper.util.Util;
import com.torronex.tube.video.downloader.model.FileType;
import com.torronex.tube.video.downloader.model.Type;
import com.torronex.tube.video.downloader.view.SpacesItemDecoration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class FileTypeFragment extends BaseFileMangerFragment implements LoaderManager.LoaderCallbacks {

    private final String isCaseSensitiveKey = "IS_CASE_SENSITIVE";
    private final String showHiddenFilesKey = "SHOW_HIDDEN_FILES";
    private final String sortOrderKey = "SORT_ORDER";
    /**
     * Key to specify what method to use to sort the file names
     */
    private final String sortByKey = "SORT_BY";
    /**
     * Shared by getInstance, so every caller of it gets this one fragment object.
     */
    static FileTypeFragment instance = null;
    /**
     * {@link SwipeRefreshLayout} used to reload the files
     */
    SwipeRefreshLayout swipeRefreshLayout;
    View rootView;
    /**
     * Manager used to open the files
     */

    FileBroadCastManager broadCastManager;
    /**
     * {@link RecyclerView} that will show the grouped files
     */
    private RecyclerView recyclerView;
    /**
     * The directory the file manager starts from
     */
    private File currentDirectory;
    /**
     * This list will store all the files
     */
    private ArrayList<File> files;
    /**
     * Object used for the shared preferences
     */
    private SharedPreferences preferences;
    /**
     * Disabled while items are being selected, enabled again when the ActionMode is destroyed
     */
    private boolean canRefresh;
    /**
     * Toolbar used when we show a custom menu
     */
    private Toolbar toolbar;
    /**
     * Adapter used for the {@link RecyclerView}
     */
    private StartTypeAdapter adapter;
    /**
     * CAB used to select the files
     */
    private ActionMode actionMode;
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<Type> types = new ArrayList<>();
    /**
     * Chooses the query built in onCreateLoader and is also the id the loader is started with,
     * which handleCursor reads back through loader.getId(). Values 1001 to 1007 are handled.
     */
    int loaderId = 1001;
    /**
     * Set by resetList and cleared at the end of groupFiles. While it is true, a swipe does not
     * start another load.
     */
    private boolean isLoading = false;
    /**
     * Tracked by onAttach and onDetach so that GetFilesTask only touches the views while the
     * fragment is attached.
     */
    boolean isAttached = false;

    /**
     * Toggles the selection of the clicked item and starts or finishes the action mode.
     */
    private StartTypeAdapter.OnItemClickListener itemClickListener = new StartTypeAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position, String key) {
            // Any tap disables swipe refresh. Only onDestroyActionMode enables it again.
            canRefresh = false;
            if (actionMode != null) {
                adapter.toggleSelection(position, key);
                actionMode.setTitle(adapter.getSelectedCount() + "  " + getString(R.string.info_items_selected));
                if (adapter.getSelectedCount() <= 0) {
                    // With no selection left, finishing the mode runs onDestroyActionMode, which
                    // clears the field, the selection and the refresh block.
                    actionMode.finish();
                }

            } else {


                // The first tap opens the contextual action mode, and later taps reuse it until it
                // is finished.
                actionMode = getActivity().startActionMode(actionModeCallback);
                adapter.toggleSelection(position, key);
                actionMode.setTitle(adapter.getSelectedCount() + "  " + getString(R.string.info_items_selected));
            }
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type makes data an Object. Every loader onCreateLoader builds is
        // a CursorLoader, so the cast holds.
        handleCursor(loader, (Cursor) data);
    }


    /**
     * Reuses the one static instance and overwrites its loaderId. An object returned by an earlier
     * call therefore switches to the newest id too, and its next startLoader queries that
     * category.
     */
    public static FileTypeFragment getInstance(int loaderId) {
        if (instance == null) {
            instance = new FileTypeFragment();
        }
        instance.loaderId = loaderId;

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String startPath;
        // Without write permission to external storage, the start directory falls back to the file
        // system root.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            startPath = "/";
        } else {
            startPath = Environment.getExternalStorageDirectory().toString();
        }
        currentDirectory = new File(startPath);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fm_file_manager_fragment_start, container, false);
        // Keeps this fragment object across configuration changes, so fields such as items and
        // loaderId survive a rotation.
        setRetainInstance(true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.file_manager);
        files = new ArrayList<>();
        broadCastManager = new FileBroadCastManager();
        adapter = new StartTypeAdapter(items, itemClickListener, getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With one span, the grid lays the entries out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacing));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Replaces the adapter set above with a fresh one over the emptied items, and marks a load
        // as in progress before the loader starts.
        resetList();
        canRefresh = true;
        startLoader();
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeColors));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only one load runs at a time, and none while items are selected; such a swipe
                // just hides the spinner and leaves the list alone.
                if (!isLoading && canRefresh) {
                    startLoader();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        return rootView;
    }

    private void resetList() {

        isLoading = true;
        items.clear();
        // items is the list handed to the new adapter. groupFiles later clears and refills this
        // same list object.
        adapter = new StartTypeAdapter(items, itemClickListener, getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();


    }

    public void startLoader() {
        AppConfig.log("inside init loader images ");

        // restartLoader drops any earlier loader with this id together with its data, so each call
        // runs a fresh query rather than reusing a cached cursor.
        getLoaderManager().restartLoader(loaderId, null, this);
        // The progress view is shown only if the layout has one, and groupFiles hides it again.
        if (rootView.findViewById(R.id.progress) != null) {
            rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {


        Loader<Cursor> loader = null;
        // The query depends on the loaderId field, not the id argument: 1001 images, 1002 audio,
        // 1003 video, 1004 names ending in an archive extension, 1005 names ending in .apk, 1006
        // the document filter, 1007 files in the public Downloads folder. Any other value returns
        // null.
        if (loaderId == 1001) {
            AppConfig.log("created loader 0");
            final String orderBy = MediaStore.Images.Media.DATE_MODIFIED;
            final String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED};

            // With no selection, this returns every image MediaStore indexes on external storage,
            // in ascending order of modification time.
            loader = new CursorLoader(getActivity(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    orderBy);


        } else if (loaderId == 1002) {
            String orderBy = MediaStore.Audio.Media.DATE_MODIFIED;

            final String[] projection = {
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DATE_MODIFIED};
            AppConfig.log("created loader 1");
            loader = new CursorLoader(getActivity(),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    orderBy);
        } else if (loaderId == 1003) {
            // Unlike the other queries, video rows are ordered by _ID rather than by modification
            // time.
            String orderBy = MediaStore.Video.Media._ID;

            final String[] projection = {
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_MODIFIED};
            AppConfig.log("created loader 2");
            loader = new CursorLoader(getActivity(),
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    orderBy);


        } else if (loaderId == 1005) {
            String orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED;

            final String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED};
            Uri fileUri = MediaStore.Files.getContentUri("external");
            AppConfig.log("created loader 3");
            // The leading % lets LIKE match any display name ending in .apk, and the two NOTNULL
            // tests keep only rows that have a media type and a MIME type.
            String[] args = {"%" + ".apk"};
            loader = new CursorLoader(getActivity(),
                    fileUri,
                    projection,
                    "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?)" +
                            " AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " NOTNULL" + ")"
                            + " AND (" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL" + " ))",
                    args,
                    orderBy);


        } else if (loaderId == 1004 || loaderId == 1007) {
            String orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED;

            final String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED};
            // The archive (1004) and Downloads (1007) queries share the projection and the table,
            // and differ only in selection and args.
            Uri fileUri = MediaStore.Files.getContentUri("external");
            ArrayList<String> args = new ArrayList<>();
            String selection;
            if (loaderId == 1004) {
                // Each placeholder from nameEndsWithAny is filled from args in the same order. The
                // two NOTNULL tests add no placeholders, so args lines up with the selection.
                selection = "((" + nameEndsWithAny(Util.getZipExtensions(), args) + ")" +
                        " AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " NOTNULL" + ")"
                        + " AND (" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL" + " ))";
            } else {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Matches every path under the public Downloads folder, subfolders included,
                // because % also matches the separator. For example, a folder path P gives the
                // pattern P/%.
                selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
                args.add(downloads.getPath() + File.separator + "%");
            }
            loader = new CursorLoader(getActivity(),
                    fileUri,
                    projection,
                    selection,
                    args.toArray(new String[0]),
                    orderBy);


        } else if (loaderId == 1006) {
            final String orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED;

            final String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED
            };
            Uri fileUri = MediaStore.Files.getContentUri("external");
            ArrayList<String> args = new ArrayList<>();
            // names holds the OR of LIKE tests for the document extensions, and args gets one
            // value per test, in the order they appear in the selection.
            String names = nameEndsWithAny(Util.getDocExtensions(), args);

            AppConfig.log("created loader 3");
            loader = new CursorLoader(getActivity(),
                    fileUri,
                    projection,
                    "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " NOTNULL)" +
                            " AND (" + names + ")"
                            + " AND (" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL" + " ))",
                    args.toArray(new String[0]),
                    orderBy);


        }
        return loader;
    }

    /**
     * One "name LIKE %ext" per extension, joined by OR; the values are added to args.
     */
    private static String nameEndsWithAny(ArrayList<String> extensions, ArrayList<String> args) {
        // Example: extensions zip and rar give "DISPLAY_NAME LIKE ? OR DISPLAY_NAME LIKE ?", with
        // %zip and %rar appended to args. An empty list gives an empty string and adds nothing.
        ArrayList<String> names = new ArrayList<>();
        for (String extension : extensions) {
            names.add(MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?");
            args.add("%" + extension);
        }
        return TextUtils.join(" OR ", names);
    }

    /**
     * Ids 1001 to 1007 are read here; the apk (1005) and document (1006) results share a branch,
     * and so do the archive (1004) and Downloads folder (1007) results.
     */
    public void handleCursor(Loader<Cursor> loader, Cursor cursor) {

        // Each branch reads every row's _data path into files, regroups and redraws. An empty
        // cursor leaves files empty, so no entries are shown.
        if (loader.getId() == 1001) {
            files.clear();
            cursor.moveToFirst();

            int filesCount = cursor.getCount();


            if (!cursor.isClosed()) {
                AppConfig.log("cursor size was " + cursor.getCount());

                cursor.moveToPosition(-1);

                for (int i = 0; i < filesCount; i++) {
                    cursor.moveToPosition(i);
                    int dataColumn = cursor.getColumnIndex("_data");
                    // Each row becomes a File built from its stored path. The file need not exist
                    // any more, because groupFiles checks isFile before using it.
                    File file = new File(cursor.getString(dataColumn));


                    files.add(file);

                }
            }

            // groupFiles rebuilds items from files, and the notify then lets the adapter redraw
            // them.
            groupFiles();
            adapter.notifyDataSetChanged();
        } else if (loader.getId() == 1003) {
            files.clear();
            cursor.moveToFirst();

            int filesCount = cursor.getCount();


            if (!cursor.isClosed()) {
                AppConfig.log("cursor size was " + cursor.getCount());

                cursor.moveToPosition(-1);

                for (int i = 0; i < filesCount; i++) {
                    cursor.moveToPosition(i);
                    int dataColumn = cursor.getColumnIndex("_data");
                    File file = new File(cursor.getString(dataColumn));


                    files.add(file);

                }
            }

            groupFiles();
            adapter.notifyDataSetChanged();
        } else if (loader.getId() == 1002) {
            files.clear();
            cursor.moveToFirst();

            int filesCount = cursor.getCount();


            if (!cursor.isClosed()) {
                AppConfig.log("cursor size was " + cursor.getCount());

                cursor.moveToPosition(-1);

                for (int i = 0; i < filesCount; i++) {
                    cursor.moveToPosition(i);
                    int dataColumn = cursor.getColumnIndex("_data");
                    File file = new File(cursor.getString(dataColumn));


                    files.add(file);

                }
            }

            groupFiles();
            adapter.notifyDataSetChanged();
        } else if (loader.getId() == 1006 || loader.getId() == 1005) {
            cursor.moveToFirst();

            int filesCount = cursor.getCount();
            AppConfig.log("finished loader 3 files count " + filesCount);

            if (!cursor.isClosed()) {
                AppConfig.log("cursor size was " + cursor.getCount());

                cursor.moveToPosition(-1);
                // The column index is looked up once and reused for all rows.
                int data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                files.clear();
                for (int i = 0; i < filesCount; i++) {
                    cursor.moveToPosition(i);
                    String value = cursor.getString(data);
                    File file = new File(value);

                    files.add(file);

                }
            }

            groupFiles();
            adapter.notifyDataSetChanged();
        } else if (loader.getId() == 1004 || loader.getId() == 1007) {
            cursor.moveToFirst();

            int filesCount = cursor.getCount();
            AppConfig.log("finished loader 3 files count " + filesCount);

            if (!cursor.isClosed()) {
                AppConfig.log("cursor size was " + cursor.getCount());

                cursor.moveToPosition(-1);
                int data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                files.clear();
                for (int i = 0; i < filesCount; i++) {
                    cursor.moveToPosition(i);
                    String value = cursor.getString(data);
                    File file = new File(value);

                    files.add(file);

                }
            }

            groupFiles();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Synchronized so that a call from GetFilesTask's background thread and one from a loader
     * callback cannot rebuild fileTypes and items at the same time.
     */
    private synchronized void groupFiles() {
        // Dates are kept at day precision in this pattern, so two files modified at different
        // hours of the same day get the same date string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        ArrayList<FileType> fileTypes = new ArrayList<>();

        AppConfig.log("FileTypeFragment getChronological file and Folders size " + files.size());
        if (files.size() > 0) {
            if (files.size() > 0)
                AppConfig.log("FileTypeFragment file  " + simpleDateFormat.format(new Date(files.get(0).lastModified())));
            for (File file : files) {
                AppConfig.log("last modified " + file.lastModified());
                try {
                    String extension = FilenameUtils.getExtension(file.getName());
                    if (file.isFile()) {
                        // FilenameUtils gives an empty extension for a name with no dot.
                        // Util.getDataType maps the extension to a category string that the test
                        // below filters.
                        extension = Util.getDataType(extension);


                        // Only the six data types named here are kept; any other result of
                        // Util.getDataType is skipped.
                        if (extension.equals("DATA_VIDEO") || extension.equals("DATA_AUDIO") || extension.equals("DATA_IMAGE") || extension.equals("DATA_DOC") || extension.equals("DATA_APK") || extension.equals("DATA_ZIP")) {

                            FileType fileType = new FileType();
                            fileType.type = extension;
                            // duration holds the last-modified time in milliseconds, the same
                            // value the date string is formatted from.
                            fileType.duration = file.lastModified();
                            fileType.parent = file.getParentFile().getName();
                            String date = simpleDateFormat.format(new Date(file.lastModified()));
                            fileType.date = date;

                            // contains and indexOf use FileType.equals. The fields it compares
                            // decide whether this file joins an existing group or starts a new
                            // group with a one-path list.
                            if (!fileTypes.contains(fileType)) {
                                AppConfig.log("not contains");
                                ArrayList<String> filePaths = new ArrayList<>();
                                filePaths.add(file.getAbsolutePath());

                                fileType.files = filePaths;
                                fileTypes.add(fileType);
                            } else {
                                AppConfig.log("contains");
                                // The stored entry gets this file's path appended, and the
                                // fileType object built above is dropped.
                                FileType fileTypeLocal = fileTypes.get(fileTypes.indexOf(fileType));
                                fileTypeLocal.id = fileTypes.indexOf(fileType);

                                fileTypeLocal.files.add(file.getAbsolutePath());

                                // set puts the same object back at its own index, so the list
                                // order does not change.
                                fileTypes.set(fileTypes.indexOf(fileTypeLocal), fileTypeLocal);

                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception while examining one file skips only that file. The exception is
                    // logged when it has a message.
                    if (e.getLocalizedMessage() != null) {
                        AppConfig.log("FileTypeFragment exception getChronological " + e.getLocalizedMessage());
                    }

                }
            }
        }
        items.clear();
        AppConfig.log("FileTypeFragment getChronological " + fileTypes.size());
        // Walking fileTypes backwards puts the group created last first: [A, B, C] become items
        // [C, B, A] with ids 2, 1, 0. The ids therefore record each group's position in fileTypes,
        // not in items.
        for (int i = fileTypes.size() - 1; i >= 0; i--) {
            FileType fileType = fileTypes.get(i);
            fileType.id = i;
            AppConfig.log(fileType.toString());
            items.add(fileType);

        }
        // The view changes are posted to the UI thread because groupFiles also runs inside
        // GetFilesTask's doInBackground.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView.findViewById(R.id.progress) != null) {
                    rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Clearing the flag here lets the next swipe start a load again.
        isLoading = false;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    /**
     * ActionMode call back used to control what happens when we press one of the buttons or we create/destroy it
     */
    private android.view.ActionMode.Callback actionModeCallback = new android.view.ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
            int i = menuItem.getItemId();
            if (i == R.id.shareButton1) {
                Toast.makeText(getActivity(), "Share Button Clicked", Toast.LENGTH_SHORT).show();
                actionMode.finish();
                return true;
            } else if (i == R.id.deleteButton1) {
                return true;
            } else if (i == R.id.moveButton1) {
                return true;
            } else if (i == R.id.copyButton1) {
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode actionMode) {
            // Clearing the field makes the next tap start a new action mode. Clearing the
            // selection and setting canRefresh re-enable swipe refresh.
            FileTypeFragment.this.actionMode = null;
            adapter.clearSelection();
            canRefresh = true;
        }
    };

    /**
     * Actions offered for a single file after a long press.
     */
    private OnLongPressListener longPressListener = new OnLongPressListener() {
        @Override
        public void open(int position) {
            // Positions index the flat files list filled by handleCursor, not the grouped items
            // shown by the adapter.
            broadCastManager.openFile(files.get(position));
        }

        @Override
        public void share(int position) {
            // The single file is wrapped in a list because the broadcast manager's share, delete,
            // copy and move calls take a list.
            ArrayList<File> selectedFiles = new ArrayList<>();
            selectedFiles.add(files.get(position));
            broadCastManager.shareFiles(selectedFiles);
        }

        @Override
        public void delete(int position) {
            ArrayList<File> selectedFiles = new ArrayList<>();
            selectedFiles.add(files.get(position));
            broadCastManager.deleteFiles(selectedFiles);
        }

        @Override
        public void rename(int position) {
            showRenameDialog(files.get(position));
        }

        @Override
        public void copy(int position) {
            ArrayList<File> selectedFiles = new ArrayList<>();
            selectedFiles.add(files.get(position));
            showCopyMoveMenu(selectedFiles, R.id.copyButton1);
        }

        @Override
        public void move(int position) {
            ArrayList<File> selectedFiles = new ArrayList<>();
            selectedFiles.add(files.get(position));
            showCopyMoveMenu(selectedFiles, R.id.moveButton1);
        }

        // writeToParcel and describeContents are required because OnLongPressListener extends
        // Parcelable. This listener writes no data.
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
        }

        @Override
        public int describeContents() {
            return 0;
        }
    };


    /**
     * Keeps the chosen files pending while the user picks a destination. The toolbar gets the
     * copy_move menu, and each of its two buttons restores menu_main.
     */
    private void showCopyMoveMenu(final ArrayList<File> files, final int actionId) {
        Toast.makeText(getActivity(), getString(R.string.select_destination), Toast.LENGTH_SHORT).show();

        // inflateMenu adds to whatever the toolbar already shows. Both buttons below clear the
        // menu before putting menu_main back.
        toolbar.inflateMenu(R.menu.copy_move);
        toolbar.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.clearSelection();
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.menu_main);
            }
        });
        toolbar.findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The destination is whatever the file manager's peek returns when Select is
                // pressed, not when the menu was shown.
                File toFile = broadCastManager.getFileManager().peek();
                if (actionId == R.id.copyButton1) {
                    broadCastManager.copyFiles(files, toFile);
                } else if (actionId == R.id.moveButton1) {
                    broadCastManager.moveFiles(files, toFile);
                }

                adapter.clearSelection();
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.menu_main);

            }
        });
    }

    /*
     * Shows an alert dialog that allows the user to rename a file.
     * @param file The file we want to rename.
     */
    private void showRenameDialog(final File file) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // The field starts with the current name, extension included, so the user edits it rather
        // than retyping it.
        final EditText editText = new EditText(getActivity());
        editText.setText(file.getName());
        dialog.setMessage(getString(R.string.rename_newName)).setView(editText).setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // renameFile reports success as a boolean. Only on success is the directory from
                // peek reloaded so that the new name appears.
                if (broadCastManager.getFileManager().renameFile(file, editText.getText().toString())) {
                    Toast.makeText(getActivity(), getString(R.string.success_rename), Toast.LENGTH_SHORT).show();
                    // Reloading through the broadcast manager refreshes the file manager's
                    // directory view; this fragment's own list changes only on the next load.
                    broadCastManager.loadDirectory(broadCastManager.getFileManager().peek());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_rename), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(getString(R.string.cancel), null).create().show();
    }

    /**
     * Runs groupFiles off the UI thread, then puts a new adapter over items. The fragment field
     * must be assigned before execute, since neither method sets it.
     */
    class GetFilesTask extends AsyncTask<Void, Void, Void> {
        FileTypeFragment fragment;


        @Override
        protected Void doInBackground(Void... params) {

            fragment.groupFiles();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // After a detach, the views may belong to an activity that is gone, so the adapter is
            // replaced only while the fragment is attached.
            if (fragment.isAttached) {
                fragment.adapter = new StartTypeAdapter(fragment.items, fragment.itemClickListener, fragment.getActivity());
                fragment.recyclerView.setAdapter(fragment.adapter);
                fragment.adapter.notifyDataSetChanged();
            }


        }
    }

    /**
     * Extending Parcelable lets an implementation be written into a Bundle or Parcel. Each method
     * takes a position in the files list.
     */
    public interface OnLongPressListener extends Parcelable {
        /**
         * Called when the user chooses to open the file at the given position
         */
        void open(int position);

        void share(int position);

        void delete(int position);

        void rename(int position);

        void copy(int position);

        void move(int position);
    }

}
