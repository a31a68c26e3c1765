/*
 * Does nothing on click; cancel buttons use it so the dialog simply closes.
 */
package com.torronex.tube.video.downloader.down;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

        }// end on click
    }
