package com.zenvalin.magazine.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;

/**
 * Keeps the app's flags and small values in one private preferences file, and secrets encrypted
 * in private files of their own.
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

    /**
     * Writes the value encrypted (EncryptManager) to a private file named by the key, and then
     * removes the plain value that the preferences file may still hold under that key.
     */
    public void saveSecureStringWithKey(String key, String value) {
        try {
            if (EncryptManager.secureEncryptionWithFileOutput(value, ApplicationManager.getInstance().getApplicationContext().openFileOutput(key, Context.MODE_PRIVATE))) {
                removeStringWithKey(key);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns what saveSecureStringWithKey wrote, or null when it cannot be decrypted. Until it
     * has written one, the plain value in the preferences file (null when there is none).
     */
    public String getSecureStringWithKey(String key) {
        try {
            return EncryptManager.secureDecryptionWithFileInput(ApplicationManager.getInstance().getApplicationContext().openFileInput(key));
        } catch (FileNotFoundException e) {
            return getStringWithKey(key);
        }
    }

    public void saveBooleanWithKey(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanWithKey(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }
}
