/*
 * Reads and writes the app's user settings in one private preferences file named settings, through
 * a lazily created single instance. Each getter reads one key and returns a built-in default when
 * the key was never written, so a fresh install behaves as if those defaults had been saved. Each
 * setter goes through one of three private save helpers. A getter and its setter share the same
 * key string, so renaming a key on one side alone puts them out of step. The preference handle is
 * created in the constructor, so getInstance must run before any member is used.
 */
package com.torronex.tube.video.downloader.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.torronex.tube.video.downloader.TubeApp;
import com.torronex.tube.video.downloader.helper.constants.Constants;

public class PreferenceManager {

    private static PreferenceManager instance;
    /**
     * Static, but only assigned by the constructor, so it stays null until getInstance has created
     * the instance.
     */
    private static SharedPreferences preferences = null;

    public static PreferenceManager getInstance() {
        if (instance == null) {
            instance = new PreferenceManager();
        }
        return instance;
    }

    private PreferenceManager() {
        // TubeApp.context must be set before the first getInstance call, and MODE_PRIVATE keeps
        // the file to this app.
        preferences = TubeApp.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean isBlockImages() {
        return preferences.getBoolean("all_video_blockimages", false);
    }

    public boolean isThirdParty() {
        return preferences.getBoolean("all_video_thirdParty", false);
    }

    public boolean isCacheEnabled() {
        return preferences.getBoolean("all_video_cache", false);
    }

    public boolean isClearCookiesOnExit() {
        return preferences.getBoolean("all_video_clearCookiesExit", false);
    }

    public boolean isClearHistoryOnExit() {
        return preferences.getBoolean("all_video_clearHistoryExit", false);
    }

    public boolean isColorMode() {
        return preferences.getBoolean("all_video_colorMode", true);
    }

    public String getDownloadPath() {
        // The default is the platform's downloads directory name, not an absolute path.
        return preferences.getString("all_video_download", Environment.DIRECTORY_DOWNLOADS);
    }

    public String getHomePage() {
        return preferences.getString("all_video_home", "about:home");
    }

    public int getEnableFlash() {
        return preferences.getInt("all_video_enableflash", 0);
    }

    public boolean isGoogleSearchSuggestions() {
        return preferences.getBoolean("all_video_GoogleSearchSuggestions", true);
    }

    public boolean isCheckClipboard() {
        return preferences.getBoolean("all_video_checkclipboard", true);
    }

    public boolean isHideStatus() {
        return preferences.getBoolean("all_video_hidestatus", false);
    }

    public boolean isLocation() {
        return preferences.getBoolean("all_video_location", false);
    }

    public String getMemory() {
        return preferences.getString("all_video_memory", "");
    }

    public boolean isOverviewMode() {
        return preferences.getBoolean("all_video_overviewmode", true);
    }

    public boolean isNewWindows() {
        return preferences.getBoolean("all_video_newwindows", true);
    }

    public boolean isPasswords() {
        return preferences.getBoolean("all_video_passwords", true);
    }

    public int getRenderMode() {
        return preferences.getInt("all_video_renderMode", 0);
    }

    public boolean isRestoreClosed() {
        return preferences.getBoolean("all_video_restoreclosed", true);
    }

    public int getSearch() {
        // Value 0 selects the custom search URL, and 1 or more picks an entry of
        // Constants.searchUrls, counted from one.
        return preferences.getInt("all_video_search", 1);
    }

    public String getSearchUrl() {
        // With the default 1 this returns Constants.searchUrls[0]. With 0 it returns the string
        // saved by setSearchUrl, or the built-in fallback if none was saved. A stored value below
        // 0 or above the array length of 12 puts the index outside the array and throws
        // ArrayIndexOutOfBoundsException.
        return preferences.getInt("all_video_search", 1) != 0 ? Constants.searchUrls[preferences.getInt("all_video_search", 1) - 1] : preferences.getString("all_video_searchurl", "http://www.dailymotion.com/relevance/search/");
    }

    public boolean isTextReflow() {
        return preferences.getBoolean("all_video_textreflow", false);
    }

    public int getTextSize() {
        return preferences.getInt("all_video_textsize", 3);
    }


    public boolean isDarkTheme() {
        return preferences.getBoolean("all_video_darkTheme", false);
    }


    public int getAgentChoose() {
        return preferences.getInt("all_video_agentchoose", 1);
    }


    /**
     * The caller passes the fallback, so an unset key returns whatever agent string the caller
     * supplies.
     */
    public String getUserAgentString(String defaultString) {
        return preferences.getString("all_video_userAgentString", defaultString);
    }

    public boolean isWideViewport() {
        return preferences.getBoolean("all_video_wideviewport", true);
    }


    public int getUrlContent() {
        return preferences.getInt("all_video_urlContent", 0);
    }

    /**
     * apply() updates the in-memory copy at once, so a getter called right after sees the new
     * value, while the disk write happens in the background without reporting failure.
     */
    private void saveBoolean(String name, boolean value) {
        preferences.edit().putBoolean(name, value).apply();
    }

    private void saveInt(String name, int value) {
        preferences.edit().putInt(name, value).apply();
    }

    private void saveString(String name, String value) {
        preferences.edit().putString(name, value).apply();

    }

    public void setCache(boolean value) {
        saveBoolean("all_video_cache", value);
    }

    public void setThirdParty(boolean value) {
        saveBoolean("all_video_thirdParty", value);
    }

    public void setClearCookiesOnExit(boolean value) {
        saveBoolean("all_video_clearCookiesExit", value);
    }

    public void setClearHistoryOnExit(boolean value) {
        saveBoolean("all_video_clearHistoryExit", value);
    }

    public void setDownloadPath(String value) {
        saveString("all_video_download", value);
    }

    public void setGoogleSearchSuggestions(boolean value) {
        saveBoolean("all_video_GoogleSearchSuggestions", value);
    }

    public void setCheckClipboard(boolean value) {
        saveBoolean("all_video_checkclipboard", value);
    }

    public void setCheckCrashReporting(boolean value) {
        saveBoolean("CHECK_CRASH_REPORTING", value);
    }

    public void setHomePage(String value) {
        saveString("all_video_home", value);
    }

    public void setSaveUrl(String value) {
        saveString("all_video_saveUrl", value);
    }

    public void setMemory(String value) {
        saveString("all_video_memory", value);
    }

    public void setLocation(boolean value) {
        saveBoolean("all_video_location", value);
    }

    public void setPasswords(boolean value) {
        saveBoolean("all_video_passwords", value);
    }

    public void setSearch(int value) {
        // Writes the same key that getSearch and getSearchUrl read.
        saveInt("all_video_search", value);
    }

    public void setSearchUrl(String value) {
        // getSearchUrl reads this value only when the search choice is 0.
        saveString("all_video_searchurl", value);
    }

    public void setSyncHistory(boolean value) {
        saveBoolean("all_video_syncHistory", value);
    }

    public void setAgentChoose(int value) {
        saveInt("all_video_agentchoose", value);
    }

    public void setUserAgentString(String value) {
        saveString("all_video_userAgentString", value);
    }

    static class Name {

        private Name() {
        }
    }

}
