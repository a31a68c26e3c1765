/*
 * Dialog button handler that only cancels its dialog and changes no other state.
 */
package com.torronex.tube.video.downloader;

import android.content.DialogInterface;

class WebActivityCancelListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
