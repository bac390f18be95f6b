package com.zenvalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.ArticleActivity;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.fragments.ArticleFragment;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.StoryManager;
import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.Asset;
import com.zenvalin.react.ReactManager;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import okio.Okio;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The shelf's article tab (issue 12): articles stored with their categories and assets, the
 * assets downloaded, the stories sent to the JS shelf, ArticleActivity and its links.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ArticlesTest {

    /**
     * Checks the first page of three stories newest first, with categories, status and image HTML.
     * It then fetches the next page through loadMoreStoryWithCallback and reloads the stories by
     * the Interviews category from the article tab's side menu.
     */
    @Test
    public void articlesLoadPageByPageAndByCategory() throws Exception {
        ShelfActivity shelf = startShelf();
        ReadableArray stories = Host.lastEvent("SetState").getArray("stories");
        assertEquals(Arrays.asList(5006L, 5005L, 5004L), ids(stories));
        ReadableMap first = stories.getMap(0);
        assertEquals("News", first.getArray("categories").getMap(0).getString("title"));
        assertEquals("unlockable", first.getString("status"));
        assertEquals("remote", stories.getMap(2).getString("status"));
        assertTrue(first.getString("html"), first.getString("html").contains("<img src='photo5006.png'/>"));
        // waitForAssets returns the first asset of the first stored article; a non-empty file
        // shows the downloads really wrote data.
        File png = waitForAssets();
        assertTrue(png.getPath(), png.length() > 0);

        ReactManager js = js(shelf);
        // A one-slot array lets the callback lambda store its arguments for the polling below.
        Object[][] answer = new Object[1][];
        js.loadMoreStoryWithCallback(args -> answer[0] = args);
        Host.idleUntil("the next page", 60_000, () -> answer[0] != null);
        // The callback's second argument is expected true here and its first to hold stories 5003
        // to 5001, after which StoryManager holds all six.
        assertEquals(true, answer[0][1]);
        assertEquals(Arrays.asList(5003L, 5002L, 5001L), ids((ReadableArray) answer[0][0]));
        assertEquals(6, StoryManager.getInstance().stories.length());

        // The article tab's side menu lists the article categories; Interviews (12) reloads the stories.
        js.updateTab("article");
        Host.idle();
        // Events are cleared so the ArticlesEvent waited for is the one the row click caused.
        DeviceEventManagerModule.clearEmittedEvents();
        clickRow(shelf, "Interviews");
        Host.idleUntil("the Interviews articles", 60_000, () -> Host.lastEvent("ArticlesEvent") != null);
        // Only the Interviews articles come back, still newest first.
        assertEquals(Arrays.asList(5004L, 5002L, 5001L), ids(Host.lastEvent("ArticlesEvent").getArray("articles")));
    }

    /**
     * Opens the second story and checks that the pager starts on it and its HTML uses the asset
     * directory as base URL. Read time is recorded across a pause and resume, and the third
     * article's web link is shared. After closing, the test requires two read_article events for
     * 5005 at Countly, of at least four and two seconds.
     */
    @Test
    public void readArticleFromTheShelf() throws Exception {
        // The controller is kept so the shelf can be paused and stopped at the end, which makes
        // Countly send its queued events.
        ActivityController<ShelfActivity> shelfController = Robolectric.buildActivity(ShelfActivity.class);
        ShelfActivity shelf = startShelf(shelfController);
        String path = ArticleStreamingContentManager.getInstance().getPath();
        waitForAssets();
        Object[][] closed = new Object[1][];
        ActivityController<ArticleActivity> reader = openStory(shelf, 1, args -> closed[0] = args);
        ArticleActivity activity = reader.get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ShadowWebView web = shadowOf(fragment(activity, 5005L).getWebView());
        // The base URL is the asset directory, so a relative image name such as photo5005.png
        // resolves to the downloaded file.
        assertEquals(path, web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<img src='photo5005.png'/>"));
        assertTrue(new File(path.substring("file://".length()), "photo5005.png").length() > 0);
        // The page is reported loaded before four seconds of looper time pass, which the first
        // recorded duration must cover.
        pageFinished(fragment(activity, 5005L).getWebView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Leaving the app records the time read; coming back resumes the page and its timer.
        reader.pause().resume();
        assertTrue(web.wasOnResumeCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Moving to the third page must load that article's own HTML.
        pager.setCurrentItem(2);
        Host.idle();
        assertTrue(shadowOf(fragment(activity, 5004L).getWebView()).getLastLoadDataWithBaseURL().data.contains("photo5004.png"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the article's web address on BASE, built from the magazine id and
        // article id.
        assertEquals(StandInServer.BASE + "articles/magazine-demo/5004.html", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        reader.pause().stop().destroy();
        // The callback given to openStory receives true as its second argument once the article
        // screen is destroyed.
        assertEquals(true, closed[0][1]);

        // Countly sends its queued events when the last tracked screen stops.
        shelfController.pause().stop();
        Host.idleUntil("read_article at the server", 60_000,
                () -> StandInServer.get("debug/countly").contains("read_article"));
        List<JSONObject> events = countlyEvents("read_article", "5005");
        // Two events are expected, one for the time before the pause and one for the time after
        // the resume.
        assertEquals(2, events.size());
        assertTrue(events.toString(), events.get(0).getDouble("dur") >= 4 && events.get(1).getDouble("dur") >= 2);
    }

    /**
     * Opens the first story and decodes the related articles that the script run after page load
     * passes. It then follows a related-article link, which must switch the same page to article
     * 5004.
     */
    @Test
    public void relatedArticlesOfTheSameCategoryOpenFromTheArticleEnd() throws Exception {
        ShelfActivity shelf = startShelf();
        ArticleActivity activity = openStory(shelf, 0).get();
        ArticleFragment fragment = fragment(activity, 5006L);
        ShadowWebView web = shadowOf(fragment.getWebView());
        pageFinished(fragment.getWebView());
        String script = web.getLastEvaluatedJavascript();
        // The list follows the 13-character marker 'articles', ' and runs to the next single quote
        // as a Base64 string.
        String encoded = script.substring(script.indexOf("'articles', '") + 13);
        JSONArray related = new JSONArray(new String(Base64.decode(encoded.substring(0, encoded.indexOf('\'')), Base64.DEFAULT), StandardCharsets.UTF_8));
        // 5005 shares News with 5006; 5004 (Interviews) only fills the list.
        assertEquals(2, related.length());
        assertEquals(5005L, related.getJSONObject(0).getLong("id"));
        assertEquals(5004L, related.getJSONObject(1).getLong("id"));

        // The link is handled in place: the fragment's article becomes 5004 and its HTML is loaded
        // into the same WebView.
        assertTrue(fragment.getWebView().getWebViewClient().shouldOverrideUrlLoading(fragment.getWebView(),
                "zenvalin://article/related-article?article_id=5004"));
        assertEquals(5004L, (long) fragment.getArticle().getArticleId());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("photo5004.png"));
    }

    /**
     * Starts one shelf so articles and assets are stored, then points NetworkManager's apiService
     * at an unreachable address. A second shelf must show its error view yet still send the three
     * stored stories and open one with its image.
     */
    @Test
    public void storedArticlesAreShownWithoutTheServer() throws Exception {
        ActivityController<ShelfActivity> first = Robolectric.buildActivity(ShelfActivity.class);
        startShelf(first);
        waitForAssets();
        first.pause().stop().destroy();
        // apiService is swapped by reflection; the saved instance is put back in finally so later
        // tests reach the server again.
        Field field = NetworkManager.class.getDeclaredField("apiService");
        field.setAccessible(true);
        Object apiService = field.get(NetworkManager.getInstance());
        // Nothing is expected to listen on port 9 of the local host, so every API call fails;
        // scalars and Gson converters are added so a service of the field's interface type can be
        // created.
        field.set(NetworkManager.getInstance(), new Retrofit.Builder().baseUrl("http://127.0.0.1:9/")
                .addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create())
                .build().create(field.getType()));
        try {
            DeviceEventManagerModule.clearEmittedEvents();
            ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
            Host.idleUntil("the shelf's error", 60_000,
                    () -> shelf.findViewById(R.id.layout_view_error_info).getVisibility() == View.VISIBLE);
            assertEquals(Arrays.asList(5006L, 5005L, 5004L), ids(Host.lastEvent("SetState").getArray("stories")));
            ArticleActivity activity = openStory(shelf, 2).get();
            ShadowWebView web = shadowOf(fragment(activity, 5004L).getWebView());
            assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<img src='photo5004.png'/>"));
        } finally {
            field.set(NetworkManager.getInstance(), apiService);
        }
    }

    /**
     * Feeds a page in which one asset points to a missing image and another to an unreachable
     * host. Those two articles must stay incomplete, and a new queue check must request the
     * missing image again. A fragment waiting for its assets must unregister from EventBus once
     * the pager drops it.
     */
    @Test
    public void anAssetWhoseDownloadFailsStaysUndownloadedAndIsTriedAgain() throws Exception {
        Application app = Host.start();
        ArticleStreamingContentManager manager = ArticleStreamingContentManager.getInstance();
        // The page is fetched directly from StandInServer in the form the articles API returns,
        // then edited before the manager sees it.
        JSONArray page = new JSONArray(StandInServer.get("api/app/v1/articles/magazine-demo?offset=0&limit=3"));
        page.getJSONObject(1).getJSONObject("assets").getJSONObject("photo5005").put("url", StandInServer.BASE + "images/missing.png");
        page.getJSONObject(2).getJSONObject("assets").getJSONObject("photo5004").put("url", "http://127.0.0.1:9/photo5004.png");
        manager.processArticlesData(page);
        // Waits until 5006 is complete and the missing image was requested once, so both failed
        // downloads have happened.
        Host.idleUntil("the downloads", 60_000, () -> manager.isAllAssetsDownloaded(manager.getArticleById(5006L))
                && count(StandInServer.get("debug/requests"), "images/missing.png") == 1);
        Host.idle();
        assertFalse(manager.isAllAssetsDownloaded(manager.getArticleById(5005L)));
        assertFalse(manager.isAllAssetsDownloaded(manager.getArticleById(5004L)));
        assertFalse(new File(manager.getPath().substring("file://".length()), "photo5005.png").exists());

        // Opening the article again asks for its missing asset again.
        List<Asset> assets = manager.getAssetsByArticle(manager.getArticleById(5005L));
        // checkAssetsQueue is called again on every poll until StandInServer has logged a second
        // request for the missing image.
        Host.idleUntil("a second request", 60_000, () -> {
            manager.checkAssetsQueue(assets);
            return count(StandInServer.get("debug/requests"), "images/missing.png") >= 2;
        });
        assertFalse(manager.isAllAssetsDownloaded(manager.getArticleById(5005L)));

        // A page waiting for its assets stops listening once the pager drops it.
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class,
                new Intent(app, ArticleActivity.class).putExtra("articleId", 5004L)).setup().get();
        // The page for 5004 still waits for its asset and so is registered on EventBus; jumping to
        // item 0 puts it outside the pages the pager keeps.
        ArticleFragment waiting = fragment(activity, 5004L);
        assertTrue(EventBus.getDefault().isRegistered(waiting));
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        Host.idle();
        assertFalse(EventBus.getDefault().isRegistered(waiting));
    }

    /**
     * Stores a page with replaceArticlesData, moves one article's updated_at forward by 60 and
     * replaces again. The stored article must then carry the new time, the changed JSON's asset
     * count and its categories.
     */
    @Test
    public void aFullSyncRebuildsAChangedArticleWithItsAssetsAndCategories() throws Exception {
        Host.start();
        ArticleStreamingContentManager manager = ArticleStreamingContentManager.getInstance();
        JSONArray page = new JSONArray(StandInServer.get("api/app/v1/articles/magazine-demo?offset=0&limit=3"));
        manager.replaceArticlesData(page);
        JSONObject changed = page.getJSONObject(1);
        // For example an updated_at of 1000 becomes 1060, which makes the second replace see
        // article 5005 as changed.
        changed.put("updated_at", changed.getLong("updated_at") + 60);
        manager.replaceArticlesData(page);

        Article article = manager.getArticleById(5005L);
        assertEquals(changed.getLong("updated_at"), article.getArticleUpdated());
        assertEquals(changed.getJSONObject("assets").length(), manager.getAssetsByArticle(article).size());
        JSONObject stored = manager.getArticlesData().getJSONObject(1);
        assertEquals(5005L, stored.getLong("id"));
        assertEquals(changed.getJSONArray("categories").length(), stored.getJSONArray("categories").length());
    }

    /**
     * A download whose response announces 8192 bytes of image/png but fails on the first read must
     * report exactly one onDownloadError with that message and no onDownloadComplete.
     */
    @Test
    public void aStreamingDownloadThatBreaksOffReportsItsErrorAndNoCompletion() throws Exception {
        Host.start();
        // The download callbacks and the test thread share the list, so it is synchronized.
        List<Object> reports = Collections.synchronizedList(new ArrayList<>());
        // Any read throws, so the body fails before a single byte arrives.
        InputStream cutOff = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        };
        // The first lambda builds the 200 response handed to CoreTest.intercepted; the download
        // and the wait for its first report run inside the second lambda.
        CoreTest.intercepted(chain -> new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("image/png"), 8192,
                        Okio.buffer(Okio.source(cutOff)))).build(), () -> {
            NetworkManager.getInstance().downloadStreamingFileWithUrl(StandInServer.BASE + "images/photo5005.png", "photo5005.png", null,
                    new NetworkManager.DownloadManagerCallback() {
                        @Override
                        public void onDownloadProgress(int progress, long currentDownloaded, long totalSize) {
                        }

                        @Override
                        public void onDownloadComplete(String fileName) {
                            reports.add("complete");
                        }

                        @Override
                        public void onDownloadError(Throwable throwable) {
                            reports.add(throwable);
                        }
                    });
            Host.idleUntil("the download's report", 60_000, () -> !reports.isEmpty());
        });
        // a completion would follow the error at once
        Thread.sleep(500);
        // Exactly one report, and it is the error, so no completion followed it.
        assertEquals(1, reports.size());
        assertEquals("Connection reset", ((Throwable) reports.get(0)).getMessage());
    }

    /**
     * An auth link with only an email must start nothing, while one with email and password opens
     * SigninActivity with the email in its parameterLogin JSON.
     */
    @Test
    public void anAuthLinkInAnArticleNeedsEmailAndPassword() throws Exception {
        ShelfActivity shelf = startShelf();
        ArticleActivity activity = openStory(shelf, 0).get();
        WebView webView = fragment(activity, 5006L).getWebView();
        // The engine reports a data page without history URL as about:blank.
        shadowOf(webView).pushEntryToHistory("about:blank");
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "zenvalin://auth/anna@example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "zenvalin://auth/anna@example.com/secret123"));
        Intent signin = shadowOf(activity).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        assertEquals("anna@example.com", new JSONObject(signin.getStringExtra("parameterLogin")).getString("email"));
    }

    /**
     * Tapping an audio link returns at once, and an I/O error while preparing lets a second tap
     * prepare again. The player must also be released when the article closes after the shelf's
     * reference was cleared.
     */
    @Test
    public void anAudioLinkLoadsWithoutHoldingTheScreenPlaysAgainAfterAFailedLoadAndStopsWithTheArticle() throws Exception {
        ShelfActivity shelf = startShelf();
        ActivityController<ArticleActivity> reader = openStory(shelf, 0);
        WebView webView = fragment(reader.get(), 5006L).getWebView();
        String mp3 = StandInServer.BASE + "audio/interview.mp3";
        // As in the app page test, the stream lasts 5000 ms and needs 2000 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(5000, 2000));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        long tapped = SystemClock.uptimeMillis();
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, mp3));
        assertEquals(tapped, SystemClock.uptimeMillis());
        // the network fails while the stream loads; the reader taps the link again
        shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, mp3));
        // After the second tap the captured player must be preparing again; two seconds later it
        // plays.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player[0]).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player[0].isPlaying());

        // the shelf went first and was collected; closing the article releases the player
        ActivityManager.getInstance().getShelflActivityInstance().clear();
        reader.pause().stop().destroy();
        // Destroying the article must still bring the player to END without a shelf to reach.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    /**
     * Builds a fresh controller for tests that do not need to pause the shelf later.
     */
    private static ShelfActivity startShelf() throws Exception {
        return startShelf(Robolectric.buildActivity(ShelfActivity.class));
    }

    /**
     * Starts the host, sets the controller up and waits up to 60 seconds until SetState has
     * exactly three stories and the manager holds three articles.
     */
    private static ShelfActivity startShelf(ActivityController<ShelfActivity> controller) throws Exception {
        Host.start();
        ShelfActivity shelf = controller.setup().get();
        Host.idleUntil("the stories", 60_000, () -> {
            ReadableMap state = Host.lastEvent("SetState");
            return state != null && state.hasKey("stories") && state.getArray("stories").size() == 3
                    && ArticleStreamingContentManager.getInstance().getArticles().size() == 3;
        });
        return shelf;
    }

    /**
     * The shelf's ReactManager native module, through which the tests make the calls the JS shelf
     * makes.
     */
    private static ReactManager js(ShelfActivity shelf) {
        return shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class);
    }

    private static ActivityController<ArticleActivity> openStory(ShelfActivity shelf, int index) {
        return openStory(shelf, index, args -> { });
    }

    /**
     * Passes the story map at that index of the last SetState to openStory and builds
     * ArticleActivity from the intent the shelf started. The looper then runs so the pager's pages
     * exist.
     */
    private static ActivityController<ArticleActivity> openStory(ShelfActivity shelf, int index, Callback callback) {
        js(shelf).openStory(Host.lastEvent("SetState").getArray("stories").getMap(index), callback);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class, intent).setup();
        Host.idle();
        return controller;
    }

    /**
     * Looks through the activity's fragments for the ArticleFragment showing that article; fails
     * when the pager has not created it.
     */
    private static ArticleFragment fragment(ArticleActivity activity, long articleId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ArticleFragment && ((ArticleFragment) fragment).getArticle().getArticleId() == articleId) {
                return (ArticleFragment) fragment;
            }
        }
        throw new AssertionError("no page of article " + articleId);
    }

    /** Waits until every stored article's assets are downloaded; returns the first asset file. */
    private static File waitForAssets() {
        ArticleStreamingContentManager manager = ArticleStreamingContentManager.getInstance();
        Host.idleUntil("the assets", 60_000, () -> {
            for (Article article : manager.getArticles()) {
                if (!manager.isAllAssetsDownloaded(article)) {
                    return false;
                }
            }
            return true;
        });
        Asset asset = manager.getAssetsByArticle(manager.getArticles().get(0)).get(0);
        return new File(manager.getPath().substring("file://".length()), asset.getAssetId() + "." + asset.getAssetType());
    }

    /** The WebView engine's report that the article page has loaded. */
    private static void pageFinished(WebView webView) {
        // The WebView's current URL is reported as the loaded one, and the looper then runs any
        // work this posts.
        webView.getWebViewClient().onPageFinished(webView, webView.getUrl());
        Host.idle();
    }

    /**
     * Binds every row whatever its type and clicks the first whose views contain the text; fails
     * when none does.
     */
    private static void clickRow(ShelfActivity shelf, String text) {
        RecyclerView list = shelf.findViewById(R.id.recyler_view_side_menu);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (Host.findText(row.itemView, text) != null) {
                row.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no side menu row " + text);
    }

    /**
     * Ids arrive as doubles from the React map and are cast to long, so 5006.0 becomes 5006.
     */
    private static List<Long> ids(ReadableArray stories) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < stories.size(); i++) {
            ids.add((long) stories.getMap(i).getDouble("id"));
        }
        return ids;
    }

    /**
     * Collects events from StandInServer's debug/countly log whose key matches and whose
     * segmentation id equals the given string; requests without an events array are skipped.
     */
    private static List<JSONObject> countlyEvents(String key, String id) throws Exception {
        JSONArray requests = new JSONArray(StandInServer.get("debug/countly"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < requests.length(); i++) {
            JSONArray events = requests.getJSONObject(i).getJSONObject("params").optJSONArray("events");
            for (int j = 0; events != null && j < events.length(); j++) {
                JSONObject event = events.getJSONObject(j);
                if (key.equals(event.getString("key")) && id.equals(event.getJSONObject("segmentation").optString("id"))) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /**
     * Counts matches including overlapping ones, since each search starts one character after the
     * last match; "aa" in "aaa" counts 2.
     */
    private static int count(String text, String part) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            count++;
        }
        return count;
    }
}
