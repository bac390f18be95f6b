/*
 * Starts the shelf against StandInServer and checks the state sent to JS, the bundle's colours,
 * the loading skeleton, refresh and the error panel, JS module calls and note syncing. Screens are
 * built through Robolectric controllers kept in controllers, which closeScreens ends in reverse.
 * Its helpers are shared with ShelfEntriesTest by static import and through an instance.
 * startShelf fills shelf and js, and most instance helpers need it to have run first. JS callbacks
 * land in answers, one argument array per call, so tests check their count and content.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.*;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.react.ReactManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The shelf (issue 6) from the app's start against the stand-in server; its entries: ShelfEntriesTest. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfTest {
    /**
     * A regex for requests(); the closing quote ends the match at the end of the path string in
     * the JSON log.
     */
    static final String BUNDLE = "bundle/magazine-demo\"";
    static final String NOTES = "api/app/v1/note/magazine-demo/1";

    /**
     * Every screen open() builds, so closeScreens can pause, stop and destroy it.
     */
    final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    ShelfActivity shelf;
    ReactManager js;
    /**
     * Each callback invocation adds its argument array; a success answer is {null, true} and a
     * failure carries a message and false.
     */
    final List<Object[]> answers = new ArrayList<>();
    final Callback answer = answers::add;

    @After
    public void closeScreens() {
        // live screens would get the next test's EventBus events
        for (int i = controllers.size() - 1; i >= 0; i--) {
            // Removing while closing empties the list, so a second call, such as @After after a
            // mid-test close, has nothing left to end.
            controllers.remove(i).pause().stop().destroy();
        }
    }

    @Test
    public void opensWithTheServersDataAndHidesTheSkeletonWhenLoaded() throws Exception {
        Host.start();
        // Built directly rather than through startShelf, so the skeleton can be checked before the
        // load and before js.loaded() is called.
        ActivityController<ShelfActivity> controller = Robolectric.buildActivity(ShelfActivity.class).setup();
        controllers.add(controller);
        shelf = controller.get();
        assertTrue(skeletonShown());
        waitFor("shelf loaded", () -> loaded(shelf));

        ReadableMap state = Host.lastEvent("SetState");
        assertEquals(5, state.getArray("issues").size());
        assertEquals(3, state.getArray("banners").size());
        // The reader is signed out, so its map in the state is empty.
        assertTrue(state.getMap("reader").toHashMap().isEmpty());
        assertEquals("#14365C", state.getMap("bundle").getString("app_nav_background_color"));
        assertEquals("com.zenvalin.magazine.sub.yearly", state.getArray("subscriptions").getMap(1).getString("product_id"));
        // The stories helper reports the count and first id: three stories, first id 5006.
        assertEquals("3 stories from 5006", stories(state.getArray("stories")));
        assertEquals("article", state.getArray("categories").getMap(1).getString("id"));
        assertTrue(state.hasKey("fonts"));
        // the bundle's colours on the bound views
        assertEquals(Color.parseColor("#333333"), ((TextView) shelf.findViewById(R.id.b_account)).getCurrentTextColor());
        View background = ((ViewGroup) shelf.findViewById(R.id.shelfBackgroundView)).getChildAt(0);
        // The background's first child carries a two-colour gradient from the bundle.
        assertArrayEquals(new int[]{Color.WHITE, Color.parseColor("#DDE6F0")}, ((GradientDrawable) background.getBackground()).getColors());

        // the skeleton stays until the JS shelf says it has rendered
        assertTrue(skeletonShown());
        // Stands for the JS side reporting it has rendered; the skeleton is removed only after
        // this.
        shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class).loaded();
        Host.idle();
        assertFalse(skeletonShown());
    }

    @Test
    public void refreshReloadsAndAnUnreachableServerShowsTheErrorPanelUntilClosedOrTriedAgain() throws Exception {
        Application app = Host.start();
        startShelf(new Intent());
        View panel = shelf.findViewById(R.id.layout_view_error_info);
        // Counts bundle requests made so far, since the start already fetched it once.
        int bundles = requests(BUNDLE);
        js.refresh(answer);
        waitFor("refresh answered", () -> answers.size() == 1);
        assertArrayEquals(new Object[]{null, true}, answers.get(0));
        assertEquals(bundles + 1, requests(BUNDLE));

        setOnline(app, false);
        // Clearing lets the wait below see only the SetState of this refresh.
        DeviceEventManagerModule.clearEmittedEvents();
        js.refresh(answer);
        waitFor("load ended", () -> Host.lastEvent("SetState") != null);
        // Offline, the refresh answers with the error message and false.
        assertArrayEquals(new Object[]{"No Internet Connection", false}, answers.get(1));
        // the bundle's code stays while the panel shows
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(shelf.getString(R.string.VIEW_ERROR_TITLE) + " (50045)", ((TextView) shelf.findViewById(R.id.label_title)).getText().toString());
        assertTrue(((TextView) shelf.findViewById(R.id.label_message)).getText().toString().contains("(readers@magazine.example)"));
        // The close button hides the panel without reloading.
        click(shelf, R.id.button_close);
        assertEquals(View.GONE, panel.getVisibility());

        setOnline(app, true);
        DeviceEventManagerModule.clearEmittedEvents();
        // Try again hides the panel at once and reloads; the bundle count rising by two shows this
        // second reload reached the server.
        click(shelf, R.id.button_try_again);
        assertEquals(View.GONE, panel.getVisibility());
        waitFor("shelf reloaded", () -> Host.lastEvent("SetState") != null);
        assertEquals(bundles + 2, requests(BUNDLE));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aManifestEntryTheAppCannotReadEndsTheRefreshWithTheError() throws Exception {
        Host.start();
        startShelf(new Intent());
        // an issue without its package url
        CoreTest.intercepted(CoreTest.editing("manifest/", body -> body.replaceFirst("\"url\":", "\"link\":")), () -> {
            js.refresh(answer);
            waitFor("refresh answered", () -> answers.size() == 1);
        });
        // The refresh still answers, with false, and the error panel shows.
        assertEquals(false, answers.get(0)[1]);
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layout_view_error_info).getVisibility());

        // the next refresh runs again
        js.refresh(answer);
        waitFor("refresh answered again", () -> answers.size() == 2);
        assertArrayEquals(new Object[]{null, true}, answers.get(1));
    }

    @Test
    public void aFirstStartOfflineEndsItsLoadAndTheNextRefreshLoadsTheShelf() throws Exception {
        Application app = Host.start();
        setOnline(app, false);
        // nothing kept yet: the load still ends, with the error panel
        startShelf(new Intent());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layout_view_error_info).getVisibility());

        setOnline(app, true);
        js.refresh(answer);
        waitFor("refresh answered", () -> answers.size() == 1);
        assertArrayEquals(new Object[]{null, true}, answers.get(0));
        assertEquals(5, Host.lastEvent("SetState").getArray("issues").size());
    }

    @Test
    public void jsCallsOpenTheirScreens() throws Exception {
        Host.start();
        startShelf(new Intent());
        ReadableMap state = Host.lastEvent("SetState");
        ReadableArray banners = state.getArray("banners");
        // The first banner buys an issue: it toasts and sends an IssueEvent for that issue.
        js.tapBanner(banners.getMap(0), answer);
        assertEquals("Purchase Issue :Summer 2024", ShadowToast.getTextOfLatestToast());
        assertNotNull(lastStatus("summer-2024"));
        js.tapBanner(banners.getMap(1), answer);
        next(SubscribeActivity.class);
        js.tapBanner(banners.getMap(2), answer);
        // The third banner's action_value is the URL the modal screen opens.
        assertEquals(banners.getMap(2).getString("action_value"), next(ModalActivity.class).getStringExtra("url"));
        // Of the three taps, the wait expects a single answer.
        waitFor("banner taps answered", () -> answers.size() == 1);

        js.openStory(state.getArray("stories").getMap(0), answer);
        // The first story's id becomes the article screen's articleId.
        assertEquals(5006L, next(ArticleActivity.class).getLongExtra("articleId", 0));
        js.openSubscriptions(answer);
        next(SubscribeActivity.class);
        js.openPinScreen();
        next(PinActivity.class);
        js.signupAccount(answer);
        next(SignupActivity.class);
        js.openAccount(answer);
        next(ProfileActivity.class);
        js.previewIssue(named("summer-2024"), "Buy", answer);
        Intent preview = next(PreviewActivity.class);
        assertEquals("102 Buy", preview.getStringExtra("issueId") + " " + preview.getStringExtra("actionButtonTitle"));

        js.loginAccount(answer);
        // Runs the sign-in screen from its started intent so its views can be filled and its
        // button clicked.
        SigninActivity signin = open(SigninActivity.class, next(SigninActivity.class));
        ((TextView) signin.findViewById(R.id.input_email)).setText("anna@example.com");
        ((TextView) signin.findViewById(R.id.input_password)).setText("secret123");
        click(signin, R.id.button_login);
        waitFor("Anna signed in", () -> Reader.getInstance().isUserSession());
        // Cleared so the sign-out answer is counted alone.
        answers.clear();
        js.logoutAccount(answer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog names the signed-in reader; its positive button signs out.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Anna"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(Reader.getInstance().isUserSession());
        waitFor("sign-out answered", () -> answers.size() == 1);
    }

    @Test
    public void jsCallsRunTheirActions() throws Exception {
        Host.start();
        startShelf(new Intent());
        js.loadMoreStoryWithCallback(answer);
        waitFor("more stories", () -> answers.size() == 1);
        // The next page starts at id 5003.
        assertEquals("3 stories from 5003", stories((ReadableArray) answers.get(0)[0]));

        DrawerLayout drawer = shelf.findViewById(R.id.drawer_layout);
        js.openSideMenu();
        waitFor("side menu open", () -> {
            // Advancing the drawer's scroller on each poll lets its open animation finish.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        js.updateTab("article");
        waitFor("article categories", () -> rowNames(shelf).contains("Interviews"));

        answers.clear();
        js.didPressedActionButton(named("autumn-2024"), answer);
        next(SubscribeActivity.class);
        // The action button on that issue opens the subscribe screen and answers success before
        // the wait-free check.
        assertArrayEquals(new Object[]{null, true}, answers.get(0));
        js.deleteIssue(named("spring-2024"), answer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.DELETE_ALERT_TITLE), shadowOf(dialog).getTitle());
        // Cancelling the delete dialog still answers the call.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("delete answered", () -> answers.size() == 2);
        // an update archives the issue and downloads it again
        js.updateIssue(named("spring-2024"), answer);
        // The update answers at once, before its download ends.
        assertEquals(3, answers.size());
        waitFor("issue downloaded again", () -> "downloaded".equals(lastStatus("spring-2024")));
    }

    @Test
    public void notesOfTheSignedInReaderAreSyncedAfterTheLoadAndAfterAnUnpack() throws Exception {
        Application app = Host.start();
        File notes = app.getFileStreamPath("notes.json");
        // A local note, updated at 2000, that the first sync must push to the server.
        Files.write(notes.toPath(), "[{\"id\":\"n-local\",\"issue_id\":\"101\",\"updated_at\":2000}]".getBytes());
        // The start's auth link opens sign-in, and opening that screen signs the reader in.
        startShelf(new Intent(Intent.ACTION_VIEW, Uri.parse("zenvalin://auth/anna@example.com/secret123")));
        open(SigninActivity.class, next(SigninActivity.class));
        waitFor("notes on the server", () -> StandInServer.get("debug/notes").contains("n-local"));

        // another device saved a note on the issue
        HttpURLConnection put = (HttpURLConnection) new URL(StandInServer.BASE + NOTES + "?issue_id=101&reader_token=" + Reader.getInstance().token).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"notes\":[{\"id\":\"n-other\",\"issue_id\":\"101\",\"updated_at\":3000}]}".getBytes());
        assertEquals(200, put.getResponseCode());
        // Pressing the action button on an issue unpacks it, which syncs that issue's notes again.
        js.didPressedActionButton(named("spring-2024"), answer);
        // Regex over the JSON request log matching the notes path with issue_id 101 anywhere in
        // the query; \\{ escapes the brace and [^}]* skips other query keys.
        String issueNotes = "\",\"path\":\"/" + NOTES + "\",\"query\":\\{[^}]*\"issue_id\":\"101\"";
        // Two PUTs for the issue, one after the load and one after the unpack, with a single GET
        // between them.
        waitFor("issue's notes synced", () -> requests("PUT" + issueNotes) == 2);
        assertEquals(1, requests("GET" + issueNotes));
        // The note saved elsewhere is merged into the local file, and the local one stays on the
        // server.
        assertTrue(new String(Files.readAllBytes(notes.toPath())).contains("n-other"));
        assertTrue(StandInServer.get("debug/notes").contains("n-local"));
    }

    // ---- helpers

    void startShelf(Intent intent) throws Exception {
        // the reader of a new process: signed out, kept in this test's folder
        Reader.getInstance().token = null;
        // Reflection points the private reader file to this test's file folder, keeping its name.
        Field file = Reader.class.getDeclaredField("readerFile");
        file.setAccessible(true);
        file.set(Reader.getInstance(), RuntimeEnvironment.getApplication().getFileStreamPath(((File) file.get(Reader.getInstance())).getName()));
        shelf = open(ShelfActivity.class, intent);
        // Waits until the side menu is built, which marks the end of the start's load.
        waitFor("shelf loaded", () -> loaded(shelf));
        js = shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class);
        // Reports the JS shelf as rendered so the skeleton goes away as in a real start.
        js.loaded();
        if (intent.getData() == null) {
            // the welcome page a first start opens a second later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // Each call takes one started intent off the queue, so the loop discards them and
            // later next() calls see only what the test triggers.
            while (shadowOf(shelf).getNextStartedActivity() != null) {
                // screens the start opened
            }
        }
    }

    /** The start's load has ended: the side menu is built right after its SetState. */
    static boolean loaded(ShelfActivity shelf) {
        // The adapter is set only once the load has sent its state.
        return ((RecyclerView) shelf.findViewById(R.id.recyler_view_side_menu)).getAdapter() != null;
    }

    boolean skeletonShown() {
        return ((ViewGroup) shelf.findViewById(R.id.skeletonFrame)).getChildCount() > 0;
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the screen through create, start and resume; idling afterwards lets posted
        // work run.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        Host.idle();
        return controller.get();
    }

    static Intent next(Class<? extends Activity> screen) throws InterruptedException {
        Intent intent = nextStarted(screen.getSimpleName());
        // Fails when the next started screen is a different class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Intent nextStarted(String what) throws InterruptedException {
        Intent[] found = new Intent[1];
        // The one-element array lets the lambda keep the intent it took, since each
        // getNextStartedActivity call removes it from the queue.
        waitFor(what, () -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Runs the main looper, its clock too, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Sixty seconds of real time. Each pass advances 100 ms of main-looper time, then sleeps
        // 20 ms so background threads such as network calls can progress.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A tap as a user makes it: ButterKnife takes one click per looper pass. */
    static void click(Activity screen, int id) {
        // Idling first lets the previous click's looper pass end, so this click is not dropped.
        Host.idle();
        screen.findViewById(id).performClick();
        Host.idle();
    }

    static ReadableMap named(String name) {
        // An issue as JS passes it, carrying only its name.
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("name", name);
        return map;
    }

    static String stories(ReadableArray stories) {
        // For example, three stories whose first id is 5006 give "3 stories from 5006".
        return stories.size() + " stories from " + ((Number) stories.getMap(0).toHashMap().get("id")).intValue();
    }

    /** The issue's last status sent to JS. */
    static String lastStatus(String name) {
        // Returns null when no IssueEvent for that issue was sent.
        String status = null;
        for (DeviceEventManagerModule.Event event : DeviceEventManagerModule.getEmittedEvents()) {
            if (event.name.equals("IssueEvent") && name.equals(((ReadableMap) event.data).getString("name"))) {
                status = ((ReadableMap) event.data).getString("status");
            }
        }
        return status;
    }

    /** The side menu's rows as the drawer binds them. */
    static List<RecyclerView.ViewHolder> rows(ShelfActivity shelf) {
        RecyclerView list = shelf.findViewById(R.id.recyler_view_side_menu);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Makes and binds one holder per adapter item, so every row is reachable whatever the
            // list has laid out.
            rows.add(adapter.createViewHolder(list, adapter.getItemViewType(i)));
            adapter.bindViewHolder(rows.get(i), i);
        }
        return rows;
    }

    static List<String> rowNames(ShelfActivity shelf) {
        List<String> names = new ArrayList<>();
        for (RecyclerView.ViewHolder row : rows(shelf)) {
            TextView name = row.itemView.findViewById(R.id.side_menu_name);
            // Rows without a name view, such as headers, give "".
            names.add(name == null ? "" : name.getText().toString());
        }
        return names;
    }

    static void setOnline(Application app, boolean online) {
        // Null active network info means no connection; otherwise it is a connected Wi-Fi network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** How many requests in the server's log (JSON) match the pattern. */
    static int requests(String pattern) {
        // Splitting with limit -1 keeps trailing empty parts, so matches count exactly: two
        // matches give three parts, hence 2. The pattern is a regex.
        return StandInServer.get("debug/requests").split(pattern, -1).length - 1;
    }
}
