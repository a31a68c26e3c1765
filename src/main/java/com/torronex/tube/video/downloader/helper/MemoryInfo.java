package com.torronex.tube.video.downloader.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Sizes in bytes and root paths of the storage volumes shown on the file manager home: external is
 * the primary shared storage, internal the removable card when there is one (zero sizes if not).
 */
public class MemoryInfo {
    public long externalTotal, externalFree, internalTotal, internalFree;
    public String externalPath, internalPath;

    public static MemoryInfo getMemoryInfo(Context context) {
        MemoryInfo info = new MemoryInfo();
        // The external fields are always filled. The internal ones keep their defaults, null and
        // 0, unless a second volume exists.
        File primary = Environment.getExternalStorageDirectory();
        info.externalPath = primary.getAbsolutePath();
        info.externalTotal = primary.getTotalSpace();
        info.externalFree = primary.getFreeSpace();
        File[] appDirs = context.getExternalFilesDirs(null);
        // Index 0 is the primary storage. A second entry exists only with another volume and is
        // null while that volume is unavailable.
        if (appDirs.length > 1 && appDirs[1] != null) {
            // The app's folder on a card is <card>/Android/data/<package>/files.
            File card = appDirs[1].getParentFile().getParentFile().getParentFile().getParentFile();
            info.internalPath = card.getAbsolutePath();
            info.internalTotal = card.getTotalSpace();
            info.internalFree = card.getFreeSpace();
        }
        return info;
    }
}
