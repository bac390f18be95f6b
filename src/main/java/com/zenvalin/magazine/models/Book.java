package com.zenvalin.magazine.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book of an unzipped issue, read from its book.json: title, orientation and the page files
 * in reading order. The magazine name is the folder under the app's files.
 */
public class Book {

    private String title;
    private String orientation;
    private List<String> contents;
    private String magazineName;

    /**
     * Rebuilds a book from its own toJSON().
     */
    public Book(JSONObject json) throws JSONException {
        title = json.getString("title");
        orientation = json.optString("orientation", "both");

        contents = new ArrayList<>();
        JSONArray contentsArray = json.getJSONArray("contents");
        for (int i = 0; i < contentsArray.length(); i++) {
            contents.add(contentsArray.getString(i));
        }

        magazineName = json.isNull("magazine_name") ? null : json.getString("magazine_name");
    }

    /**
     * Reads a book.json of the issue unzipped in the folder magazineName.
     */
    public Book(JSONObject json, String magazineName) throws JSONException {
        this(json);
        this.magazineName = magazineName;
    }

    public String getTitle() {
        return title;
    }

    public String getOrientation() {
        return orientation;
    }

    public List<String> getContents() {
        return contents;
    }

    public String getMagazineName() {
        return magazineName;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("orientation", orientation);
        json.put("contents", new JSONArray(contents));
        json.put("magazine_name", magazineName);
        return json;
    }
}
