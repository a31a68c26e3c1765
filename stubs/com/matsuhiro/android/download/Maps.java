// Small working replacement for the matsuhiro download library's task registry, written for this
// project's callers.
package com.matsuhiro.android.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Maps {
    /** Running tasks by download id. */
    public static Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>();
}
