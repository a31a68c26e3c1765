/*
 * Activity that shows SettingsFragment in the R.id.parent container, with the layout's toolbar as
 * action bar. It adds the fragment only on a first creation.
 */
package com.torronex.tube.video.downloader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.torronex.tube.video.downloader.fragments.SettingsFragment;

public class Settings extends AppCompatActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        SettingsFragment myPreferenceFragment = new SettingsFragment();
        // A recreated activity keeps the fragment restored from its saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.parent, myPreferenceFragment, "settings").commit();
    }

}
