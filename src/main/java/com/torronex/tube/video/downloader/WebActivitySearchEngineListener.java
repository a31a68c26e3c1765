/*
 * Maps the index of a choice in the search engine dialog to an engine name on WebActivity, after
 * saving the index through settings.setSearch. Index 0 opens the custom engine chooser instead of
 * setting a name. The cases assume the dialog lists its items in this order.
 */
package com.torronex.tube.video.downloader;

import android.content.DialogInterface;

class WebActivitySearchEngineListener implements DialogInterface.OnClickListener {

	WebActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index is saved before the switch, so even 0 and indexes above 13, which set no name,
		// are stored.
		activity.settings.setSearch(which);
		switch (which) {
			case 0:
				activity.chooseCustomSearchEngine();
				break;
			case 1:
				activity.searchEngine = "Google";
				break;
			case 2:
				activity.searchEngine = "Bing";
				break;
			case 3:
				activity.searchEngine = "Yahoo";
				break;
			case 4:
				activity.searchEngine = "Dailymotion";
				break;
			case 5:
				activity.searchEngine = "Vimeo";
				break;
			case 6:
				activity.searchEngine = "Sogou";
				break;
			case 7:
				activity.searchEngine = "Baidu";
				break;
			case 8:
				activity.searchEngine = "Metacafe";
				break;
			case 9:
				activity.searchEngine = "Pandora";
				break;
			case 10:
				activity.searchEngine = "FC2";
				break;
			case 11:
				activity.searchEngine = "SoundCloud";
				break;
			case 12:
				activity.searchEngine = "NicoNico";
				break;
			case 13:
				activity.searchEngine = "Yandex";
				break;
			default:
				break;
		}
	}
}
