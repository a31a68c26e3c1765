/*
 * Sets up the browser settings screen. The search engine list is built at run time from Constants,
 * and three integer lists share one listener that writes the chosen value as an int. Each of those
 * lists is then set to the value that helper.PreferenceManager reports. The clipboard switch
 * starts or stops ClipboardDetectService as it changes.
 */
package com.torronex.tube.video.downloader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.torronex.tube.video.downloader.R;
import com.torronex.tube.video.downloader.helper.constants.Constants;
import com.torronex.tube.video.downloader.services.ClipboardDetectService;

/**
 * The browser settings, kept in the "settings" file under the keys and types that
 * helper.PreferenceManager reads. The list choices are stored as ints, so their ListPreferences
 * are not persistent and write the int themselves.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so that the preferences read and write the
        // "settings" file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("settings");
        addPreferencesFromResource(R.xml.preference_settings);

        // Entry 0 is the custom URL, entry n the engine Constants.searchUrls[n - 1].
        String[] names = new String[Constants.searchEngineNames.length + 1];
        String[] values = new String[names.length];
        names[0] = getString(R.string.pref_search_custom);
        values[0] = "0";
        // With three engine names this yields the values "0" to "3", with entry 1 being the first
        // name.
        for (int i = 0; i < Constants.searchEngineNames.length; i++) {
            names[i + 1] = Constants.searchEngineNames[i];
            values[i + 1] = String.valueOf(i + 1);
        }
        ListPreference search = (ListPreference) findPreference("all_video_search");
        search.setEntries(names);
        search.setEntryValues(values);

        Preference.OnPreferenceChangeListener intListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list hands over its value as a String; for example, "2" is stored as the int
                // 2 under the preference key. Returning true lets the list show the new choice.
                preference.getSharedPreferences().edit().putInt(preference.getKey(), Integer.parseInt((String) newValue)).apply();
                return true;
            }
        };
        search.setOnPreferenceChangeListener(intListener);
        findPreference("all_video_agentchoose").setOnPreferenceChangeListener(intListener);
        findPreference("all_video_textsize").setOnPreferenceChangeListener(intListener);
        // The lists show the stored choice.
        com.torronex.tube.video.downloader.helper.PreferenceManager settings =
                com.torronex.tube.video.downloader.helper.PreferenceManager.getInstance();
        // The int is turned back into its string so the list marks the matching entry; for
        // example, 0 marks the custom URL.
        search.setValue(String.valueOf(settings.getSearch()));
        ((ListPreference) findPreference("all_video_agentchoose")).setValue(String.valueOf(settings.getAgentChoose()));
        ((ListPreference) findPreference("all_video_textsize")).setValue(String.valueOf(settings.getTextSize()));

        findPreference("all_video_checkclipboard").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent service = new Intent(getActivity(), ClipboardDetectService.class);
                // The new switch state comes as a Boolean, and the service starts or stops at
                // once, without waiting for the screen to close.
                if ((Boolean) newValue)
                    getActivity().startService(service);
                else
                    getActivity().stopService(service);
                return true;
            }
        });
    }
}
