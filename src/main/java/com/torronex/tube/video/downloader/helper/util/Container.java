/*
 * Bundles an activity and an image view so BitmapWorkerTask can reach both.
 */
package com.torronex.tube.video.downloader.helper.util;

import android.app.Activity;
import android.widget.ImageView;

public class Container {
	public Activity activity = null;
	public ImageView imageView = null;

	public Container(Activity activity, ImageView imageView) {
		this.activity = activity;
		this.imageView = imageView;
	}
}
