/*
 * Drives the shelf through Robolectric against StandInServer to check app pages, the About screen
 * and the terms and privacy screens. Each test starts the host with Host.start. It builds
 * ShelfActivity through startShelf, which waits until a SetState event carries issues and the side
 * menu has an adapter. It then reads the intents the app started from the shadow application.
 * Launch rules are checked by setting AppPageManager's first-launch flag again with newProcess and
 * calling showPageOnLaunch through launched, which advances the main looper one second.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.AppMessageActivity;
import com.zenvalin.magazine.activities.InfoActivity;
import com.zenvalin.magazine.activities.ModalActivity;
import com.zenvalin.magazine.activities.PrivacyAndPolicyActivity;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.activities.SignupActivity;
import com.zenvalin.magazine.activities.SubscribeActivity;
import com.zenvalin.magazine.activities.TermsAndPrivacyActivity;
import com.zenvalin.magazine.fragments.ViewInfoFragment;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.models.AppPage;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.models.SideMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * App pages, info, terms and privacy (issue 13), reached from the shelf's start and side menu against
 * the stand-in server, and the app pages' trigger rules.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppPagesTest {
    /**
     * The link the web clients are expected to hand to ModalActivity; it is passed to
     * shouldOverrideUrlLoading and compared with the modal intent's url extra.
     */
    private static final String LINK = StandInServer.BASE + "pages/about.html";

    /**
     * The shelf last built by startShelf, which closeShelf tears down after each test; it stays
     * null in tests that never call startShelf.
     */
    private ActivityController<ShelfActivity> controller;
    /**
     * Application returned by Host.start; its shadow records every activity the app starts, and
     * nextPageId and next take them from it in order.
     */
    private Application app;

    @After
    public void closeShelf() {
        // JUnit makes a new instance per test, so this is null unless startShelf ran, and the
        // teardown then does nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Checks the app page triggers. The bundle's launch page opens only after a delay and only on
     * the first start. Side-menu pages need trigger 9 and Android visibility. A trigger 0 page
     * opens once per start. Subscribe and purchase pages open on every call. Each of triggers 2 to
     * 6 opens only when its own condition is the sole one that holds.
     */
    @Test
    public void launchPagesFollowTheirTriggersAndOncePagesShowOnlyOnceAcrossStarts() throws Exception {
        app = Host.start();
        newProcess();
        startShelf();
        // Nothing is started yet because the launch page opens from a task posted with a delay.
        assertNull(nextPageId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the bundle's "welcome" (trigger 1) a second after the first start, never after the next
        assertEquals("welcome", nextPageId());
        controller.pause().stop().destroy();
        // The second start must open nothing, so the record that welcome was shown has to survive
        // the simulated restart.
        newProcess();
        startShelf();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(nextPageId());

        AppPageManager pages = AppPageManager.getInstance();
        // Six pages replace the bundle's. menu-web is visible only on web. no-visibility has
        // trigger 9 but no visibility array, title or html. after-subscribe and after-purchase use
        // triggers 7 and 8.
        pages.updatePages(new JSONArray().put(page("every-start", 0, "android")).put(page("menu", 9, "android"))
                .put(page("menu-web", 9, "web")).put(new JSONObject("{\"id\":\"no-visibility\",\"trigger\":9}"))
                .put(page("after-subscribe", 7, "android")).put(page("after-purchase", 8, "android")));
        pages.checkPageForSideMenu();
        List<String> menu = new ArrayList<>();
        for (AppPage page : pages.getPagesSideMenus()) {
            menu.add(page.getPageId());
        }
        // Of the three trigger 9 pages only the Android one is expected in the side menu; the
        // web-only page and the page without visibility are left out.
        assertEquals(List.of("menu"), menu);
        // trigger 0: every start, but once a start
        newProcess();
        // The first launch check after newProcess opens every-start; a second check without a
        // newProcess in between opens nothing.
        assertEquals("every-start", launched());
        assertNull(launched());
        // After another simulated restart the trigger 0 page opens again, unlike the once-only
        // welcome page.
        newProcess();
        assertEquals("every-start", launched());
        // subscribing and buying show theirs at once, each time
        for (int time = 0; time < 2; time++) {
            pages.showPageOnSubscribe();
            assertEquals("after-subscribe", nextPageId());
        }
        pages.showPageOnPurchase();
        assertEquals("after-purchase", nextPageId());

        // triggers 2-6: not signed in, not registered, nothing downloaded, not subscribed, nothing bought
        for (int trigger = 2; trigger <= 6; trigger++) {
            pages.updatePages(new JSONArray().put(page("t" + trigger, trigger, "android")));
            for (boolean onlyThisHolds : new boolean[] {true, false}) {
                newProcess();
                // Each flag is the negation of its trigger's condition. For trigger 2 with
                // onlyThisHolds true, isUserHasLogin is false (not signed in) and the other four
                // flags are true, so only condition 2 holds and t2 must open. With onlyThisHolds
                // false every flag flips, so conditions 3 to 6 hold but not 2, and nothing may
                // open.
                pages.isUserHasLogin = (trigger == 2) != onlyThisHolds;
                pages.isUserHasRegister = (trigger == 3) != onlyThisHolds;
                pages.isDownloaded = (trigger == 4) != onlyThisHolds;
                pages.isSubscribed = (trigger == 5) != onlyThisHolds;
                pages.isPurchased = (trigger == 6) != onlyThisHolds;
                assertEquals("trigger " + trigger, onlyThisHolds ? "t" + trigger : null, launched());
            }
        }
    }

    /**
     * Opens the Subscribe page from the side menu and checks its title, hidden image, HTML and
     * Jockey init script. It then shares a screenshot and clicks the action button, which must
     * open subscribing. Finally it checks action codes 2 to 5 for their button text and the screen
     * they open.
     */
    @Test
    public void sideMenuPageShowsItsHtmlSharesAScreenshotAndItsButtonSubscribes() throws Exception {
        app = Host.start();
        ShelfActivity shelf = startShelf();
        // tapSideMenu looks only at rows of the app pages type and clicks the one named Subscribe.
        tapSideMenu(shelf, SideMenu.MENU_TYPE_APP_PAGES, "Subscribe");
        Intent intent = next(AppMessageActivity.class);
        assertEquals("subscribe-offer", intent.getStringExtra("pageId"));
        AppMessageActivity page = Robolectric.buildActivity(AppMessageActivity.class, intent).setup().get();
        // a frame lays the page out; the WebView's engine, which Robolectric lacks, gives it its frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WebView web = page.findViewById(R.id.infoWebView);
        // mRight and mBottom are the View fields behind getWidth and getHeight; setting them to
        // the parent's size lets the screenshot written on sharing have pixels, which the file
        // length check relies on.
        ReflectionHelpers.setField(web, "mRight", ((View) web.getParent()).getWidth());
        ReflectionHelpers.setField(web, "mBottom", ((View) web.getParent()).getHeight());
        assertEquals("Subscribe", ((TextView) page.findViewById(R.id.text_page_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.image_page).getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Subscribe from 3.99 EUR a month.</p>"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // the page has loaded: Jockey sends it the app and user
        client.onPageFinished(web, "about:blank");
        String init = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(init, init.startsWith("Jockey.trigger(\"init\"") && init.contains("\"app_id\":\"magazine-demo\""));

        // The social-share link is handled by the app (returns true) rather than loaded, and must
        // start a chooser wrapping a JPEG share.
        assertTrue(client.shouldOverrideUrlLoading(web, "zenvalin://action/social-share"));
        // A chooser has no component, so next is called without a class to check.
        Intent chooser = next(null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        // an HTML page has no url to name
        assertEquals("Demo Magazine - Subscribe, ", share.getStringExtra(Intent.EXTRA_TEXT));
        // The screenshot goes to the cache directory and is shared through the FileProvider URI
        // under its cache path; a zero length would mean nothing was drawn.
        File shot = new File(app.getCacheDir(), "screenshots-app-pages/screenshot-app-page.jpg");
        assertTrue(shot.length() > 0);
        assertEquals(Uri.parse("content://com.zenvalin.magazine.fileprovider/cache/screenshots-app-pages/screenshot-app-page.jpg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        Button action = page.findViewById(R.id.button_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Subscribe", action.getText().toString());
        // The click must both finish the page and start SubscribeActivity.
        action.performClick();
        assertTrue(page.isFinishing());
        next(SubscribeActivity.class);

        // the other actions, signed out: buy, sign up, sign in, contact (a chooser of mail apps)
        Object[][] actions = {{2, "Buy", SubscribeActivity.class}, {3, "Sign up", SignupActivity.class},
                {4, "Sign in", SigninActivity.class}, {5, "Contact us", null}};
        for (Object[] expected : actions) {
            // Each round replaces all pages with one trigger 9 page carrying that action and opens
            // it directly with showPageOnSideMenu instead of through the drawer.
            AppPageManager.getInstance().updatePages(new JSONArray().put(page("offer", 9, "android").put("action", expected[0])));
            AppPageManager.getInstance().showPageOnSideMenu("offer");
            page = Robolectric.buildActivity(AppMessageActivity.class, next(AppMessageActivity.class)).setup().get();
            action = page.findViewById(R.id.button_action);
            assertEquals(expected[1], action.getText().toString());
            action.performClick();
            // The screen column is typed Object in the table, hence the unchecked cast.
            @SuppressWarnings("unchecked")
            Intent opened = next((Class<? extends Activity>) expected[2]);
            // A row without a screen passes only if the opened intent is a chooser; rows with a
            // screen were already checked by next.
            assertTrue(expected[2] != null || Intent.ACTION_CHOOSER.equals(opened.getAction()));
        }
    }

    /**
     * Opens About from the side menu and checks its HTML and version line. It closes an info
     * panel, then follows an absolute link to ModalActivity and a relative one to a toast on a
     * large screen. Last it checks that the reload link finishes the screen with RESULT_OK, which
     * makes the shelf show a toast and fetch its bundle again.
     */
    @Test
    public void aboutShowsInfoAndVersionOpensLinksAndItsReloadLinkRefreshesTheShelf() {
        app = Host.start();
        ShelfActivity shelf = startShelf();
        tapSideMenu(shelf, SideMenu.MENU_TYPE_ITEM, "About");
        Intent intent = next(InfoActivity.class);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        WebView web = info.findViewById(R.id.infoWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Demo Magazine</h1>"));
        assertEquals("Version : 1.0, Bundle : 2.1.0", ((TextView) info.findViewById(R.id.text_version)).getText().toString());
        // an info panel over the screen closes with its button
        ViewInfoFragment panel = ViewInfoFragment.newInstance(1);
        // commitNow adds the panel synchronously, so its view exists for the click that follows.
        info.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        panel.getView().findViewById(R.id.button_close).performClick();
        // The close is applied when the looper runs; afterwards the panel must be detached and
        // have no view.
        Host.idle();
        assertTrue(panel.isDetached());
        assertNull(panel.getView());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, LINK));
        assertEquals(LINK, next(ModalActivity.class).getStringExtra("url"));
        // on a tablet a link that is no address is named in a toast
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(client.shouldOverrideUrlLoading(web, "pages/about.html"));
        assertEquals("url = pages/about.html, is not valid", ShadowToast.getTextOfLatestToast());

        // Bundle requests logged so far, taken before the reload link so the wait below can see a
        // new one.
        int bundleLoads = bundleRequests();
        client.shouldOverrideUrlLoading(web, "magazine://reload_shelf");
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // Robolectric does not pass the result back by itself, so the finished InfoActivity's code
        // and intent are handed to the shelf, which must show the unlocked toast.
        shadowOf(shelf).receiveResult(intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals(shelf.getString(R.string.INFO_PURCHASES_UNLOCKED), ShadowToast.getTextOfLatestToast());
        // Polls StandInServer's request log for up to 30 seconds until the bundle has been
        // requested once more.
        Host.idleUntil("the shelf's reload", 30_000, () -> bundleRequests() > bundleLoads);
    }

    /**
     * With no shelf registered, opens a side-menu page and calls its Android JavaScript bridge.
     * Only the reader iframe on BASE gets the signed-in reader's email and token; the same path on
     * another host gets anonymous even while signed in. The test also checks that audio plays once
     * ready and stops with the page, and that two links close the page.
     */
    @Test
    public void aPageShownAfterTheShelfIsGoneFillsOnlyTheAppsOwnReaderIframePlaysAudioAndClosesOnItsLinks() throws Exception {
        app = Host.start();
        // Clearing the registered shelf makes the page behave as if the shelf were gone.
        ActivityManager.getInstance().setShelfActivityInstance(null);
        AppPageManager.getInstance().updatePages(new JSONArray().put(page("offer", 9, "android")));
        AppPageManager.getInstance().showPageOnSideMenu("offer");
        ActivityController<AppMessageActivity> page = Robolectric.buildActivity(AppMessageActivity.class, next(AppMessageActivity.class)).setup();
        WebView web = page.get().findViewById(R.id.infoWebView);
        // a signed-in reader: an iframe without a source, then the app's reader iframe; the same path on another host
        Object android = shadowOf(web).getJavascriptInterface("Android");
        // getUrls is looked up on the object registered under Android and invoked by reflection,
        // as the page's script would call it.
        Method getUrls = android.getClass().getMethod("getUrls", String.class);
        getUrls.setAccessible(true);
        String iframe = "readers/iframe/[READER_EMAIL]/[READER_AUTH_TOKEN]";
        Reader.getInstance().email = "anna@example.com";
        Reader.getInstance().token = "token-anna";
        // The argument lists iframe sources separated by commas; with an empty first entry the
        // BASE source is expected at iframe index 1, with the placeholders replaced by the
        // URL-encoded email and the token.
        getUrls.invoke(android, "," + StandInServer.BASE + iframe);
        Host.idle();
        assertEquals("javascript:var iframe = document.getElementsByTagName('iframe')[1]; iframe.setAttribute('src', "
                + JSONObject.quote(StandInServer.BASE + "readers/iframe/anna%40example.com/token-anna") + ");", shadowOf(web).getLastLoadedUrl());
        // On another host the same path must go to iframe 0 with anonymous in both placeholders,
        // although the reader is still signed in here.
        getUrls.invoke(android, "https://widgets.example.com/" + iframe);
        Host.idle();
        // The shared Reader singleton is signed out again before the assertion, so a failure does
        // not leave it signed in.
        Reader.getInstance().email = Reader.getInstance().token = null;
        assertEquals("javascript:var iframe = document.getElementsByTagName('iframe')[0]; iframe.setAttribute('src', "
                + JSONObject.quote("https://widgets.example.com/readers/iframe/anonymous/anonymous") + ");", shadowOf(web).getLastLoadedUrl());

        // a slow stream loads while the page goes on, plays once ready and stops with the page
        String mp3 = StandInServer.BASE + "audio/interview.mp3";
        // ShadowMediaPlayer's MediaInfo takes a duration and a preparation delay in milliseconds,
        // so this stream lasts five seconds and becomes ready two seconds of looper time after
        // preparing starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(5000, 2000));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player the app builds, since the page does not expose
        // it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        WebViewClient client = shadowOf(web).getWebViewClient();
        long tapped = SystemClock.uptimeMillis();
        assertTrue(client.shouldOverrideUrlLoading(web, mp3));
        // Unchanged uptime shows the tap returned without waiting for the stream to prepare.
        assertEquals(tapped, SystemClock.uptimeMillis());
        // Two seconds of looper time cover the 2000 ms preparation delay, after which the player
        // must be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player[0].isPlaying());
        // rating and subscribing with no shelf behind close the page
        for (String link : new String[] {"zenvalin://action/itunes-review", "zenvalin://action/subscriptions-dialog"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            assertTrue(page.get().isFinishing());
        }
        page.pause().stop().destroy();
        // Destroying the page must release the player, which ShadowMediaPlayer reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    /**
     * For terms and for privacy, opens the screen from the side menu, checks the bundle HTML in
     * its WebView, sends LINK to ModalActivity and closes the screen with its button.
     */
    @Test
    public void termsAndPrivacyShowTheBundleTextsOpenLinksInTheModalAndClose() {
        app = Host.start();
        ShelfActivity shelf = startShelf();
        Object[][] screens = {
                {"Terms of service", TermsAndPrivacyActivity.class, "<h1>Terms of service</h1><p>Issues are for personal reading only.</p>"},
                {"Privacy policy", PrivacyAndPolicyActivity.class, "<h1>Privacy policy</h1>"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[1];
            tapSideMenu(shelf, SideMenu.MENU_TYPE_ITEM, (String) screen[0]);
            Activity shown = Robolectric.buildActivity(type, next(type)).setup().get();
            WebView web = shown.findViewById(R.id.webView);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains((String) screen[2]));
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK));
            assertEquals(LINK, next(ModalActivity.class).getStringExtra("url"));
            shown.findViewById(R.id.button_close).performClick();
            assertTrue(shown.isFinishing());
            // ButterKnife takes clicks again once the main looper has run
            Host.idle();
        }
    }

    // ---- helpers

    private ShelfActivity startShelf() {
        // Earlier events are cleared so lastEvent sees only this shelf's SetState.
        DeviceEventManagerModule.clearEmittedEvents();
        controller = Robolectric.buildActivity(ShelfActivity.class).setup();
        ShelfActivity shelf = controller.get();
        RecyclerView sideMenu = shelf.findViewById(R.id.recyler_view_side_menu);
        // Waits up to 60 seconds for a SetState with at least one issue and for the side menu
        // adapter that tapSideMenu needs.
        Host.idleUntil("the shelf's issues and side menu", 60_000, () -> {
            ReadableMap state = Host.lastEvent("SetState");
            return state != null && state.hasKey("issues") && state.getArray("issues").size() > 0 && sideMenu.getAdapter() != null;
        });
        // Drains the intents the start produced, so later next and nextPageId calls see only what
        // the test itself triggers.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the start opened
        }
        return shelf;
    }

    /** What a new process gives the manager: a first launch again (the once-only flags stay stored). */
    private static void newProcess() {
        // The field is written by reflection, so its name must match the one in AppPageManager.
        ReflectionHelpers.setField(AppPageManager.getInstance(), "isFirstLaunch", true);
    }

    /** The shelf's launch check: the page it opened a second later, or null. */
    private String launched() {
        // The page opens from a task delayed on the main looper, so one second is advanced before
        // reading the started intent.
        AppPageManager.getInstance().showPageOnLaunch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return nextPageId();
    }

    private String nextPageId() {
        // Returns null when nothing was started; anything started must be AppMessageActivity, and
        // its pageId extra is returned.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(AppMessageActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("pageId");
    }

    private Intent next(Class<? extends Activity> screen) {
        // Runs the looper first so intents started by posted work are recorded. It fails when
        // nothing was started, and a null screen skips the class check.
        Host.idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        if (screen != null) {
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    /**
     * Builds a page whose title and HTML come from the id, with icon none, action 0 and a
     * one-element visibility array; page("menu", 9, "android") gives an Android side-menu page
     * whose HTML is <p>menu</p>.
     */
    private static JSONObject page(String id, int trigger, String visibility) throws Exception {
        return new JSONObject().put("id", id).put("title", id).put("icon", "none").put("html", "<p>" + id + "</p>")
                .put("trigger", trigger).put("action", 0).put("visibility", new JSONArray().put(visibility));
    }

    /** Binds the side menu's rows as the drawer shows them and taps the one of that type and name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void tapSideMenu(ShelfActivity shelf, int type, String name) {
        // Each row of the given type is bound into a fresh holder, as the drawer would, so its
        // name text is set before comparing. The first match is clicked, and the test fails when
        // none matches.
        RecyclerView list = shelf.findViewById(R.id.recyler_view_side_menu);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == type) {
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, type);
                adapter.bindViewHolder(row, i);
                if (name.equals(((TextView) row.itemView.findViewById(R.id.side_menu_name)).getText().toString())) {
                    row.itemView.performClick();
                    return;
                }
            }
        }
        fail("no side menu entry " + name);
    }

    /**
     * Counts the requests in StandInServer's debug/requests log, a JSON array of objects with a
     * path, whose path contains the magazine-demo bundle endpoint.
     */
    private static int bundleRequests() {
        try {
            JSONArray requests = new JSONArray(StandInServer.get("debug/requests"));
            int count = 0;
            for (int i = 0; i < requests.length(); i++) {
                if (requests.getJSONObject(i).getString("path").contains("api/app/v1/bundle/magazine-demo")) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            // Parsing or network errors become unchecked so the method can run inside the
            // idleUntil lambda.
            throw new IllegalStateException(e);
        }
    }
}
