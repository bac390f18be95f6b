/*
 * Drives the issue reader on the free issue. openIssue starts the shelf and presses the JS shelf's
 * action button twice, once to download the issue and once to read it, then builds the
 * IssueActivity from the intent the shelf started. The tests turn pages by swipe, index strip,
 * links and search. They also check where each kind of link goes, how the landscape reader pairs
 * pages, how the modal web view behaves, and which page reading times reach the server's
 * debug/countly report. Web view events are raised by hand through the shadow's WebViewClient, and
 * time moves only when the main looper is advanced. startShelf, js, named, started and menu are
 * shared with the package's other tests.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.IssueActivity;
import com.zenvalin.magazine.activities.IssueSearchActivity;
import com.zenvalin.magazine.activities.ModalActivity;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.fragments.WebViewFragment;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.models.IssueCollection;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.react.ReactManager;
import com.zenvalin.webview.ZenvalinWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The issue reader (#8), opened by the JS shelf's action button on the free issue of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderTest {
    static final String FREE = "spring-2024";
    static final long TIMEOUT = 30_000;

    /**
     * The screens of the running test: closeScreens destroys those still set, and a test that
     * closes one itself sets it to null first.
     */
    private ActivityController<ShelfActivity> shelf;
    private ActivityController<IssueActivity> readerController;
    private IssueActivity reader;
    private ViewPager pager;

    @After
    public void closeScreens() {
        if (readerController != null) {
            readerController.pause().stop().destroy();
        }
        if (shelf != null) {
            shelf.pause().stop().destroy();
        }
    }

    @Test
    public void readsPageByPageAndRecordsEachPageLeft() {
        openIssue();
        assertEquals(3, pager.getAdapter().getCount());
        // The first page is reported as loaded through its client, as the engine would report it.
        assertEquals(file("page1.html"), loaded(shown()));
        // This moves the clock 3050 ms, so the first stretch on page one lasts at least 3 seconds.
        idleFor(3);
        // leaving the app records the page's time; back in it, the page is timed again
        readerController.pause().resume();
        idleFor(1);
        // A negative dx drags the finger left, which turns to the next page.
        swipe(-200);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(file("page2.html"), loaded(shown()));
        idleFor(2);
        swipe(200);
        assertEquals(0, pager.getCurrentItem());

        readerController.pause().stop().destroy();
        readerController = null;
        // page 1 was left three times: for another app, for page 2, and on closing.
        // Countly sends its queued events when the last tracked screen stops.
        shelf.pause().stop();
        shelf = null;
        // Waits until the first id has exactly three read_page events and the second at least one;
        // the events are then read in the order the server received them.
        Host.idleUntil("read_page at the server", 20_000,
                () -> countlyEvents("read_page", "10101").size() == 3 && countlyEvents("read_page", "10102").size() > 0);
        JSONObject first = countlyEvents("read_page", "10101").get(0);
        JSONObject page = first.optJSONObject("segmentation");
        // The segmentation carries the page title and the issue id; joining them lets one
        // assertion check both.
        assertEquals("Cover story 101", page.optString("title") + " " + page.optString("issue_id"));
        // Each duration is at least the idle time spent on the page: 3 s before the app was left,
        // 1 s after returning, and 2 s on page two.
        assertTrue(first.optDouble("dur") >= 3);
        assertTrue(countlyEvents("read_page", "10101").get(1).optDouble("dur") >= 1);
        assertTrue(countlyEvents("read_page", "10102").get(0).optDouble("dur") >= 2);
    }

    @Test
    public void indexStripTurnsToTheTappedPageAndFollowsThePager() {
        openIssue();
        WebView index = reader.findViewById(R.id.webview_index);
        // The index strip is a separate web view showing the issue's index.html.
        assertEquals(file("index.html"), shadowOf(index).getLastLoadedUrl());
        // A tap on a page link in the strip is handled by the app, which returns true instead of
        // letting the strip load the page.
        assertTrue(follow(index, file("page3.html")));
        Host.idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(file("page3.html"), shadowOf(shown()).getLastLoadedUrl());
        // The strip is told by JavaScript which page is active, using the pager's zero-based
        // index.
        assertTrue(shadowOf(index).getLastEvaluatedJavascript().contains("activatePage(2)"));
    }

    @Test
    public void linksInAPageTurnPagesOpenScreensAndRunActions() {
        openIssue();
        // A link to another page of the issue turns the pager instead of loading in the page's
        // view.
        assertTrue(follow(shown(), file("page2.html")));
        Host.idle();
        assertEquals(1, pager.getCurrentItem());
        WebView page = shown();

        // An address with the modal referrer opens the modal screen, and the referrer is stripped
        // from its url extra.
        assertTrue(follow(page, StandInServer.BASE + "pages/about.html?referrer=Baker"));
        Intent modal = next();
        assertEquals(StandInServer.BASE + "pages/about.html", modal.getStringExtra("url"));
        // An outside address without a referrer goes to another app as the intent's data.
        assertTrue(follow(page, "https://example.com/news?id=7"));
        assertEquals("https://example.com/news?id=7", next().getDataString());

        String mp3 = StandInServer.BASE + "audio/interview.mp3";
        // Robolectric's MediaPlayer can prepare only addresses it has media info for: here a 5000
        // ms stream with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener keeps the player the app makes, so the test can ask whether it
        // plays.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        assertTrue(follow(page, mp3));
        // it plays once the stream is prepared
        Host.idle();
        assertTrue(player[0].isPlaying());
        // a page view with no screen set opens the audio in the player app
        assertTrue(follow(new ZenvalinWebView(reader), mp3));
        assertEquals(mp3, next().getDataString());

        assertTrue(follow(page, "mailto:editor@example.com?subject=Letter"));
        // Mail goes out through a chooser, with the mail intent inside it as EXTRA_INTENT and the
        // link's query left out of the address.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"editor@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(follow(page, "tel:+4930123456"));
        // A phone link asks for confirmation first; only the dialog's positive button starts the
        // dialer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL + " tel:+4930123456", dial.getAction() + " " + dial.getDataString());
        assertTrue(follow(page, "zenvalin://action/social-share"));
        // Sharing also goes through a chooser, and the shared text ends with the issue title and
        // the page title.
        String shared = ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith(" - Spring 2024, Feature"));

        // back closes the modal open over the issue; close-issue closes the issue
        ActivityController<ModalActivity> open = Robolectric.buildActivity(ModalActivity.class, modal).setup();
        assertTrue(follow(page, "zenvalin://action/back"));
        assertTrue(open.get().isFinishing());
        assertFalse(reader.isFinishing());
        open.pause().stop().destroy();
        assertTrue(follow(page, "zenvalin://action/close-issue"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void linkRulesPickTheViewByReferrerAndIssueFile() throws Exception {
        openIssue();
        WebView page = shown();
        // "self" loads in the page's own view; "Baker" opens the modal without the referrer
        assertFalse(follow(page, "https://example.com/live?referrer=self"));
        // The referrer is cut from the middle of the query and the parameters around it are kept:
        // a?x=1&referrer=…&y=2 becomes a?x=1&y=2.
        assertTrue(follow(page, "https://example.com/a?x=1&referrer=Baker&y=2"));
        assertEquals("https://example.com/a?x=1&y=2", next().getStringExtra("url"));
        // An issue page with the referrer still only turns the pager to it, and no screen starts.
        assertTrue(follow(page, file("page3.html") + "?referrer=Baker"));
        Host.idle();
        assertEquals(2, pager.getCurrentItem());
        assertNull(next());

        // a file named like a page of the book in a sub folder is no page of it
        File extra = new File(reader.getFileStreamPath(FREE), "extras/page2.html");
        // Creates the sub folder so the file can be written inside the issue's folder.
        extra.getParentFile().mkdirs();
        Files.write(extra.toPath(), "<title>Map</title>".getBytes());
        // The page view is looked up again, since turning the pager changed which page is on
        // screen.
        page = shown();
        assertTrue(follow(page, file("extras/page2.html")));
        // The sub folder file opens in the modal, which loads the file's own address.
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, next()).setup().get();
        assertEquals(file("extras/page2.html"), shadowOf((WebView) modal.findViewById(R.id.webView)).getLastLoadedUrl());
        // an issue page in the modal is not shared
        assertFalse(menu(modal).findItem(R.id.action_share).isVisible());
        // neither a missing file nor a web address without host opens anything
        assertTrue(follow(page, file("missing.html")));
        assertTrue(follow(page, "http:///no-host"));
        // Both links count as handled, yet no screen starts and the pager stays on the third page.
        assertNull(next());
        assertEquals(2, pager.getCurrentItem());

        // the reader's address goes into the iframe that asks for it, here the second
        Object android = shadowOf(page).getJavascriptInterface("Android");
        // The page's scripts call getUrls through the interface registered as Android; reflection
        // lets the test make the same call, and setAccessible lifts Java's access checks for it.
        Method getUrls = android.getClass().getMethod("getUrls", String.class);
        getUrls.setAccessible(true);
        // The list is comma separated and the placeholders are in the second address, so the
        // script targets the iframe at index 1.
        getUrls.invoke(android, "https://example.com/video,https://example.com/readers/iframe/[READER_EMAIL]/[READER_AUTH_TOKEN]");
        Host.idle();
        assertEquals("javascript:var iframe = document.getElementsByTagName('iframe')[1]; iframe.setAttribute('src', "
                + "'https://example.com/readers/iframe/anonymous/anonymous');", shadowOf(page).getLastLoadedUrl());
        // a signed-in reader's address and token go only to an iframe on the app's own host
        Reader.getInstance().email = "anna@example.com";
        Reader.getInstance().token = "token-anna";
        // An address off the server's host still gets anonymous values, even with a reader signed
        // in.
        getUrls.invoke(android, "https://example.com/readers/iframe/[READER_EMAIL]/[READER_AUTH_TOKEN]");
        Host.idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("'https://example.com/readers/iframe/anonymous/anonymous');"));
        getUrls.invoke(android, StandInServer.BASE + "readers/iframe/[READER_EMAIL]/[READER_AUTH_TOKEN]");
        Host.idle();
        // The singleton reader is reset before the assertion, so a failure cannot leave it signed
        // in for later tests.
        Reader.getInstance().email = Reader.getInstance().token = null;
        // On the server's host the email is URL-encoded, with @ becoming %40, and the token goes
        // in as it is.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("'" + StandInServer.BASE + "readers/iframe/anna%40example.com/token-anna');"));
        // the page's scripts reach neither the other files nor other sites
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs() || page.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void aTurnedReaderShowsSpreadsEachPageWithItsOwnBase() {
        openIssue();
        // The token parser setting lives in a singleton, so it is on only for the rebuild and is
        // turned off before any assertion can fail.
        com.zenvalin.magazine.models.Bundle.getInstance().setEnableTokenParser(true);
        // "+land" adds the landscape qualifier to the current ones; configurationChange then hands
        // the new configuration to the reader.
        RuntimeEnvironment.setQualifiers("+land");
        readerController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        Host.idle();
        com.zenvalin.magazine.models.Bundle.getInstance().setEnableTokenParser(false);
        // Landscape pairs pages: three pages make two spreads, pages one and two together and page
        // three alone.
        assertEquals(2, pager.getAdapter().getCount());
        WebView left = shown();
        // Both page views of a spread sit under the left view's grandparent.
        WebView right = ((View) left.getParent().getParent()).findViewById(R.id.webview2);
        // Each side is loaded as data with its own page file as the base, so relative addresses
        // resolve against that page.
        assertEquals(file("page1.html"), shadowOf(left).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(file("page2.html"), shadowOf(right).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void searchListsMatchingPagesAndTurnsToThePickedOne() {
        openIssue();
        // The search item starts the search screen for a result, which the test builds from that
        // intent.
        shadowOf(reader).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        IssueSearchActivity search = Robolectric.buildActivity(IssueSearchActivity.class, started.intent).setup().get();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        View placeholder = search.findViewById(R.id.placeholder_layout);
        // the menu's search field, once the action bar has it
        SearchView[] field = new SearchView[1];
        // The search field belongs to the options menu, which the action bar builds after the
        // screen; each round moves the looper 50 ms.
        Host.idleUntil("the search field", TIMEOUT, () -> {
            idleFor(0);
            return (field[0] = search.findViewById(R.id.action_search)) != null;
        });

        // With submit false, setQuery only reports a text change to the query listener.
        field[0].setQuery("zebra", false);
        // A query that matches nothing hides the list and shows the placeholder.
        Host.idleUntil("the placeholder", TIMEOUT, () -> placeholder.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        field[0].setQuery("back pa", false);
        Host.idleUntil("the matches", TIMEOUT, () -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, placeholder.getVisibility());
        // page 2 links to the back page, page 3 is it
        assertEquals(2, list.getAdapter().getItemCount());

        // Robolectric does not lay out the list by itself, and without a layout there are no view
        // holders to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Back page", ((TextView) row.findViewById(R.id.text_page_title)).getText().toString());
        row.performClick();
        // The search screen's result is fed back by hand, and the reader turns to the picked page,
        // index 2.
        shadowOf(reader).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Host.idle();
        assertEquals(2, pager.getCurrentItem());

        // opened without an issue, typing lists nothing
        IssueSearchActivity bare = Robolectric.buildActivity(IssueSearchActivity.class).setup().get();
        // onQueryTextChange reports the text as handled even with no issue to search.
        assertTrue(bare.onQueryTextChange("back pa"));
        assertEquals(View.GONE, bare.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void modalWebViewShowsAnIssuePageOrAnAddress() {
        openIssue();
        WebView page = shown();
        String about = StandInServer.BASE + "pages/about.html";
        String other = StandInServer.BASE + "pages/other.html";
        // The referrer sends the address to the modal, which is built from the started intent.
        assertTrue(follow(page, about + "?referrer=Baker"));
        ActivityController<ModalActivity> controller = Robolectric.buildActivity(ModalActivity.class, next()).setup();
        ModalActivity modal = controller.get();
        WebView web = modal.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(about, shadow.getLastLoadedUrl());
        // links load in the modal; the engine keeps the history
        WebViewClient client = shadow.getWebViewClient();
        // Links inside the modal are handled by loading them in the modal's own view.
        assertTrue(client.shouldOverrideUrlLoading(web, other));
        assertEquals(other, shadow.getLastLoadedUrl());
        // The shadow records no history of its own, so both entries are pushed by hand; the menu
        // built after onPageFinished shows back enabled and forward disabled.
        shadow.pushEntryToHistory(about);
        shadow.pushEntryToHistory(other);
        client.onPageFinished(web, other);
        Menu menu = menu(modal);
        assertTrue(menu.findItem(R.id.action_back).isEnabled() && !menu.findItem(R.id.action_forward).isEnabled());
        assertTrue(menu.findItem(R.id.action_back).isVisible() && menu.findItem(R.id.action_share).isVisible());

        shadowOf(modal).clickMenuItem(R.id.action_back);
        assertEquals(about, web.getUrl());
        // Forward returns to the second page, and refresh counts as one reload on the shadow.
        shadowOf(modal).clickMenuItem(R.id.action_forward);
        assertEquals(other, web.getUrl());
        shadowOf(modal).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadow.getReloadInvocations());
        shadowOf(modal).clickMenuItem(R.id.action_share);
        // Share sends the address on screen through a chooser.
        assertEquals(other, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A failed host lookup, used for both error reports below.
        WebResourceError unknownHost = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "unknown host";
            }
        };
        // an image of the page that fails leaves the page shown
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(other + "/logo.png") : false);
        // The proxy answers getUrl with an image address and false to every other method, so
        // isForMainFrame is false, and a failed sub-resource leaves the page shown.
        client.onReceivedError(web, image, unknownHost);
        assertEquals(View.VISIBLE, web.getVisibility());
        // This proxy answers true instead, a main-frame failure, so the web view hides and the
        // placeholder takes its place.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(other) : true);
        client.onReceivedError(web, request, unknownHost);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, modal.findViewById(R.id.placeholder_layout).getVisibility());
        // The action bar's home button closes the modal.
        shadowOf(modal).clickMenuItem(android.R.id.home);
        assertTrue(modal.isFinishing());
        // the shelf went first and was collected
        ActivityManager.getInstance().getShelflActivityInstance().clear();
        controller.pause().stop().destroy();
    }

    /** The free issue downloaded, then read, with the JS shelf's action button; the reader it starts. */
    private void openIssue() {
        shelf = startShelf();
        ShelfActivity activity = shelf.get();
        ReactManager js = js(activity);
        js.didPressedActionButton(named(FREE), args -> { });
        Host.idleUntil("the issue downloaded", TIMEOUT,
                () -> "downloaded".equals(IssueCollection.getInstance().getIssueByName(FREE).getStatus()));
        js.didPressedActionButton(named(FREE), args -> { });
        // started waits for the reader's intent and takes it off the shelf's queue.
        readerController = Robolectric.buildActivity(IssueActivity.class, started(activity)).setup();
        reader = readerController.get();
        pager = reader.findViewById(R.id.pager);
    }

    /** The shelf as the host starts it, once it has the server's issues and the JS shelf said it loaded. */
    static ActivityController<ShelfActivity> startShelf() {
        Host.start();
        // Host.start comes first; the shelf is built and set up after it.
        ActivityController<ShelfActivity> shelf = Robolectric.buildActivity(ShelfActivity.class).setup();
        // the first SetState comes with the shelf's screen, the second once the server's issues are in
        Host.idleUntil("the shelf's issues", 60_000, () -> {
            // The last SetState must list at least one issue.
            ReadableMap state = Host.lastEvent("SetState");
            return state != null && state.getArray("issues").size() > 0 && DeviceEventManagerModule.getEmittedEvents().stream()
                    .filter(event -> event.name.equals("SetState")).count() >= 2;
        });
        // The shelf is told the JS side has loaded, as the JS shelf would tell it.
        js(shelf.get()).loaded();
        Host.idle();
        // Drains the screens the start opened, so started() sees only later ones.
        while (shadowOf(shelf.get()).getNextStartedActivity() != null) {
            // screens the start opened
        }
        return shelf;
    }

    static ReactManager js(ShelfActivity shelf) {
        // Reads the module from the shelf's current React context, which must already exist.
        return shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class);
    }

    static JavaOnlyMap named(String name) {
        JavaOnlyMap issue = new JavaOnlyMap();
        issue.putString("name", name);
        return issue;
    }

    /** The next screen the activity started, once it did. */
    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // Waits up to TIMEOUT and takes the intent off the queue, so two calls need two started
        // screens.
        Host.idleUntil("a screen started", TIMEOUT, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The options menu, as the action bar asks for it. */
    static Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Only onCreateOptionsMenu runs, so the items reflect the screen's state at the moment the
        // menu is built.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The web view of the page on screen. */
    private WebView shown() {
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            // The page on screen is taken to be the page fragment whose visible hint is set.
            if (fragment instanceof WebViewFragment && fragment.getUserVisibleHint()) {
                return ((WebViewFragment) fragment).getWebView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private String file(String name) {
        // The issue's files sit in the folder named after the free issue under the app's files
        // dir; the result is that file's file: URI.
        return Uri.fromFile(new File(reader.getFileStreamPath(FREE), name)).toString();
    }

    private Intent next() {
        // Takes the next started screen off the queue; null if none is left.
        return shadowOf(reader).getNextStartedActivity();
    }

    /** A link tapped in the web view: the engine asks its client. */
    private static boolean follow(WebView view, String url) {
        // True means the app handled the link itself; false lets the web view load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The engine reports the page loaded; returns its address. */
    private static String loaded(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // Fires onPageFinished for the last loaded address, as the engine would once the page was
        // in.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        return url;
    }

    private static void idleFor(int seconds) {
        // Adds 50 ms past the whole seconds: 3 gives 3050 ms, enough for a timer due at exactly 3
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 50));
    }

    private void swipe(int dx) {
        long time = SystemClock.uptimeMillis();
        // Seven events 10 ms apart: DOWN at the centre for i = 0, MOVE for i = 1 to 5 in fifths of
        // dx, and UP at the full dx for i = 6. For dx = -200 the finger moves 40 px left per step
        // and ends 200 px left.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            float x = pager.getWidth() / 2f + dx * Math.min(i, 5) / 5f;
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, pager.getHeight() / 2f, 0));
        }
        idleFor(1);
        // the frames that settle the page
        pager.computeScroll();
        pager.computeScroll();
        idleFor(1);
    }

    /** The Countly events of that key and page id the server got. */
    private static List<JSONObject> countlyEvents(String key, String id) {
        // A JSONException becomes an AssertionError, so callers need not handle a checked
        // exception.
        try {
            JSONArray requests = new JSONArray(StandInServer.get("debug/countly"));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < requests.length(); i++) {
                // A request without events has no events array; optJSONArray then gives null and
                // the inner loop is skipped.
                JSONArray events = requests.getJSONObject(i).getJSONObject("params").optJSONArray("events");
                for (int j = 0; events != null && j < events.length(); j++) {
                    JSONObject event = events.getJSONObject(j);
                    // Both the event key and the id in its segmentation must match; matches keep
                    // the order in which the server logged the requests.
                    if (key.equals(event.getString("key")) && id.equals(event.getJSONObject("segmentation").optString("id"))) {
                        found.add(event);
                    }
                }
            }
            return found;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
