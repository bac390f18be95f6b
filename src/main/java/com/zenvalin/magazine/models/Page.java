package com.zenvalin.magazine.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an issue as the search within the issue sees it: its place in the book, file,
 * title and plain text.
 */
public class Page {

    private Long issueId;
    private int pageNumber;
    private String pageFile;
    private String pageTitle;
    private String pageContent;

    public Page(Long issueId, int pageNumber, String pageFile, String pageTitle, String pageContent) {
        this.issueId = issueId;
        this.pageNumber = pageNumber;
        this.pageFile = pageFile;
        this.pageTitle = pageTitle;
        this.pageContent = pageContent;
    }

    public Page(JSONObject json) throws JSONException {
        this(json.getLong("issue_id"), json.getInt("page_number"), json.getString("page_file"),
                json.getString("page_title"), json.getString("page_content"));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("issue_id", issueId);
        json.put("page_number", pageNumber);
        json.put("page_file", pageFile);
        json.put("page_title", pageTitle);
        json.put("page_content", pageContent);
        return json;
    }

    public Long getIssueId() {
        return issueId;
    }

    /**
     * Index of the page in the book's contents, the position the reader's pager goes to.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    public String getPageFile() {
        return pageFile;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getPageContent() {
        return pageContent;
    }
}
