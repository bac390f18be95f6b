package com.zenvalin.magazine.managers;

import android.net.Uri;

/**
 * Holds the deep link the app was opened with until the shelf has handled it.
 */
public class UrlSchemeManager {

    private static final UrlSchemeManager ourInstance = new UrlSchemeManager();

    public static UrlSchemeManager getInstance() {
        return ourInstance;
    }

    public Uri urlScheme;

    private UrlSchemeManager() {
    }
}
