package com.zenvalin.webview;

import android.net.Uri;
import android.util.Log;

import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.helper.FileHelper;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills reader tokens into issue pages: [READER_EMAIL], [READER_AUTH_TOKEN], [READER_ID],
 * [READER_NAME], [READER_LASTNAME] and [READER_CUSTOM_<KEY>] for each key of the reader's custom
 * data. Without a session email and token read "anonymous" and the others are empty.
 */
public class ZenvalinTokenParser {

    private static final String TAG = "ZenvalinTokenParser";
    private static final String ANONYMOUS = "anonymous";
    private static final ZenvalinTokenParser ourInstance = new ZenvalinTokenParser();

    public static ZenvalinTokenParser getInstance() {
        return ourInstance;
    }

    private ZenvalinTokenParser() {
    }

    /**
     * Refreshes the reader's record, custom data included, from the profile on the server.
     */
    public void requestReaderCustomData() {
        final Reader reader = Reader.getInstance();
        if (!reader.isUserSession()) {
            return;
        }

        NetworkManager.getInstance().userProfile(reader.email, reader.token, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object object) {
                if (object instanceof JSONObject) {
                    reader.setReaderData((JSONObject) object);
                }
            }

            @Override
            public void onNetworkManagerFailure(Throwable t) {
                Log.e(TAG, "requestReaderCustomData - error " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Reads the page at the given path or file URL and returns its HTML with the tokens replaced.
     */
    public String parseHtmlWithTokenAtPath(String pathOrUrl) {
        String path = pathOrUrl.startsWith("file:") ? Uri.parse(pathOrUrl).getPath() : pathOrUrl;
        String html = FileHelper.getContentsFromFile(new File(path));
        return replaceTokens(html != null ? html : "");
    }

    /**
     * Script that gives a page the reader's status as window.readerStatus.
     */
    public String getJsReaderStatus() {
        Reader reader = Reader.getInstance();
        JSONObject status = new JSONObject();
        try {
            status.put("signed_in", reader.isUserSession());
            if (reader.isUserSession()) {
                status.put("email", reader.email);
                status.put("custom_data", reader.customData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getJsReaderStatus - " + e.getLocalizedMessage());
        }
        return "window.readerStatus = " + status.toString() + ";";
    }

    private String replaceTokens(String html) {
        Reader reader = Reader.getInstance();
        boolean session = reader.isUserSession();

        String result = html
                .replace("[READER_EMAIL]", session ? reader.email : ANONYMOUS)
                .replace("[READER_AUTH_TOKEN]", session ? reader.token : ANONYMOUS)
                .replace("[READER_ID]", session ? String.valueOf(reader.ID) : "")
                .replace("[READER_NAME]", session && reader.firstName != null ? reader.firstName : "")
                .replace("[READER_LASTNAME]", session && reader.lastName != null ? reader.lastName : "");

        JSONObject customData = session ? reader.customData : new JSONObject();
        Iterator<String> keys = customData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result = result.replace("[READER_CUSTOM_" + key.toUpperCase(Locale.ROOT) + "]", customData.optString(key));
        }
        return result;
    }
}
