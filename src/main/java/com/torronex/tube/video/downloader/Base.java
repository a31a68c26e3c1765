/*
 * Base activity for the app's screens: it sets up analytics and ad SDKs when created, turns
 * Facebook app-event logging on and off around resume and pause, and builds a navigation drawer
 * whose menu sends the user to the other screens. Subclasses call setupDrawer with themselves
 * after setting their content view. That call stores the activity that rateApp and shareText use
 * and creates drawerToggle, which onPostCreate and onConfigurationChanged need. A menu item calls
 * a method on the host when the host is the matching activity type; otherwise it starts the target
 * activity, sometimes with a boolean extra that says which view to open.
 */
package com.torronex.tube.video.downloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.LikeView;
import com.torronex.tube.video.downloader.filemanager.activities.StartFMActivity;
import com.torronex.tube.video.downloader.helper.MyIntents;
import com.torronex.tube.video.downloader.view.CustomTextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.startapp.android.publish.StartAppSDK;

import java.util.List;

public class Base extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set twice: onCreate looks it up in the current content, and setupDrawer replaces it with the
     * one in the drawer header.
     */
    private PlusOneButton plusOneButton;

    /**
     * Stays null until setupDrawer runs; onPostCreate and onConfigurationChanged use it without a
     * null check.
     */
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;
    Toolbar toolbar;
    public DrawerLayout drawerLayout;
    /**
     * Host activity given to setupDrawer; rateApp and shareText start their intents from it, so
     * they need setupDrawer to have run first.
     */
    Activity activity;


    int requestCode = 999;

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same API check as sdkInitialize in onCreate, so event logging only runs where
        // the SDK was initialized.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same API check as onResume, so each activateApp is paired with a deactivateApp.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            AppEventsLogger.deactivateApp(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            FacebookSdk.sdkInitialize(getApplicationContext());

        // Looks the view up in whatever content is set at this point; the null check covers
        // layouts without one.
        plusOneButton = (PlusOneButton) findViewById(R.id.plus);

        String play = "https://market.android.com/details?id=" + TubeApp.context.getPackageName();
        if (plusOneButton != null) {
            plusOneButton.initialize(play, 9988);
        }

        // Starts the ad SDK with the ids from AppConfig, then turns off return ads straight away.
        StartAppSDK.init(this, AppConfig.startAppDeveloperId, AppConfig.startAppAppId, true);
        StartAppSDK.enableReturnAds(false);

        // The content name is the runtime subclass name, so an Incognito instance logs
        // "Incognito"; the id is always "1".
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(this.getClass().getSimpleName())
                .putContentType("Activity")
                .putContentId("1"));

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppConfig.log("onConnectionFailed:" + connectionResult);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Needs setupDrawer to have been called in the subclass's onCreate, since that is the only
        // place drawerToggle is assigned.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Must be called after setContentView with a layout that contains base_drawer, toolbar and
     * navigationView. Menu targets are mostly started from newActivity, while exit and the
     * file-manager switch call finish on this activity.
     */
    public void setupDrawer(final Activity newActivity) {
        activity = newActivity;
        drawerLayout = (DrawerLayout) findViewById(R.id.base_drawer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // From Lollipop on, the status and navigation bars are made translucent so the content can
        // draw behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        // The two strings are the accessibility descriptions for the open and close states;
        // registering the toggle as drawer listener keeps its icon in step with the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.cancel);

        drawerLayout.setDrawerListener(drawerToggle);


        // Icon click
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            // A click on the toolbar's navigation icon always opens the start drawer and never
            // closes it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

        navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                // Flips the checked state on every selection; the listener returns true at the
                // end, so the item is shown as selected.
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }

                // All drawers are closed before the switch, so every item runs with the drawer
                // shut.
                drawerLayout.closeDrawers();

                switch (menuItem.getItemId()) {
                    case R.id.feedback: {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        // The message/rfc822 type limits the chooser to apps that handle mail; the
                        // subject is the app name.
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("message/rfc822");
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                        email.putExtra(Intent.EXTRA_SUBJECT, newActivity.getString(R.string.app_name));
                        newActivity.startActivity(Intent.createChooser(email, newActivity.getString(R.string.app_name)));
                        break;
                    }
                    case R.id.tweet: {
                        // Any exception in this branch is swallowed, so if nothing can handle
                        // either intent the tap does nothing.
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invitation_message) + " " + "https://play.google.com/store/apps/details?id=" + TubeApp.context.getPackageName());
                            shareIntent.setType("text/plain");

                            // Lists the apps that accept a plain-text send and picks the first
                            // whose package starts with the prefix; the intent is then sent
                            // straight to that activity, skipping the chooser.
                            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            boolean appFound = false;
                            for (ResolveInfo info : resInfo) {
                                if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                                    shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                    appFound = true;
                                    break;
                                }
                            }
                            if (appFound) {
                                startActivity(shareIntent);
                            } else {
                                // Used when no matching app is installed: it views a web URL
                                // instead, and its EXTRA_TEXT holds only the package name, not the
                                // store link.
                                Intent i = new Intent();
                                i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invitation_message) + " " + TubeApp.context.getPackageName());
                                i.setAction(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("https://twitter.com/intent/tweet?text=message&via=SampleHandle"));
                                startActivity(i);
                            }
                        } catch (Exception ignore) {

                        }

                        break;
                    }
                    case R.id.like: {
                        try {
                            // The app's own URI scheme is tried first; when no app handles it,
                            // startActivity throws and the web page is opened instead. That
                            // fallback call is not guarded.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                            startActivity(intent);
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/SamplePage")));
                        }
                        break;
                    }
                    case R.id.share: {
                        shareText(getResources().getString(R.string.invitation_message) + " " + "https://play.google.com/store/apps/details?id=" + TubeApp.context.getPackageName());
                        break;
                    }
                    case R.id.rate: {
                        rateApp();
                        break;
                    }
                    case R.id.exit: {
                        // Finishes only this activity; any other activities in the task stay.
                        finish();
                        break;
                    }
                    case R.id.history_row: {
                        // If the host is already the start activity, history is shown in place;
                        // otherwise the start activity is launched with OPEN_HISTORY set.
                        if (newActivity instanceof ApplicationStartActivity) {
                            ((ApplicationStartActivity) newActivity).showHistory();
                        } else {
                            Intent intent1 = new Intent(newActivity, ApplicationStartActivity.class);
                            intent1.putExtra(MyIntents.OPEN_HISTORY, true);
                            newActivity.startActivity(intent1);
                        }
                        break;
                    }
                    case R.id.bookmarks_row: {
                        if (newActivity instanceof ApplicationStartActivity) {
                            ((ApplicationStartActivity) newActivity).showBookmarks();
                        } else {
                            Intent intent = new Intent(newActivity, ApplicationStartActivity.class);
                            intent.putExtra(MyIntents.OPEN_BOOKMARKS, true);
                            newActivity.startActivity(intent);
                        }
                        break;
                    }
                    case R.id.download: {
                        // Only a WebActivity host can show downloads in place; any other host
                        // starts ApplicationStartActivity with the "downloads" flag.
                        if (newActivity instanceof WebActivity) {
                            if (drawerLayout != null) {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }
                            ((WebActivity) newActivity).showDownloads();
                        } else {
                            Intent intent = new Intent(newActivity, ApplicationStartActivity.class);
                            intent.putExtra("downloads", true);
                            newActivity.startActivity(intent);
                        }
                        break;
                    }
                    case R.id.add: {
                        Intent intent = new Intent(newActivity, NewUrl.class);
                        newActivity.startActivity(intent);
                        break;
                    }
                    case R.id.browser: {
                        if (newActivity instanceof WebActivity) {
                            if (drawerLayout != null) {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }
                            ((WebActivity) newActivity).showBrowser();

                        } else {
                            Intent intent = new Intent(newActivity, ApplicationStartActivity.class);
                            newActivity.startActivity(intent);
                        }
                        break;
                    }
                    case R.id.file_manager: {
                        // If the file manager is already showing, the drawer is only closed;
                        // otherwise it is started and this activity finishes, so back does not
                        // return here.
                        if (newActivity instanceof StartFMActivity) {
                            if (drawerLayout != null) {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }
                        } else {
                            Intent intent = new Intent(newActivity, StartFMActivity.class);
                            newActivity.startActivity(intent);
                            finish();
                        }
                        break;
                    }
                    case R.id.settings: {
                        Intent intent = new Intent(newActivity, Settings.class);
                        intent.putExtra(MyIntents.OPEN_SETTINGS, true);
                        newActivity.startActivity(intent);
                        break;
                    }
                    case R.id.info: {
                        Intent intent = new Intent(newActivity, ApplicationAboutActivity.class);
                        newActivity.startActivity(intent);
                        break;
                    }
                }

                return true;
            }
        });

        // Index 0 is the first header view of the navigation view; the header controls below are
        // looked up inside it.
        View headerView = navigationView.getHeaderView(0);

        CustomTextView app = (CustomTextView) headerView.findViewById(R.id.app);
        CustomTextView ver = (CustomTextView) headerView.findViewById(R.id.ver);
        plusOneButton = (PlusOneButton) headerView.findViewById(R.id.plus);

        String play = "https://market.android.com/details?id=" + TubeApp.context.getPackageName();
        if (plusOneButton != null) {
            plusOneButton.initialize(play, 9988);
        }

        if (app != null) {
            app.setText(getResources().getString(R.string.app_name));
        }

        // The LikeView uses the same API check as the Facebook SDK setup in onCreate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            LikeView likeView = (LikeView) headerView.findViewById(R.id.like_view);
            if (likeView != null) {
                likeView.setObjectIdAndType(
                        "https://www.facebook.com/SamplePage",
                        LikeView.ObjectType.PAGE);
            }
        }

        PackageManager pm = getPackageManager();
        if (ver != null) {
            try {
                // No space is added, so a versionName of 1.2 shows as "Version1.2"; a missing
                // package only prints the stack trace and leaves the text as it was.
                ver.setText("Version" + pm.getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the store app's market scheme first; ActivityNotFoundException means no app handles
     * it, so the store's web page is opened instead.
     */
    public void rateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
            activity.startActivity(rateIntent);
        }

    }

    /**
     * Opens a chooser of apps that accept plain text, with the localized "share" string as both
     * subject and chooser title.
     */
    public void shareText(String share) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, TubeApp.context.getResources().getString(R.string.share));
        intent.putExtra(Intent.EXTRA_TEXT, share);
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share)));

    }

    /**
     * Opens the start drawer when the view id is android.R.id.home; any other id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.home: {
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            }
            default:
                break;
        }

    }

}
