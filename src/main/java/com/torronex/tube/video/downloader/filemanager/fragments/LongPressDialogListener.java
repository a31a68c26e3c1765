/*
 * Turns a dialog click into the matching OnLongPressListener call for the file at position. It
 * compares the clicked value with the open, remove, rename, copy, move and send ids.
 */
package com.torronex.tube.video.downloader.filemanager.fragments;

import android.content.DialogInterface;

import com.torronex.tube.video.downloader.R;

class LongPressDialogListener implements DialogInterface.OnClickListener {
    FileTypeFragment.OnLongPressListener listener;
    int position;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        // listener and position must be set before the dialog is clicked. remove maps to delete
        // and send maps to share, and any other value does nothing.
        switch (i) {
            case R.id.open:
                listener.open(position);
                break;
            case R.id.remove:
                listener.delete(position);
                break;
            case R.id.rename:
                listener.rename(position);
                break;
            case R.id.copy:
                listener.copy(position);
                break;
            case R.id.move:
                listener.move(position);
                break;
            case R.id.send:
                listener.share(position);
                break;
        }
    }
}
