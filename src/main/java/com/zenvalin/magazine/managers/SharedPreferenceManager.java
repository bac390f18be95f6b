package com.zenvalin.magazine.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's flags and small values in one private preferences file.
 */
public class SharedPreferenceManager {

    private static final String PREFERENCES_NAME = "com.zenvalin.magazine.PREFERENCES";

    private static final SharedPreferenceManager ourInstance = new SharedPreferenceManager();

    public static SharedPreferenceManager getInstance() {
        return ourInstance;
    }

    private SharedPreferenceManager() {
    }

    // Read on every call, so a new application instance is picked up.
    private SharedPreferences getPreferences() {
        return ApplicationManager.getInstance().getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void saveStringWithKey(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public String getStringWithKey(String key) {
        return getPreferences().getString(key, null);
    }

    public void removeStringWithKey(String key) {
        getPreferences().edit().remove(key).apply();
    }

    public void saveBooleanWithKey(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanWithKey(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }
}
