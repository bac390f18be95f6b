package com.zenvalin.magazine.utils.settings;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings.Secure;

import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Settings;

import java.util.UUID;

/**
 * The ids and device facts the requests and analytics carry.
 */
public class AppConfiguration {

    private static final String KEY_USER_ID = "com.zenvalin.magazine.USER_ID";

    /**
     * The app id of a PIN preview while one is open, else the one in settings.json.
     */
    public static String appID() {
        String previewAppId = Bundle.getInstance().getAppId();
        return previewAppId != null ? previewAppId : Settings.getInstance().getAppId();
    }

    /**
     * The access token of a PIN preview while one is open, else the one in settings.json.
     */
    public static String accessToken() {
        String previewAccessToken = Bundle.getInstance().getAccessToken();
        if (previewAccessToken != null) {
            return previewAccessToken;
        }
        String accessToken = Settings.getInstance().getZenvalinAccessToken();
        return accessToken != null ? accessToken : "";
    }

    /**
     * An id made once per installation and kept in the preferences.
     */
    public static String getUserId() {
        String userId = SharedPreferenceManager.getInstance().getStringWithKey(KEY_USER_ID);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            SharedPreferenceManager.getInstance().saveStringWithKey(KEY_USER_ID, userId);
        }
        return userId;
    }

    /**
     * "tablet" for large and extra-large screens, else "phone".
     */
    public static String getDeviceType() {
        int screenSize = ApplicationManager.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public static String getAndroidID() {
        return Secure.getString(ApplicationManager.getInstance().getContentResolver(), Secure.ANDROID_ID);
    }

    public static String appVersion() {
        ApplicationManager application = ApplicationManager.getInstance();
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getCacheDirectory() {
        return ApplicationManager.getInstance().getCacheDir().getAbsolutePath();
    }
}
