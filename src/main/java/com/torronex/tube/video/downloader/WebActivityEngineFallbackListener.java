/*
 * On any dialog click, falls back to the saved search URL when the activity has no search engine
 * chosen yet.
 */
package com.torronex.tube.video.downloader;

import android.content.DialogInterface;

class WebActivityEngineFallbackListener implements DialogInterface.OnClickListener {

	WebActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A choice made earlier is never overwritten; only the empty string triggers the fallback.
		if (activity.searchEngine.equals(""))
			activity.searchEngine = activity.settings.getSearchUrl();
	}
}
