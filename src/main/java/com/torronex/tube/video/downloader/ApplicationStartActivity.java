/*
 * Runs the app's launch screen on top of WebActivity. onCreate checks the storage permission,
 * passes the launching intent through onNewIntent, installs a launcher shortcut once, and, when
 * AppConfig.showAds is false, sets up two banner providers that fall back on each other: a
 * com.facebook.ads AdView added to the container, and a StartApp Banner shown when that AdView
 * reports an error. Page titles and urls are stored through HistoryProvider, and the storage
 * permission request uses request code 1 throughout.
 */
package com.torronex.tube.video.downloader;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.torronex.tube.video.downloader.helper.HistoryProvider;
import com.torronex.tube.video.downloader.helper.PrefsHelper;
import com.kobakei.ratethisapp.RateThisApp;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

public class ApplicationStartActivity extends WebActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Tag for every permission log line in this class.
     */
    private String logTag = "DownloadDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkStoragePermission();
        // The launching intent goes through the same path as later intents, so it gets the slide
        // transition and handleIntent too.
        onNewIntent(getIntent());

        boolean shortCutInstalled = PrefsHelper.getInstance(this).getBoolean("short_cut_installed", false);
        if (!shortCutInstalled) {
            // The flag is stored before the broadcast, so later launches skip createShortcut even
            // if no launcher acts on it.
            PrefsHelper.getInstance(this).setBoolean("short_cut_installed", true);
            createShortcut();
        }
        // saveToHistory skips its insert while this field is still null, for example if it is
        // called before this line runs.
        contentResolver = getContentResolver();

        // The ad setup runs only when showAds is false.
        if (!AppConfig.showAds) {
            final Banner banner = (Banner) findViewById(R.id.banner);
            banner.hideBanner();
            final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.container);
            adView = new AdView(this, AppConfig.bannerPlacementId, AdSize.BANNER_320_50);
            relativeLayout.addView(adView);
            adView.loadAd();
            // This one listener is also attached to every replacement AdView built in
            // onFailedToReceiveAd, so any later AdView error shows the StartApp banner again.
            final AdListener listener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    banner.showBanner();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }
            };
            adView.setAdListener(listener);
            banner.setBannerListener(new BannerListener() {
                @Override
                public void onReceiveAd(View view) {
                }

                @Override
                public void onFailedToReceiveAd(View view) {
                    // On ICE_CREAM_SANDWICH and older, a StartApp failure leaves the layout as it
                    // is.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.container);

                        // The old AdView is removed and destroyed before a new one is added, so
                        // the container holds one AdView and onDestroy releases the current one. A
                        // full cycle: AdView error, StartApp shown, StartApp fails, new AdView
                        // loaded, StartApp hidden.
                        if (adView != null) {
                            relativeLayout.removeView(adView);
                            adView.destroy();
                        }
                        adView = new AdView(ApplicationStartActivity.this, AppConfig.bannerPlacementId, AdSize.BANNER_320_50);
                        relativeLayout.addView(adView);
                        adView.loadAd();
                        adView.setAdListener(listener);
                        banner.hideBanner();
                    }
                }

                @Override
                public void onClick(View view) {
                }
            });
        }
    }
    /**
     * The current AdView. It stays null until the ad branch in onCreate runs and is replaced on
     * each StartApp failure.
     */
    private AdView adView;

    @Override
    protected void onStart() {
        super.onStart();
        // onStart is called before showRateDialogIfNeeded so the check includes this launch.
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this, R.style.MyAlertDialogStyle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // adView stays null when the ad branch in onCreate was skipped. Earlier views were
        // destroyed when a banner failure replaced them.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Asks the launcher, through the legacy install broadcast, for a home-screen icon that opens
     * this activity. The duplicate extra set to false asks it not to add a second icon.
     */
    public void createShortcut() {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), ApplicationStartActivity.class));
        sendBroadcast(shortcutIntent);
    }

    @Override
    public synchronized void reloadPage() {
        // Delegates to WebActivity's refreshPage. The method is synchronized on this activity.
        refreshPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browse, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Applies the slide-in animation for each delivered intent, including the one passed from
        // onCreate, and only logs the FROM_MAIN extra before handing the intent to handleIntent.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        if (intent.hasExtra("FROM_MAIN")) {
            AppConfig.log("FROM_MAIN ");
        }
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view is paused after the superclass pause.
        pauseWebView();

    }

    ContentResolver contentResolver;

    @Override
    public void saveToHistory(String title, String url) {
        // The superclass runs first. The history row is inserted only when both title and url are
        // non-null and the resolver from onCreate is set.
        super.saveToHistory(title, url);
        if (url != null & title != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("url", url);
            contentValues.put("title", title);
            if (contentResolver != null) {
                contentResolver.insert(HistoryProvider.HISTORY_CONTENT_URI, contentValues);
            }
        }
    }


    @Override
    public boolean canNavigateBack() {
        // Always reports that no back navigation is possible here.
        return false;
    }

    @Override
    public void minimizeApp() {
        // Sends the whole task to the background instead of finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void checkStoragePermission() {
        // Check if the storage permission has been granted
        Log.i(logTag, "Show storage button pressed. Checking permission.");
        // A request is made only when WRITE_EXTERNAL_STORAGE is not yet granted. The answer
        // arrives in onRequestPermissionsResult with request code 1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            requestStoragePermission();

        } else {
            // Storage permission has already been granted
            Log.i(logTag, "storage permission has already been granted. Displaying camera preview.");

        }

    }

    /**
     * If the system says a rationale should be shown, an indefinite Snackbar explains the need and
     * its OK action fires the request. Otherwise the request is made at once. Both paths use
     * request code 1.
     */
    private void requestStoragePermission() {
        Log.i(logTag, "CAMERA permission has NOT been granted. Requesting permission.");

        // Provide an additional rationale to the user if the permission was not granted
        // and the user would benefit from additional context for the use of the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(logTag, "Displaying storage permission rationale to provide additional context.");


            // Display a SnackBar with an explanation and a button to trigger the request.
            Snackbar.make(rootView, R.string.storage_permission_message,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(ApplicationStartActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    })
                    .show();
        } else {

            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored and not passed on to the superclass.
        if (requestCode == 1) {
            Log.d(logTag, "Received response for Storage permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted
                Log.d(logTag, "Storage permission has now been granted. Showing preview.");
                Snackbar.make(rootView, R.string.permision_available_storage,
                        Snackbar.LENGTH_SHORT).show();

            } else {
                Log.i(logTag, "STORAGE permission was NOT granted.");
                Snackbar.make(rootView, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();

                // Only denied results are forwarded to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
    }

}
