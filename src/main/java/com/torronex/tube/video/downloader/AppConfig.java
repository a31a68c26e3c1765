/*
 * Holds app-wide flags, ad placement ids and a debug logger. The log methods do nothing unless
 * DEBUG is set. Otherwise they write the message through Log.e in pieces of at most 80 characters,
 * so a long message appears as several log lines under the same tag.
 */
package com.torronex.tube.video.downloader;

import android.util.Log;

import java.util.ArrayList;

public class AppConfig {

    public static final String TAG = AppConfig.class.getSimpleName();
    public static boolean DEBUG = true;

    public static boolean showAds = false;

    public static void log(String msg) {
        if (DEBUG)
            logLong(AppConfig.TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (DEBUG)
            logLong(tag, msg);
    }

    /**
     * Cuts str into consecutive pieces of size characters, with a shorter final piece for any
     * remainder. For example, a 170-character string with size 80 gives pieces of 80, 80 and 10,
     * and an empty string gives an empty list.
     */
    public static ArrayList<String> splitIntoChunks(String str, final int size) {
        ArrayList<String> res = new ArrayList<>();

        int charRemaining = str.length();
        for (int i = 0; charRemaining != 0; ) {
            int end;
            if (charRemaining >= size) {
                end = i + size;
                charRemaining -= size;
            } else {
                end = str.length();
                str.substring(i, end);
                charRemaining = 0;
            }
            res.add(str.substring(i, end));
            i = end;
        }
        return res;
    }

    public static ArrayList<String> splitLogLines(String message) {
        return splitIntoChunks(message, 80);
    }

    // Logs the message in 80-character pieces
    public static void logLong(String TAG, String message) {
        for (String s : splitLogLines(message)) {
            if (DEBUG) {
                Log.e(TAG, s);
            }
        }
    }
    public static String startAppDeveloperId = "YOUR_AD_ID_FIRST";
    public static String startAppAppId = "YOUR_AD_ID_SECOND";
    public static String bannerPlacementId = "YOUR_BANNER_PLACEMENT_ID";
    public static String interstitialPlacementId = "YOUR_INTERSTITIAL_PLACEMENT_ID";
    public static String nativePlacementId = "YOUR_NATIVE_PLACEMENT_ID";

}
