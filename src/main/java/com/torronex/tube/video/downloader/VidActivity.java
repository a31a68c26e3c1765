/*
 * Starts playback as soon as the screen is created. The URL string from the launching intent is
 * parsed into a Uri and handed to the VideoView, and a MediaController anchored to that view
 * supplies the play, pause and seek controls.
 */
package com.torronex.tube.video.downloader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the EXTRA_URL extra in a VideoView with playback controls.
 */
public class VidActivity extends Activity {
    public static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vid);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_URL)));
        videoView.start();
    }
}
