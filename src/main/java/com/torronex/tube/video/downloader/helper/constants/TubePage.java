package com.torronex.tube.video.downloader.helper.constants;

/**
 * Start of the page shown instead of YouTube: head, style and the notice. TubeWebView.buildTubePage
 * appends the HOME button and the closing tags.
 */
public class TubePage {
    /**
     * This string ends after a complete paragraph, so the appended HOME button starts as new
     * markup. The #search_submit rule styles that button by its id.
     */
    public static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<title>YouTube</title><style>"
            + "body{margin:0;background:#f2f2f2;font-family:sans-serif;}"
            + ".outer{display:table;width:100%;height:100%;position:absolute;}"
            + ".middle{display:table-cell;vertical-align:middle;}"
            + ".inner{margin:0 auto;width:90%;text-align:center;}"
            + "#search_submit{height:44px;}"
            + "</style></head><body><div class=\"outer\"><div class=\"middle\"><div class=\"inner\">"
            + "<p>Videos from YouTube cannot be downloaded with this app.</p>";
}
