/*
 * Decides whether a URL loaded in the web view should open in another app. handleUrl parses the
 * URL as an intent. When nothing resolves it and a package is named, it opens a market search
 * instead; otherwise it launches the intent as browsable. It returns true only when another
 * activity was started, and false to let the web view keep the URL.
 */
package com.torronex.tube.video.downloader.helper.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.torronex.tube.video.downloader.view.webview.WebController;

import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Pattern;

public class IntentUtils
{
	private final Activity activity;
	static final Pattern urlPattern;

	public IntentUtils(final WebController view)
	{
		activity = view.getActivity();
	}

	static
	{
		// Matches web-style URLs: http, https and file links, the inline, data, about and
		// javascript schemes, or any text with a colon before an @, such as user:pass@host.
		urlPattern = Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");
	}

	public boolean handleUrl(final WebView view, final String url)
	{
		Intent intent;

		try
		{
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		}
		catch (final URISyntaxException ex)
		{
			return false;
		}

		final PackageManager packageManager = activity.getPackageManager();

		// If nothing resolves but a package is named, opens a market search for that package.
		// Otherwise, or when nothing opens the market search either, the WebView keeps the URL.
		if (packageManager.resolveActivity(intent, 0) == null)
		{
			final String packagename = intent.getPackage();

			if (packagename != null)
			{
				final Uri uri = Uri.parse("market://search?q=pname:" + packagename);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				try
				{
					activity.startActivity(intent);
				} catch (final ActivityNotFoundException ex)
				{
					return false;
				}

				return true;
			} else
			{
				return false;
			}
		}

		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Dropping any explicit component and selector from the parsed URL leaves the choice of
		// target to normal intent resolution.
		intent.setComponent(null);
		intent.setSelector(null);

		if (view != null)
		{
			intent.putExtra(activity.getPackageName() + ".Origin", 1);
		}

		if (urlPattern.matcher(url).matches() && !canHandleIntent(intent))
		{
			return false;
		}

		try
		{
			// startActivityIfNeeded returns false when this activity is itself the best match, so
			// the web view keeps the URL.
			if (activity.startActivityIfNeeded(intent, -1))
			{
				return true;
			}
		} catch (final ActivityNotFoundException ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	private boolean canHandleIntent(final Intent intent)
	{
		final PackageManager packageManager = activity.getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

		if (list == null || list.isEmpty())
		{
			return false;
		}

		for (final ResolveInfo info : list)
		{
			final IntentFilter filter = info.filter;

			// A filter counts only when it names both a data authority and a path, so handlers
			// matching on scheme alone do not.
			if (filter != null && filter.countDataAuthorities() != 0 && filter.countDataPaths() != 0)
			{
				return true;
			}
		}

		return false;
	}
}
