/*
 * Fills the Info screen in onCreate: the app name from its string resource and the version name
 * looked up for this package. If the package lookup throws NameNotFoundException, the version view
 * keeps whatever text the layout gives it.
 */
package com.torronex.tube.video.downloader;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The drawer's Info screen: the app's name and its version from the PackageManager.
 */
public class ApplicationAboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
