package com.zenvalin.magazine.utils.helper;

import com.zenvalin.magazine.managers.ApplicationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads files and assets whole.
 */
public class FileHelper {

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] loadFile(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            return content.toByteArray();
        } finally {
            inputStream.close();
        }
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String getContentsFromFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(loadFile(new FileInputStream(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the file is missing, empty or not a JSON array.
     */
    public static JSONArray getJsonArrayFromFile(File file) {
        String contents = getContentsFromFile(file);
        if (contents == null || contents.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONArray(contents);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty object when the asset is missing or not a JSON object, so the readers'
     * own key checks report what is absent.
     */
    public static JSONObject getJsonObjectFromAsset(String assetName) {
        try {
            byte[] bytes = loadFile(ApplicationManager.getInstance().getAssets().open(assetName));
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
