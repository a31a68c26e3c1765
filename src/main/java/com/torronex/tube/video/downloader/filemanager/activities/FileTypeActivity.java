package com.torronex.tube.video.downloader.filemanager.activities;

import android.os.Bundle;

import com.torronex.tube.video.downloader.Base;
import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.fragments.FileTypeFragment;
import com.torronex.tube.video.downloader.helper.MyIntents;

/**
 * Files of one type, grouped by day: hosts FileTypeFragment for the int MyIntents.TYPE extra, one of
 * the type codes that StartTypeAdapter's counts send.
 */
public class FileTypeActivity extends Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_file_manager_drawer);
        setupDrawer(this);
        // Only the first creation adds the fragment. On recreation the manager restores it, so
        // adding again would stack two.
        if (getSupportFragmentManager().findFragmentById(R.id.parent) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.parent, FileTypeFragment.getInstance(getIntent().getIntExtra(MyIntents.TYPE, 1001))).commit();
        }
    }
}
