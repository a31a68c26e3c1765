/*
 * Shows one folder and routes every file action through a FileBroadCastManager. newInstance keeps
 * the manager in a field and the folder path in the arguments. onCreateView builds the list, hands
 * the adapter to the manager through setup and pushes the folder onto the manager's
 * CoreFileManager stack, whose top is the folder shown and the target of copy and move. onResume
 * loads the sorting and hidden-file preferences into that CoreFileManager and asks the manager to
 * refresh. A tap opens a file, a check toggles its selection, and a long press opens an action
 * menu that ends in longPressListener.
 */
package com.torronex.tube.video.downloader.filemanager.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.activities.FMActivity;
import com.torronex.tube.video.downloader.filemanager.adapters.DisplayFragmentAdapter;
import com.torronex.tube.video.downloader.filemanager.managers.CoreFileManager;
import com.torronex.tube.video.downloader.filemanager.managers.FileBroadCastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder browser of FMActivity: lists one folder with DisplayFragmentAdapter. The folder stack,
 * the loading and the file actions belong to the FileBroadCastManager given to newInstance.
 */
public class FileManagerFragment extends BaseFileMangerFragment implements DisplayFragmentAdapter.OnItemClickListener {
    /**
     * Set by newInstance, or taken from FMActivity in onCreateView after the fragment is
     * recreated.
     */
    private FileBroadCastManager broadCastManager;
    private DisplayFragmentAdapter adapter;
    private Toolbar toolbar;
    private View emptyView;

    /**
     * Positions index the adapter's files, as the rows do.
     */
    private StartFileManagerFragment.OnLongPressListener longPressListener = new StartFileManagerFragment.OnLongPressListener() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        @Override
        public void onOpen(int position) {
            // Opening goes through the manager, the same way a tap on the row does.
            broadCastManager.openFile(adapter.files.get(position));
        }

        @Override
        public void onSend(int position) {
            // The single file is wrapped in a list because the manager's actions take lists of
            // files.
            broadCastManager.shareFiles(new ArrayList<>(Arrays.asList(adapter.files.get(position))));
        }

        @Override
        public void onRemove(int position) {
            broadCastManager.deleteFiles(new ArrayList<>(Arrays.asList(adapter.files.get(position))));
        }

        @Override
        public void onRename(int position) {
            showRenameDialog(adapter.files.get(position));
        }

        @Override
        public void onCopy(int position) {
            // Copy and move first ask for a destination; the file list waits in the picker's
            // listener until select is pressed.
            showDestinationPicker(new ArrayList<>(Arrays.asList(adapter.files.get(position))), false);
        }

        @Override
        public void onMove(int position) {
            showDestinationPicker(new ArrayList<>(Arrays.asList(adapter.files.get(position))), true);
        }
    };

    /**
     * Only the path goes into the arguments; the manager is kept in a field, which a recreated
     * fragment does not have.
     */
    public static FileManagerFragment newInstance(FileBroadCastManager manager, String path) {
        FileManagerFragment fragment = new FileManagerFragment();
        fragment.broadCastManager = manager;
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_fragment_manager, container, false);
        // The toolbar belongs to the activity, so the title, subtitle and copy and move buttons
        // set here show in the activity's bar.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        emptyView = rootView.findViewById(R.id.fm_empty);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        adapter = new DisplayFragmentAdapter(new ArrayList<File>(), this, getActivity());
        recyclerView.setAdapter(adapter);
        // A fragment restored with its recreated activity was not made by newInstance, so it takes
        // the activity's new manager.
        if (broadCastManager == null) {
            broadCastManager = ((FMActivity) getActivity()).fileBroadcastManager;
        }
        broadCastManager.setup(getActivity(), this, adapter);
        // The "path" argument set by newInstance must be present; the folder it names becomes the
        // one shown.
        File dir = new File(getArguments().getString("path"));
        // With storage access the stack also holds every parent, so back walks up to the root.
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        broadCastManager.getFileManager().pushParents(hasPermission, dir);
        // The folder is pushed after its parents, so it is on top and peek returns it in
        // updateNavigation.
        broadCastManager.getFileManager().push(dir);
        // The title shows the folder's own name, and updateNavigation shows its full path as the
        // subtitle.
        toolbar.setTitle(dir.getName());
        updateNavigation();
        return rootView;
    }

    /**
     * The preferences are read on every resume, so a change made in FMPrefsActivity shows on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        CoreFileManager fileManager = broadCastManager.getFileManager();
        // Defaults when nothing is saved: hidden files off, ascending order, sorted by name, not
        // case-sensitive.
        fileManager.setShowHidden(preferences.getBoolean("SHOW_HIDDEN_FILES", false));
        fileManager.setSortOptions(preferences.getString("SORT_ORDER", "FILE_MANAGER_ASC"),
                preferences.getString("SORT_BY", "FILE_MANAGER_NAME"), preferences.getBoolean("IS_CASE_SENSITIVE", false));
        // The refresh comes after the new options are set, so the list is shown with them.
        broadCastManager.refresh();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Shows the path of the folder on top of the stack.
     */
    public void updateNavigation() {
        toolbar.setSubtitle(broadCastManager.getFileManager().peek().getAbsolutePath());
    }

    public void updateView() {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View v, int position) {
        broadCastManager.openFile(adapter.files.get(position));
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // The position is stored before the menu is shown, so the chosen action acts on the row
        // that was long-pressed.
        final FileActionDialogListener actionListener = new FileActionDialogListener();
        actionListener.listener = longPressListener;
        actionListener.position = position;
        // FileActionDialogListener expects menu ids; these follow the order of long_click_arrays.
        final int[] ids = {R.id.open, R.id.send, R.id.remove, R.id.rename, R.id.copy, R.id.move};
        new AlertDialog.Builder(getActivity()).setItems(R.array.long_click_arrays, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example, choosing the fourth entry gives which 3, so ids[3] is R.id.rename
                // and the listener reaches onRename for the long-pressed position.
                actionListener.onClick(dialog, ids[which]);
            }
        }).show();
    }

    @Override
    public void onCheckClick(View v, int pos) {
        adapter.toggleSelection(pos);
    }

    /**
     * Adds cancel and select to the toolbar; select copies or moves into the folder shown at that
     * moment. Either button then removes both.
     */
    private void showDestinationPicker(final ArrayList<File> files, final boolean move) {
        // The destination is read with peek when select is pressed, so the user can browse to
        // another folder first and the files go to whichever folder is then on top.
        Toast.makeText(getActivity(), getString(R.string.select_destination), Toast.LENGTH_SHORT).show();
        // A pick still open is replaced, so the buttons are there once.
        toolbar.getMenu().removeItem(R.id.cancelButton);
        toolbar.getMenu().removeItem(R.id.selectButton);
        toolbar.inflateMenu(R.menu.copy_move);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Cancel falls through to the removal below without copying or moving anything.
                if (item.getItemId() == R.id.selectButton) {
                    if (move) {
                        broadCastManager.moveFiles(files, broadCastManager.getFileManager().peek());
                    } else {
                        broadCastManager.copyFiles(files, broadCastManager.getFileManager().peek());
                    }
                }
                toolbar.getMenu().removeItem(R.id.cancelButton);
                toolbar.getMenu().removeItem(R.id.selectButton);
                return true;
            }
        };
        toolbar.getMenu().findItem(R.id.cancelButton).setOnMenuItemClickListener(listener);
        toolbar.getMenu().findItem(R.id.selectButton).setOnMenuItemClickListener(listener);
    }

    private void showRenameDialog(final File file) {
        final EditText input = new EditText(getActivity());
        input.setText(file.getName());
        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.rename_newName)).setView(input)
                .setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // renameFile reports success as a boolean; the list is refreshed only when
                        // the rename succeeded, and the new name is taken as typed.
                        if (broadCastManager.getFileManager().renameFile(file, input.getText().toString())) {
                            Toast.makeText(getActivity(), getString(R.string.success_rename), Toast.LENGTH_SHORT).show();
                            broadCastManager.refresh();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error_rename), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }
}
