package com.zenvalin.magazine.models;

import com.zenvalin.magazine.managers.SharedPreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the bundle's app_pages. id and trigger are required; the other keys may be left
 * out. The once-only display flag is kept in shared preferences by page id, so it holds across
 * bundle reloads and app starts.
 */
public class AppPage {

    private static final String NEED_DISPLAY_KEY = "com.zenvalin.AppPageNeedDisplay.";

    private String pageId;
    private String pageTitle;
    private String pageIcon;
    private String pageUrl;
    private String pageHtml;
    private int pageTrigger;
    private int pageAction;
    private boolean needDisplay;

    public AppPage(JSONObject page) throws JSONException {
        this.pageId = page.getString("id");
        this.pageTrigger = page.getInt("trigger");
        this.pageAction = page.optInt("action", 0);
        this.pageTitle = page.optString("title");
        this.pageIcon = page.optString("icon", "none");
        this.pageUrl = page.isNull("url") ? "" : page.optString("url");
        this.pageHtml = page.optString("html");
        this.needDisplay = SharedPreferenceManager.getInstance().getBooleanWithKey(NEED_DISPLAY_KEY + pageId, true);
    }

    public String getPageId() {
        return pageId;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    // drawable resource name, or "none"
    public String getPageIcon() {
        return pageIcon;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPageHtml() {
        return pageHtml;
    }

    // 0 launch, 1 launch once, 2 not logged in, 3 not registered, 4 nothing downloaded,
    // 5 not subscribed, 6 nothing purchased, 7 on subscribe, 8 on purchase, 9 side menu
    public int getPageTrigger() {
        return pageTrigger;
    }

    // 0 none, 1 subscribe, 2 buy, 3 sign up, 4 sign in, 5 contact
    public int getPageAction() {
        return pageAction;
    }

    public boolean isNeedDisplay() {
        return needDisplay;
    }

    public void setNeedDisplay(boolean needDisplay) {
        this.needDisplay = needDisplay;
        SharedPreferenceManager.getInstance().saveBooleanWithKey(NEED_DISPLAY_KEY + pageId, needDisplay);
    }
}
