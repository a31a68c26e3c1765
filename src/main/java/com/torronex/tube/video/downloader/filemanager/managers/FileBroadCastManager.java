/*
 * Turns file manager UI actions into file operations and screen updates. setup must run first; it
 * stores the context, fragment and adapter and creates a fresh CoreFileManager whose stack tracks
 * the current directory, which openFile pushes onto and navigateUp pops from. Folder loading and
 * copy, move and delete each run as one BackgroundWork AsyncTask chosen by an operation string:
 * onPreExecute shows a spinner, doInBackground does the work and reports each file name, and
 * finishOperation either reloads the directory on top of the stack or puts a fresh listing into
 * the adapter's list and tells the adapter it changed. Opening files and sharing send intents
 * straight from the calling thread.
 */
package com.torronex.tube.video.downloader.filemanager.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.filemanager.adapters.BaseAdapter;
import com.torronex.tube.video.downloader.filemanager.fragments.FileManagerFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class deals with user interaction in the file manager like opening,
 * copying, moving, deleting etc operations
 */
public class FileBroadCastManager {
    /**
     * Used for toasts, dialogs and starting activities; shareFiles casts it to Activity, so it
     * must be one there.
     */
    private Context context;
    private CoreFileManager fileManager;
    private BaseAdapter adapter;

    private FileManagerFragment fragment;

    /**
     * Each call replaces the CoreFileManager, emptying the stack. Its sort options start null, so
     * getFileManager().setSortOptions has to be called before the first directory load reaches
     * sortFiles.
     */
    public void setup(Context context, FileManagerFragment fragment, BaseAdapter adapter) {
        this.context = context;
        this.fragment = fragment;
        this.adapter = adapter;
        fileManager = new CoreFileManager();
    }

    /**
     * An unreadable file only shows a toast and returns without updating the view. A regular file
     * opens through an ACTION_VIEW intent whose type comes from the extension without its dot:
     * "/m/clip.MP4" gives ".mp4", then "mp4", then "video/mp4". An unknown extension leaves the
     * type null. A directory is loaded in the background and pushed so it becomes the top of the
     * stack.
     */
    public void openFile(File file) {
        if (!file.canRead()) {
            Toast.makeText(context, R.string.no_read_access, Toast.LENGTH_SHORT).show();
            return;
        }
        if (file.isFile()) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String extension = fileManager.getFileExtension(file.getAbsolutePath());
            String type = extension != null ? mime.getMimeTypeFromExtension(extension.substring(1)) : null;
            intent.setDataAndType(Uri.fromFile(file), type);
            // NEW_TASK lets the intent start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_LONG).show();
            }
        } else if (file.isDirectory()) {
            loadDirectory(file);
            if (fragment != null) {
                fragment.getToolbar().setTitle(file.getName());
            }
            // The push happens right after the load is queued, before the listing arrives, so the
            // stack already names the folder being shown.
            fileManager.push(file);
            fragment.updateNavigation();
        }
        fragment.updateView();
    }

    /**
     * Pops the current directory and loads its parent without pushing it, since the parent is
     * expected to be the new top. With [/, /sdcard, /sdcard/Download], Download is popped and
     * /sdcard is loaded and left on top. An empty stack throws EmptyStackException.
     */
    public void navigateUp() {
        File file = fileManager.pop();
        file = file.getParentFile();  //cancel current
        loadDirectory(file);
        if (fragment != null) {
            fragment.getToolbar().setTitle(file.getName());
            fragment.updateNavigation();
        }
    }

    /**
     * Reloads whatever directory is on top of the stack.
     */
    public void refresh() {
        File file = fileManager.peek();
        loadDirectory(file);
    }

    public void loadDirectory(File file) {
        // The directory travels as the target and files is null; the listing is filled in while
        // the task runs.
        new BackgroundWork("FILE_MANAGER_POPULATE_LIST", null, file).execute();
    }

    /**
     * files must hold at least one entry, since the first one is read without a check. Each file
     * becomes a content URI from the FileProvider registered under the package name plus
     * ".fileprovider".
     */
    public void shareFiles(ArrayList<File> files) {
        Uri uri = FileProvider.getUriForFile(context, TubeApp.context.getPackageName() + ".fileprovider", files.get(0));
        ClipData clipData = ClipData.newRawUri(null, uri);
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(uri));
        for (int i = 1; i < files.size(); i++) {
            Uri uri2 = FileProvider.getUriForFile(context, TubeApp.context.getPackageName() + ".fileprovider", files.get(i));
            clipData.addItem(new ClipData.Item(uri2));
            uris.add(uri2);
        }
        // Starts as a single-stream send of the first URI with a type matching any content.
        Intent intent = ShareCompat.IntentBuilder.from(((Activity) context))
                .setType("*/*")
                .setStream(uri)
                .getIntent();
        // More than one file goes out as SEND_MULTIPLE with every stream.
        if (uris.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Intent.setClipData exists only from API 16, the first level above
        // ICE_CREAM_SANDWICH_MR1; the clip carries every URI so the grant flags cover each one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setClipData(clipData);
        }
        // Lets the receiving app read and write the shared URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.startActivity(intent);
    }

    public void copyFiles(ArrayList<File> files, File path) {
        // One task handles every file, each copied into path under its own name.
        new BackgroundWork("FILE_MANAGER_COPY", files, path).execute();
    }

    public void moveFiles(ArrayList<File> files, File path) {
        new BackgroundWork("FILE_MANAGER_MOVE", files, path).execute();
    }

    public void deleteFiles(ArrayList<File> files) {
        // Delete has no target, so the task gets null.
        new BackgroundWork("FILE_MANAGER_DELETE", files, null).execute();
    }

    /**
     * One instance per call: an AsyncTask runs once, so each operation builds a new task. Progress
     * values are file names and the result is true only when every file succeeded.
     */
    class BackgroundWork extends AsyncTask<Void, String, Boolean> {
        private String operation;
        private ArrayList<File> files;
        private File target;
        private ProgressDialog progressDialog;

        public BackgroundWork(String operation, ArrayList<File> files, File target) {
            this.operation = operation;
            this.files = files;
            this.target = target;
        }

        @Override
        protected void onPreExecute() {
            // Only the three file operations show a spinner; for POPULATE_LIST progressDialog
            // stays null, and the later steps never touch it for that operation.
            switch (operation) {
                case "FILE_MANAGER_COPY":
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(TubeApp.context.getResources().getString(R.string.copying) + " ...");
                    progressDialog.show();
                    break;
                case "FILE_MANAGER_MOVE":
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(TubeApp.context.getResources().getString(R.string.moving) + " ...");
                    progressDialog.show();
                    break;
                case "FILE_MANAGER_DELETE":
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(TubeApp.context.getResources().getString(R.string.deleting) + " ...");
                    progressDialog.show();
                    break;
                case "FILE_MANAGER_POPULATE_LIST":
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // For copy, move and delete the loop stops at the first failure; files handled before
            // it stay copied, moved or deleted.
            switch (operation) {
                case "FILE_MANAGER_COPY":
                    for (File f : files) {
                        try {
                            publishProgress(f.getName());
                            // A failed copy, reported or thrown, stops the remaining files.
                            if (!fileManager.copyRecursively(f, target)) {
                                return false;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    break;
                case "FILE_MANAGER_MOVE":
                    for (File f : files) {
                        try {
                            publishProgress(f.getName());
                            if (!fileManager.moveInto(f, target)) {
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    break;
                case "FILE_MANAGER_DELETE":
                    for (File f : files) {
                        try {
                            publishProgress(f.getName());
                            if (!fileManager.deleteRecursively(f)) {
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    break;
                case "FILE_MANAGER_POPULATE_LIST":
                    // The listing is built here and handed to the adapter's list in onPostExecute,
                    // on the main thread. listFiles returns null for a folder that cannot be listed,
                    // which is shown empty.
                    File[] listed = target.listFiles();
                    ArrayList<File> allFiles = new ArrayList<>(Arrays.asList(listed != null ? listed : new File[0]));
                    // Replaces the files field with the filtered, sorted listing that
                    // finishOperation copies into the adapter.
                    files = fileManager.sortFiles(fileManager.isShowHidden() ? allFiles : fileManager.filterHidden(allFiles));
                    break;
            }
            // Reached by POPULATE_LIST and by every file operation that went through all its files
            // without failing.
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows the operation label and the name of the file now in work.
            switch (operation) {
                case "FILE_MANAGER_COPY":
                    progressDialog.setMessage(TubeApp.context.getResources().getString(R.string.copying) + "  " + values[0]);
                    break;
                case "FILE_MANAGER_MOVE":
                    progressDialog.setMessage(TubeApp.context.getResources().getString(R.string.moving) + "  " + values[0]);
                    break;
                case "FILE_MANAGER_DELETE":
                    progressDialog.setMessage(TubeApp.context.getResources().getString(R.string.deleting) + "  " + values[0]);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishOperation(result);
        }

        /**
         * A false result shows a failure toast instead of the success one. Copy, move and delete
         * reload the current directory from the top of the stack.
         */
        protected void finishOperation(Boolean result) {
            switch (operation) {
                case "FILE_MANAGER_COPY":
                    progressDialog.dismiss();
                    Toast.makeText(context, result ? R.string.copied : R.string.stat_failed, Toast.LENGTH_SHORT).show();
                    refresh();
                    break;
                case "FILE_MANAGER_MOVE":
                    progressDialog.dismiss();
                    Toast.makeText(context, result ? R.string.moved : R.string.stat_failed, Toast.LENGTH_SHORT).show();
                    refresh();
                    break;
                case "FILE_MANAGER_DELETE":
                    progressDialog.dismiss();
                    Toast.makeText(context, result ? R.string.deleted : R.string.del_failed, Toast.LENGTH_SHORT).show();
                    refresh();
                    break;
                case "FILE_MANAGER_POPULATE_LIST":
                    // Clears and refills the adapter's own list so the adapter keeps the same list
                    // object.
                    adapter.files.clear();
                    adapter.files.addAll(files);
                    adapter.notifyDataSetChanged();
                    break;
            }
            // Runs for every operation, so fragment must be set by now even though openFile and
            // navigateUp check it for null.
            fragment.updateView();
        }
    }

    /**
     * Null until setup runs; callers use it to set sort options, the hidden flag and the stack.
     */
    public CoreFileManager getFileManager() {
        return fileManager;
    }
}
