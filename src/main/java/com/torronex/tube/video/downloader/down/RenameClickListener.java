/*
 * Renames a downloaded file to the text typed in a dialog, keeping its extension, then updates the
 * media store and reloads the activity's list. The activity, input and item fields have no
 * constructor and must be set before the dialog button is pressed.
 */
package com.torronex.tube.video.downloader.down;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.helper.util.Util;

import java.io.File;

class RenameClickListener implements DialogInterface.OnClickListener {

        DownloadActivity activity;
        TextView input;
        DownloadItem item;

        public void onClick(DialogInterface dialog, int which) {

            String currName = input.getText().toString();
            File file = new File(item.getPath(), item.getFilename()+item.getExt());
            File new_file = new File(item.getPath(), currName+item.getExt());

            // Compares the old name to the typed name, both without the extension, so an unchanged
            // name renames nothing.
            if (!item.getFilename().equals(currName)) {
                // renameTo reports failure by returning false. The item's name changes only on
                // success, so a failed rename leaves the item unchanged.
                if (file.renameTo(new_file)) {
                    item.setFilename(currName);
                    // The media store entry for the old path is looked up and removed, and only
                    // then is the new path scanned, so the store ends up holding one entry for the
                    // file.
                    String MEDIA_FILES_LOCATION = Util.getMediaStoreUri(file, activity.getContentResolver());

                    Util.deleteFromMediaStore(activity, file, MEDIA_FILES_LOCATION);
                    Util.scanMediaFiles(activity, new String[]{new_file.getAbsolutePath()}, new String[]{"*/*"});

                    activity.refreshList();
                } else {
                    AppConfig.log("DashboardActivity", "'" + file.getName() + "' ic_file not renamed ");
                }

            }// end if
            // The keyboard is hidden whether or not a rename happened.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        }// end on click

    }
