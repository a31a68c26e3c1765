/*
 * Forwards a click from a file action dialog to the OnLongPressListener callback that matches the
 * clicked id, passing along the stored list position. Both listener and position are plain fields
 * and must be set before the dialog can be clicked.
 */
package com.torronex.tube.video.downloader.filemanager.fragments;

import android.content.DialogInterface;

import com.torronex.tube.video.downloader.R;

class FileActionDialogListener implements DialogInterface.OnClickListener {
    StartFileManagerFragment.OnLongPressListener listener;
    int position;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is compared against menu item ids, not list indices; a value that matches none of
        // the six ids does nothing.
        switch (which) {
            case R.id.send:
                listener.onSend(position);
                break;
            case R.id.remove:
                listener.onRemove(position);
                break;
            case R.id.open:
                listener.onOpen(position);
                break;
            case R.id.rename:
                listener.onRename(position);
                break;
            case R.id.copy:
                listener.onCopy(position);
                break;
            case R.id.move:
                listener.onMove(position);
                break;
        }
    }
}
