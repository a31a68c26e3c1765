/*
 * Sorts the activity's download list in place, by name for choice 0 or by date for choice 1, and
 * then redraws the adapter. Each sort alternates ascending and descending through a flag stored in
 * PrefsHelper. With sort_name at 0, a pick stores 1 and sorts ascending; the next pick reads 1,
 * stores 0 and sorts descending. The activity field must be set before use. Any other choice only
 * redraws, and the next refreshItem re-sorts the list by status.
 */
package com.torronex.tube.video.downloader.down;

import android.content.DialogInterface;

import com.torronex.tube.video.downloader.helper.PrefsHelper;

import java.util.Collections;

class SortClickListener implements DialogInterface.OnClickListener {

        DownloadActivity activity;
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
//              Name sort asc desc interchange
                    if (PrefsHelper.getInstance(activity.getApplicationContext()).getInt("sort_name", 0) == 0) {
                        PrefsHelper.getInstance(activity.getApplicationContext()).setInt("sort_name", 1);
                        Collections.sort(activity.downloadItems, new DownloadItem.NameAscComparator());
                    } else {
                        PrefsHelper.getInstance(activity.getApplicationContext()).setInt("sort_name", 0);
                        Collections.sort(activity.downloadItems, new DownloadItem.NameDescComparator());
                    }
                    break;

                case 1:
//                Date sort asc desc interchange
                    if (PrefsHelper.getInstance(activity.getApplicationContext()).getInt("sort_date", 0) == 0) {
                        PrefsHelper.getInstance(activity.getApplicationContext()).setInt("sort_date", 1);
                        Collections.sort(activity.downloadItems, new DownloadItem.DateAscComparator());
                    } else {
                        PrefsHelper.getInstance(activity.getApplicationContext()).setInt("sort_date", 0);
                        Collections.sort(activity.downloadItems, new DownloadItem.DateDescComparator());
                    }

                    break;

            }
            activity.adapter.notifyDataSetChanged();
        }

    }
