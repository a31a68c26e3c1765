/*
 * Settings screen whose headers come from preference_headers; Header1 shows preference_common.
 * FMActivity opens it straight at Header1.
 */
package com.torronex.tube.video.downloader.filemanager.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.torronex.tube.video.downloader.R;

import java.util.List;

public class FMPrefsActivity extends PreferenceActivity {
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {

        // Only Header1 may be loaded; any other fragment name from an intent is rejected.
        return Header1.class.getName().equals(fragmentName);
    }

    public static class Header1 extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_common);
        }

    }
}
