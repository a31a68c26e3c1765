/*
 * Watches the system clipboard and opens the NewUrl screen when copied plain text contains a known
 * media extension and passes the URL check. onStartCommand registers a listener with the
 * ClipboardManager, each clipboard change runs checkClipboard, and onDestroy unregisters the
 * listener. The service cannot be bound. On low memory it stops itself, which leads to onDestroy
 * and removes the listener.
 */
package com.torronex.tube.video.downloader.services;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.torronex.tube.video.downloader.AppConfig;
import com.torronex.tube.video.downloader.NewUrl;
import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.helper.util.Util;

import org.apache.commons.io.FilenameUtils;

public class ClipboardDetectService extends Service {


	/**
	 * The listener is kept in a field so that the same instance is passed to both add and remove,
	 * since a new object could not be removed.
	 */
	private ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			checkClipboard();
		}
	};


	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
		this.stopSelf();
	}

	@Override
	public void onDestroy() {
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(listener);
		super.onDestroy();
	}

	/**
	 * Every start command registers the listener again, dropping the earlier registration first so
	 * it is held once; START_STICKY asks the system to restart the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(listener);
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(listener);
		AppConfig.log("Clipboard manager added");
		return Service.START_STICKY;
	}

	private void checkClipboard() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// hasPrimaryClip guards getPrimaryClip, so an empty clipboard is skipped.
		if (clipboard.hasPrimaryClip()) {
			ClipData clipData = clipboard.getPrimaryClip();
			ClipDescription clipDescription = clipData.getDescription();
			if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				try {
					// Only the first clip item is read. If its text is null, toString throws
					// inside the try, and the change is logged and dropped.
					String link = clipData.getItemAt(0).getText().toString();
					AppConfig.log("new change detected in clipboard " + link);

					// only the first matching extension is considered
					for (String ext : Util.getAllExtensions())
						if (link.contains(ext)) {
							AppConfig.log("IT was a valid url 2 " + Util.isValidUrl(link));
							if (Util.isValidUrl(link)) {
								AppConfig.log("IT was a valid url");
								Intent video = new Intent(TubeApp.context, NewUrl.class);
								// startActivity is called from the application context, outside
								// any activity, so it needs the NEW_TASK flag.
								video.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								video.putExtra(MyIntents.URL, link);
								video.putExtra(MyIntents.NAME, FilenameUtils.getName(link));
								TubeApp.context.startActivity(video);
							}
							return;
						}
				} catch (Exception e) {
					AppConfig.log("DownloadService", "Exception in  performClipboardCheck " + e.getLocalizedMessage());
				}
			}
		}

	}

}
