/*
 * Holds two parallel arrays of twelve entries each, where searchUrls[i] belongs to the engine
 * whose display name is searchEngineNames[i].
 */
package com.torronex.tube.video.downloader.helper.constants;

public class Constants {
    /**
     * PreferenceManager.getSearchUrl indexes this array with the stored search choice minus one,
     * so choice 1 yields the first entry.
     */
    public static final String[] searchUrls = {
            "https://www.google.com/search?client=fvdm&ie=UTF-8&oe=UTF-8&q=",
            "http://www.bing.com/videos/search?q=",
            "http://search.yahoo.com/search/video?p=",
            "http://www.dailymotion.com/relevance/search/",
            "http://vimeo.com/m/search?q=",
            "http://www.metacafe.com/videos_about/",
            "http://video.baidu.com/v?word=",
            "http://m.pandora.tv/?c=search&ref=mgnb&lot=search4&query=",
            "http://video.fc2.com/movie_search.php?keyword=",
            "http://m.soundcloud.com/tracks/search?q=",
            "http://nicovideo.jp/search/",
            "https://www.yandex.com/video/search?text="};

    /**
     * Must keep the same order and length as searchUrls so that a name and its URL share an index.
     */
    public static final String[] searchEngineNames = {
            "Google",
            "Bing",
            "Yahoo",
            "Dailymotion",
            "Vimeo",
            "Metacafe",
            "Baidu",
            "Pandora",
            "FC2",
            "Soundcloud",
            "Nico Nico",
            "Yandex"};
}
