package com.torronex.tube.video.downloader.helper.constants;

/**
 * Start of the home page: head, style and the opening of the search form. TubeWebView.buildHomePage
 * appends the engine's icon address, the search box and the closing tags.
 */
public class HomePage {
    /**
     * The string ends inside an open src=" attribute. Whatever is appended must start with the
     * icon address and then close the quote. The form submits only when search() returns true.
     */
    public static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<title>Home</title><style>"
            + "body{margin:0;background:#f2f2f2;font-family:sans-serif;}"
            + ".outer{display:table;width:100%;height:100%;position:absolute;}"
            + ".middle{display:table-cell;vertical-align:middle;}"
            + ".inner{margin:0 auto;width:90%;text-align:center;}"
            + ".search_bar{display:block;}"
            + ".search_bar img{width:32px;height:32px;vertical-align:middle;}"
            + ".search_bar span{display:block;overflow:hidden;padding-right:8px;}"
            + ".search{width:100%;height:40px;font-size:16px;}"
            + "#search_submit{float:right;height:44px;}"
            + "</style></head><body><div class=\"outer\"><div class=\"middle\"><div class=\"inner\">"
            + "<form onsubmit=\"return search()\" class=\"search_bar\"><img alt=\"\" src=\"";
}
