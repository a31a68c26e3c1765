/*
 * Dialog button handler that cancels the dialog and then calls the owning WebActivity's
 * onDialogDismissed.
 */
package com.torronex.tube.video.downloader;

import android.content.DialogInterface;

class WebActivityCancelRefreshListener implements DialogInterface.OnClickListener {

	/**
	 * Must be assigned before the dialog is clicked.
	 */
	WebActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		activity.onDialogDismissed();
	}
}
