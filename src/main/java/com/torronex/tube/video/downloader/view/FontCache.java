/*
 * Loads typefaces from app assets once per name and keeps them in a shared synchronized table.
 */
package com.torronex.tube.video.downloader.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
    public static Typeface getTypeface(String fontName, Context context) {
        Typeface tf=typefaceCache.get(fontName);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontName);
                typefaceCache.put(fontName, tf);
            }catch (Exception e) {
                // A failed load is not cached, so the next call for the same name tries again.
                return null;
            }
        }
        return tf;
    }
}
