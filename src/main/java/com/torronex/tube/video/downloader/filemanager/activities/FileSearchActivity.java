/*
 * Searches the whole external storage tree once in onCreate, before the list is built. search
 * walks the folders depth first and collects matching files, and the RecyclerView adapter shows
 * that same list. A tap opens the file at that position through an ACTION_VIEW intent whose type
 * comes from the file's extension.
 */
package com.torronex.tube.video.downloader.filemanager.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.filemanager.adapters.SearchListAdapter;
import com.torronex.tube.video.downloader.helper.util.Util;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the files under the storage root whose names contain the "search" extra, ignoring case; a
 * tap opens the file with a viewer for its MIME type.
 */
public class FileSearchActivity extends AppCompatActivity implements SearchListAdapter.OnItemClickListener {
    /**
     * Filled only in onCreate; the list positions the adapter reports index it.
     */
    private ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("search");
        setTitle(query);
        // Both sides are lowercased, so the query "Song" matches "my_song.MP3".
        search(Environment.getExternalStorageDirectory(), query.toLowerCase());
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(new SearchListAdapter(files, this, this));
        setContentView(recyclerView);
    }

    private void search(File dir, String query) {
        File[] list = dir.listFiles();
        // listFiles gives null for a folder that cannot be read, and that folder is skipped.
        if (list == null) {
            return;
        }
        for (File file : list) {
            // Folders are only descended into; their own names are never matched.
            if (file.isDirectory()) {
                search(file, query);
            } else if (file.getName().toLowerCase().contains(query)) {
                files.add(file);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        File file = files.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The extension is lowercased before the type lookup, so "clip.MP4" is looked up as "mp4".
        intent.setDataAndType(Uri.fromFile(file), Util.getMimeType(FilenameUtils.getExtension(file.getName()).toLowerCase()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void onCheckClick(View view, int position) {
    }
}
