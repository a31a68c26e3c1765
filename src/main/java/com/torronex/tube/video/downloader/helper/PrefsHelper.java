/*
 * Stores single boolean and int values, and reads strings, each key in its own private preferences
 * file named mb followed by the key, through a lazily created shared instance. Reads return the
 * given default when the file has no entry.
 */
package com.torronex.tube.video.downloader.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torronex.tube.video.downloader.TubeApp;

public class PrefsHelper {
    private static PrefsHelper instance;

    private PrefsHelper() {
    }

    /**
     * The instance reaches its files through TubeApp.context rather than the passed context.
     */
    public synchronized static PrefsHelper getInstance(Context c) {
        if (instance == null) {
            instance = new PrefsHelper();
        }

        return instance;
    }

    @SuppressLint("InlinedApi")
    private SharedPreferences getPreferences(String name) {
        // There is one file per key, so key abc lives in file mbabc.
        return TubeApp.context.getSharedPreferences("mb" + name, Context.MODE_PRIVATE);
    }

    /**
     * defaultValue must not be null, because it is unboxed when passed to getBoolean().
     */
    public boolean getBoolean(String id, Boolean defaultValue) {
        SharedPreferences prefs = instance.getPreferences(id);
        return prefs.getBoolean(id, defaultValue);
    }

    public void setBoolean(String id, Boolean value) {
        SharedPreferences prefs = instance.getPreferences(id);
        SharedPreferences.Editor edit = prefs.edit();
        // clear() empties only this key's own file, which holds just this one entry, and commit()
        // then writes synchronously before returning.
        edit.clear();
        edit.putBoolean(id, value.booleanValue());
        edit.commit();
        edit.apply();
    }

    public int getInt(String id, int defaultValue) {
        SharedPreferences prefs = instance.getPreferences(id);
        return prefs.getInt(id, defaultValue);
    }

    public void setInt(String id, int value) {
        SharedPreferences prefs = instance.getPreferences(id);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.putInt(id, value);
        edit.commit();
        edit.apply();
    }

    public String getString(String id, String defaultValue) {
        SharedPreferences prefs = instance.getPreferences(id);
        return prefs.getString(id, defaultValue);
    }
}
