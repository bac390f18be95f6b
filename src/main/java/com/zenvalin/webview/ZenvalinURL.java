package com.zenvalin.webview;

import android.net.Uri;

import com.zenvalin.magazine.managers.ApplicationManager;

import java.io.File;

/**
 * A link followed in a web view. Its optional "referrer" query parameter says where it opens:
 * "self" in the same web view (3), "Baker" in the modal web view (4); without one it opens in the
 * browser. toString and getUri leave the parameter out, getOriginalUri keeps the link as given.
 */
public class ZenvalinURL {

    private static final String REFERRER = "referrer";
    private static final int REFERRER_NONE = 0;
    public static final int REFERRER_SELF = 3;
    public static final int REFERRER_MODAL = 4;

    private final String originalUrl;
    private final Uri uri;

    public ZenvalinURL(String url) {
        this.originalUrl = url;
        this.uri = url != null ? withoutReferrer(Uri.parse(url)) : null;
    }

    private static Uri withoutReferrer(Uri uri) {
        if (!uri.isHierarchical() || uri.getQueryParameter(REFERRER) == null) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals(REFERRER)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build();
    }

    /**
     * A local file, or an http(s) address with a host.
     */
    public boolean isValid() {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase();
        if (scheme.equals("file")) {
            return uri.getPath() != null && uri.getPath().length() > 0;
        }
        return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null && uri.getHost().length() > 0;
    }

    public boolean isFile() {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Path of the file inside its issue folder (filesDir/<issue name>/), or its last segment for a
     * file elsewhere.
     */
    public String getFileName() {
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        String path = uri.getPath();
        String filesDir = ApplicationManager.getInstance().getApplicationContext().getFilesDir().getPath() + File.separator;
        if (path.startsWith(filesDir)) {
            String inFilesDir = path.substring(filesDir.length());
            int issueFolderEnd = inFilesDir.indexOf(File.separatorChar);
            if (issueFolderEnd >= 0) {
                return inFilesDir.substring(issueFolderEnd + 1);
            }
        }
        return uri.getLastPathSegment();
    }

    public boolean localFileExists() {
        return isFile() && new File(uri.getPath()).exists();
    }

    public int getReferrer() {
        Uri original = getOriginalUri();
        String referrer = original != null && original.isHierarchical() ? original.getQueryParameter(REFERRER) : null;
        if (referrer == null) {
            return REFERRER_NONE;
        } else if (referrer.equalsIgnoreCase("self")) {
            return REFERRER_SELF;
        } else if (referrer.equalsIgnoreCase("Baker")) {
            return REFERRER_MODAL;
        }
        return REFERRER_NONE;
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getOriginalUri() {
        return originalUrl != null ? Uri.parse(originalUrl) : null;
    }

    @Override
    public String toString() {
        return uri != null ? uri.toString() : null;
    }
}
