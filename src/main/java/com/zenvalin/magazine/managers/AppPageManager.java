/*
 * Keeps one process-wide list of in-app pages parsed from a JSON array and decides when to open
 * one in AppMessageActivity. updatePages must run first: it keeps only entries visible on android,
 * sorts them and resets the side-menu list, after which checkPageForSideMenu fills that list and
 * the showPageOn methods pick pages by numeric trigger code. Launch display also reads the public
 * user-state flags and a first-launch flag. Opening a page clears its own display flag and starts
 * the activity at once or after a second.
 */
package com.zenvalin.magazine.managers;

import android.content.Intent;
import android.os.Handler;

import com.zenvalin.magazine.activities.AppMessageActivity;
import com.zenvalin.magazine.models.AppPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPageManager {
    private final static String TAG = AppPageManager.class.getSimpleName();

    public final static String APP_PAGE_CACHE_USER_SUBSCRIBED = "com.zenvalin.AppPageUserSubscribed";
    public final static String APP_PAGE_CACHE_USER_PURCHASED = "com.zenvalin.AppPageUserPurchased";
    public final static String APP_PAGE_CACHE_USER_HAS_LOGIN = "com.zenvalin.AppPageUserHasLogin";
    public final static String APP_PAGE_CACHE_USER_HAS_REGISTER = "com.zenvalin.AppPageUserHasRegister";
    public final static String APP_PAGE_CACHE_ISSUE_DOWNLOADED = "com.zenvalin.AppPageIssueDownloaded";

    private final static String PAGE_VISIBILITY_Android = "android";

    /**
     * Orders pages by page id as plain strings, so "10" sorts before "9"; updatePages uses it
     * reversed.
     */
    private class PageComparator implements Comparator<AppPage> {
        private boolean isOrderDescending = true;

        @Override
        public int compare(AppPage page1, AppPage page2) {
            return page1.getPageId().compareTo(page2.getPageId());
        }
    }

    /**
     * Eagerly built singleton; all state below is shared by every caller of getInstance.
     */
    private final static AppPageManager ourInstance = new AppPageManager();

    public static AppPageManager getInstance() {
        return ourInstance;
    }

    private List<AppPage> appPages = new ArrayList<>();
    /**
     * Null until the first updatePages, which sets it empty; only checkPageForSideMenu fills it.
     */
    private List<AppPage> pagesSideMenus;
    private boolean isFirstLaunch = true;

    private AppPageManager() {
    }

    public void updatePages(JSONArray pages) {
        List<AppPage> tmpPages = new ArrayList<>();
        // An entry missing "visibility" or holding a non-string value throws JSONException and is
        // skipped alone; the rest of the array is still read.
        for (int i = 0; i < pages.length(); ++i) {
            try {
                JSONObject page = pages.getJSONObject(i);
                JSONArray visibilities = page.getJSONArray("visibility");
                for (int j = 0; j < visibilities.length(); j++) {
                    String os = visibilities.getString(j);
                    if (os.equals(PAGE_VISIBILITY_Android)) {
                        tmpPages.add(new AppPage(page));
                        // Stops a page that lists "android" twice from being added twice.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Replaces the list wholesale, so pages absent from the new array disappear and side-menu
        // pages must be recomputed.
        appPages = tmpPages;
        pagesSideMenus = new ArrayList<>();
        PageComparator comparator = new PageComparator();
        // Descending by id string: ids "2", "10", "9" end up as "9", "2", "10".
        Collections.sort(appPages, Collections.reverseOrder(comparator));
    }

    /**
     * These default to false, so unless set before showPageOnLaunch, triggers 2 to 6 treat the
     * user as logged out, unregistered, without downloads, unsubscribed and without purchases.
     */
    public boolean isUserHasLogin;
    public boolean isUserHasRegister;
    public boolean isDownloaded;
    public boolean isSubscribed;
    public boolean isPurchased;
    public void showPageOnLaunch() {
        // The order here does not rank triggers: getPageByTriggers only tests membership, so the
        // chosen page is whichever match comes last in the sorted list.
        List<Integer> triggersOnLaunch = Arrays.asList(0, 1, 4, 6, 2, 3, 5);
        AppPage pageOnLaunch = getPageByTriggers(triggersOnLaunch);
        // isNeedDisplay runs only when a launch page exists, so the first-launch flag survives
        // until a launch page is actually checked.
        if (pageOnLaunch != null && isNeedDisplay(pageOnLaunch)) showPageActivity(pageOnLaunch, true);
    }

    public void showPageOnSubscribe() {
        List<Integer> triggersOnSubscribe = Collections.singletonList(7);
        AppPage pageOnSubscribe = getPageByTriggers(triggersOnSubscribe);
        // Unlike launch pages, subscribe and purchase pages skip isNeedDisplay and open on every
        // call.
        if (pageOnSubscribe != null) showPageActivity(pageOnSubscribe, false);
    }

    public void showPageOnPurchase() {
        List<Integer> triggersOnPurchase = Collections.singletonList(8);
        AppPage pageOnPurchase = getPageByTriggers(triggersOnPurchase);
        if (pageOnPurchase != null) showPageActivity(pageOnPurchase, false);
    }

    public void showPageOnSideMenu(String id) {
        if (id != null) {
            AppPage page = getPageById(id);
            // An unknown id gives null, which showPageActivity ignores, and no event is recorded.
            showPageActivity(page, false);

            if (page != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("id", page.getPageId());
                AnalyticManager.getInstance().recordEvent("open_app_page", params);
            }
        }
    }

    public void checkPageForSideMenu() {
        List<Integer> triggersOnSideMenu = Collections.singletonList(9);
        // Must be called again after each updatePages, which empties this list.
        pagesSideMenus = getPagesByTriggers(triggersOnSideMenu);
    }

    // Launch pages are shown only once per app start, subject to the trigger's condition
    private boolean isNeedDisplay(AppPage page) {
        boolean isNeedDisplay = false;
        switch (page.getPageTrigger()) {
            case 0:
                isNeedDisplay = isFirstLaunch;
                break;
            case 1:
                // Trigger 1 also needs the page's own flag, which showPageActivity clears once the
                // page is opened.
                isNeedDisplay = isFirstLaunch && page.isNeedDisplay();
                break;
            case 2:
                isNeedDisplay = isFirstLaunch && !isUserHasLogin;
                break;
            case 3:
                isNeedDisplay = isFirstLaunch && !isUserHasRegister;
                break;
            case 4:
                isNeedDisplay = isFirstLaunch && !isDownloaded;
                break;
            case 5:
                isNeedDisplay = isFirstLaunch && !isSubscribed;
                break;
            case 6:
                isNeedDisplay = isFirstLaunch && !isPurchased;
                break;

            default:
                isNeedDisplay = false;
                break;
        }
        // Cleared on every call whatever the trigger, so only the first launch page checked on
        // this instance can pass.
        isFirstLaunch = false;
        return isNeedDisplay;
    }

    public AppPage getPageById(String id) {
        AppPage appPage = null;
        for (AppPage page : appPages) {
            // First match wins; null when no page has this id.
            if (page.getPageId().equals(id)) {
                appPage = page;
                break;
            }
        }
        return appPage;
    }

    private AppPage getPageByTriggers(List<Integer> triggers) {
        AppPage page = null;
        for (AppPage appPage : appPages) {
            // Overwrites on each match, so the last match in sorted order, the smallest id string,
            // is returned.
            if (triggers.contains(appPage.getPageTrigger())) {
                page = appPage;
            }
        }
        return page;
    }

    private List<AppPage> getPagesByTriggers(List<Integer> triggers) {
        List<AppPage> pages = new ArrayList<>();
        for (AppPage appPage : appPages) {
            if (triggers.contains(appPage.getPageTrigger())) {
                pages.add(appPage);
            }
        }
        return pages;
    }

    public List<AppPage> getPagesSideMenus() {
        return pagesSideMenus;
    }

    private void showPageActivity(AppPage page, boolean delayed) {
        if (page != null) {
            page.setNeedDisplay(false);
            final Intent intentAppPages = new Intent(ApplicationManager.getInstance(), AppMessageActivity.class);
            intentAppPages.putExtra("pageId", page.getPageId());
            // Needed because the activity is started from the application object rather than from
            // an activity.
            intentAppPages.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (delayed) {
                // Handler() binds to the calling thread's Looper, so a delayed show must be
                // requested from a thread that has one, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationManager.getInstance().startActivity(intentAppPages);
                    }
                }, 1000);
            } else {
                ApplicationManager.getInstance().startActivity(intentAppPages);
            }

        }
    }
}
