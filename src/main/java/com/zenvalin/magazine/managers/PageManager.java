/*
 * Serves the pages of each issue from a memory map in front of one JSON file per issue: a read
 * tries the map, then the file, and caches the file's content once it has fully parsed. Saving
 * writes both the map and the file, and deleting clears both.
 */
package com.zenvalin.magazine.managers;

import android.util.Log;

import com.zenvalin.magazine.models.Page;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the pages of each downloaded issue for the search within the issue, in memory and in
 * one file per issue under the app's files.
 */
public class PageManager {
    private static final String TAG = "PageManager";

    private static final String PAGES_DIRECTORY = "issue_pages";

    private static final PageManager ourInstance = new PageManager();

    /**
     * ConcurrentHashMap rejects null keys, so issueId must not be null.
     */
    private final Map<Long, List<Page>> pagesByIssue = new ConcurrentHashMap<>();

    public static PageManager getInstance() {
        return ourInstance;
    }

    private PageManager() {

    }

    private File getPagesFile(Long issueId) {
        File directory = ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(PAGES_DIRECTORY);
        // Runs on every call, delete included; issue 42 maps to issue_pages/42.json.
        directory.mkdirs();
        return new File(directory, issueId + ".json");
    }

    /**
     * Pages of the issue in book order; empty when the issue's content was not extracted.
     */
    public List<Page> getPagesByIssueId(Long issueId) {
        List<Page> pages = pagesByIssue.get(issueId);
        if (pages != null) {
            // The cached list itself is returned, shared with every caller.
            return pages;
        }

        pages = new ArrayList<>();
        File pagesFile = getPagesFile(issueId);
        // With no file, a fresh empty list is returned and not cached, so the next call checks the
        // file again.
        if (pagesFile.exists()) {
            try {
                JSONArray pagesArray = new JSONArray(new String(Files.readAllBytes(pagesFile.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < pagesArray.length(); i++) {
                    pages.add(new Page(pagesArray.getJSONObject(i)));
                }
                // Cached only after every page has parsed.
                pagesByIssue.put(issueId, pages);
            } catch (IOException | JSONException e) {
                Log.e(TAG, "read pages error: " + e);
            }
        }
        return pages;
    }

    public void savePages(Long issueId, List<Page> pages) {
        // The map is updated before the write, so these pages are served in memory even if the
        // file write fails.
        pagesByIssue.put(issueId, pages);

        try {
            JSONArray pagesArray = new JSONArray();
            for (Page page : pages) {
                pagesArray.put(page.toJSON());
            }
            Files.write(getPagesFile(issueId).toPath(), pagesArray.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "save pages error: " + e);
        }
    }

    public void deletePagesByIssueId(Long issueId) {
        pagesByIssue.remove(issueId);
        getPagesFile(issueId).delete();
    }
}
