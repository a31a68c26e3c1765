/*
 * Loads a small thumbnail for a file path on a background thread and shows it in an image view
 * when done. doInBackground picks the loader by media type, either a video frame thumbnail or an
 * image decode subsampled toward 64 pixels, and onPostExecute passes the result to displayBitmap
 * on the UI thread.
 */
package com.torronex.tube.video.downloader.helper.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
	private final WeakReference<Container> containerRef;
	private String path = "";
	private String mediaType = "";
	private Container container = null;

	public BitmapWorkerTask(Container container, String path, String type) {
		containerRef = new WeakReference<Container>(container);
		this.path = path;
		this.mediaType = type;
		this.container = container;
	}

	/**
	 * Doubles the factor while both halved sides, divided by it, still exceed the request. A 1000
	 * by 800 image with a 64 by 64 request goes 1, 2, 4, 8 and stops because 500/8 = 62, so it
	 * decodes at about 125 by 100.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	@SuppressLint("NewApi")
	protected Bitmap loadThumbnail(Integer... params) {
		Bitmap bitmap = null;
		// Any type other than the exact string video takes the image branch.
		if (mediaType.equals("video")) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				bitmap = ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MINI_KIND);
			} else {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(container.activity.getContentResolver(),
						container.imageView.getId(), MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}
		} else {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the first decode only fills in the size and returns no
			// bitmap, so no full-size image is allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
	        options.inSampleSize = calculateInSampleSize(options, 64, 64);
	        options.inJustDecodeBounds = false;
	        bitmap = BitmapFactory.decodeFile(path, options);
		}
		return bitmap;
	}

	protected void displayBitmap(Bitmap result) {
		// A null result, as from an unreadable file, leaves the view unchanged.
		if (containerRef != null && result != null) {
			final Container bitmapContainer = containerRef.get();
			if (bitmapContainer != null && bitmapContainer.imageView != null) {
				bitmapContainer.imageView.setImageBitmap(result);
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		return loadThumbnail(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		displayBitmap(result);
	}
}
