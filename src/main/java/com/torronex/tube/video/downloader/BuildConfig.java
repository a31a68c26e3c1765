package com.torronex.tube.video.downloader;

public final class BuildConfig {
}
