package com.torronex.tube.video.downloader.filemanager.activities;

import android.os.Bundle;

import com.torronex.tube.video.downloader.Base;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.fragments.StartFileManagerFragment;

/**
 * File manager home (drawer "File manager"): the drawer screen of FMActivity with
 * StartFileManagerFragment in R.id.parent.
 */
public class StartFMActivity extends Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_file_manager_drawer);
        setupDrawer(this);
        // The retained fragment comes back by itself on recreation.
        if (getSupportFragmentManager().findFragmentById(R.id.parent) == null) {
            // A second add on recreation would put two StartFileManagerFragments in R.id.parent,
            // one over the other.
            getSupportFragmentManager().beginTransaction().add(R.id.parent, new StartFileManagerFragment()).commit();
        }
    }
}
