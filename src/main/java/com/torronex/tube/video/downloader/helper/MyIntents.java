package com.torronex.tube.video.downloader.helper;

/**
 * Action and extra names shared by the activities, the download service and the local broadcasts.
 * REFRESH is used both as an action and as an extra name.
 */
public class MyIntents {
    /**
     * Receivers match these strings exactly. Each carries the package prefix so it stays apart
     * from other apps' actions.
     */
    public static final String SERVICE_ACTION = "com.torronex.tube.video.downloader.SERVICE_ACTION";
    public static final String DOWNLOAD_ACTION = "com.torronex.tube.video.downloader.DOWNLOAD_ACTION";
    public static final String MAIN_ACTION = "com.torronex.tube.video.downloader.MAIN_ACTION";
    public static final String ADD_WAIT = "com.torronex.tube.video.downloader.ADD_WAIT";
    public static final String REMOVE_WAIT = "com.torronex.tube.video.downloader.REMOVE_WAIT";
    public static final String REFRESH = "com.torronex.tube.video.downloader.REFRESH";
    public static final String DOWNLOAD_TOAST = "com.torronex.tube.video.downloader.DOWNLOAD_TOAST";

    /**
     * Extra keys only need to be unique within one intent, so short names are enough.
     */
    public static final String TYPE = "type";
    public static final String URL = "url";
    public static final String NAME = "name";
    public static final String DATA = "data";
    public static final String DATA_TYPE = "data_type";
    public static final String ERROR = "error";
    public static final String COUNT = "count";
    /**
     * Boolean flags. Settings is started with OPEN_SETTINGS set to true, which the drawer test
     * checks.
     */
    public static final String OPEN_HISTORY = "open_history";
    public static final String OPEN_BOOKMARKS = "open_bookmarks";
    public static final String OPEN_SETTINGS = "open_settings";
}
