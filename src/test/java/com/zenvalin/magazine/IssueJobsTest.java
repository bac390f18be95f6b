/*
 * Drives the shelf's issue actions end to end. Each test calls Host.start, then startShelf, which
 * builds ShelfActivity, waits for its second SetState event with issues in it, takes the
 * ReactManager module as js and clears what the start left behind. A test then presses an issue
 * through js and idles the main looper until the recorded DeviceEventManagerModule events show the
 * status it expects. Statuses and progress are read back from those events, and files from the
 * issue's folder under ApplicationManager's files dir. IssueRulesTest reuses the static helpers,
 * and startShelf through an instance.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.IssueActivity;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.activities.SubscribeActivity;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.PageManager;
import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.models.IssueCollection;
import com.zenvalin.react.ReactManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shelf's issue jobs as the JS shelf starts them through ReactManager, against the stand-in server:
 * download, read, update, delete and the lock rules' actions.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IssueJobsTest {
    /**
     * Issue names the tests look up in IssueCollection and send as the "name" field to
     * ReactManager; the loaded shelf must hold all four.
     */
    static final String FREE = "spring-2024";
    static final String PAID = "summer-2024";
    static final String SUBSCRIBE = "autumn-2024";
    static final String OPTIN = "members-2024";
    /**
     * Milliseconds for each idleUntil wait; startShelf waits up to 60 s instead.
     */
    static final long TIMEOUT = 30_000;

    private ActivityController<ShelfActivity> controller;
    private ShelfActivity shelf;
    /**
     * Package-private so IssueRulesTest can press buttons through it; it is only set once
     * startShelf has run.
     */
    ReactManager js;
    /**
     * The tests read results from emitted events and dialogs, so the callback does nothing.
     */
    private final Callback ignored = args -> { };

    @After
    public void closeShelf() {
        // a shelf left alive would still get the EventBus events of the next test
        if (controller != null) {
            // Undoes setup's create, start and resume in reverse order.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void downloadsFreeIssueAndAsksForConnectionWhenOffline() {
        Host.start();
        startShelf();
        ConnectivityManager connectivity = shelf.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // With no active network the press must stop at the dialog: the issue stays "remote" and
        // no IssueEvent is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        js.didPressedActionButton(named(FREE), ignored);
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.INTERNET_CONNECTION_UNAVAILABLE_TITLE), shadowOf(dialog).getTitle());
        assertEquals("remote", IssueCollection.getInstance().getIssueByName(FREE).getStatus());
        assertTrue(statuses(FREE).isEmpty());
        dialog.dismiss();

        shadowOf(connectivity).setActiveNetworkInfo(online);
        js.didPressedActionButton(named(FREE), ignored);
        // The download and unzip finish off the main looper, so the loop idles and polls every 20
        // ms until the last status is "downloaded".
        Host.idleUntil("the issue downloaded", TIMEOUT, () -> "downloaded".equals(lastStatus(FREE)));

        // statuses drops repeats, so the many progress updates sent with one status count as one
        // entry.
        assertEquals(Arrays.asList("connecting", "downloading", "extracting", "downloaded"), statuses(FREE));
        // each event carries the progress its notification was posted with: the unzip rises to 100
        List<Integer> progresses = progresses(FREE);
        assertEquals(100, (int) progresses.get(progresses.size() - 1));
        // A value under 100 shows progress was reported along the way, not only at the end.
        assertTrue(progresses.toString(), progresses.stream().anyMatch(progress -> progress < 100));
        File folder = issueFolder(FREE);
        for (String file : new String[]{"book.json", "index.html", "page1.html", "page2.html", "page3.html"}) {
            assertTrue(file, new File(folder, file).isFile());
        }
        // The package lies beside the issue's folder as <name>.zip and is gone once extracted.
        assertFalse(new File(folder.getParentFile(), FREE + ".zip").exists());
        // 101 is this issue's id, the same one the read test finds in the ISSUE_ID extra.
        assertEquals(3, PageManager.getInstance().getPagesByIssueId(101L).size());
        assertEquals("Cover story", PageManager.getInstance().getPagesByIssueId(101L).get(0).getPageTitle());
    }

    @Test
    public void readsDownloadedIssueAndToastsBrokenBook() throws Exception {
        Host.start();
        // Placed before startShelf so the loading shelf finds the folder and marks the issue
        // "downloaded" without a download.
        placeIssue(FREE, "{\"title\":\"Spring 2024\",\"orientation\":\"portrait\",\"contents\":[\"page1.html\",\"page2.html\"]}");
        startShelf();
        assertEquals("downloaded", IssueCollection.getInstance().getIssueByName(FREE).getStatus());

        js.didPressedActionButton(named(FREE), ignored);
        Intent read = started();
        assertEquals(IssueActivity.class.getName(), read.getComponent().getClassName());
        JSONObject book = new JSONObject(read.getStringExtra("com.zenvalin.magazine.BOOK_JSON_KEY"));
        assertEquals("page2.html", book.getJSONArray("contents").getString(1));
        assertEquals(FREE, read.getStringExtra("com.zenvalin.magazine.BOOK_NAME"));
        assertEquals("101", read.getStringExtra("com.zenvalin.magazine.ISSUE_ID"));
        // Opening sends "opening" and then puts the status back to "downloaded".
        assertEquals(Arrays.asList("opening", "downloaded"), statuses(FREE));

        // Truncated JSON makes the book fail to parse; the events are cleared so the statuses
        // below come from this press only.
        write(new File(issueFolder(FREE), "book.json"), "{\"title\": ");
        DeviceEventManagerModule.clearEmittedEvents();
        js.didPressedActionButton(named(FREE), ignored);
        String failed = shelf.getString(R.string.ISSUE_OPENING_FAILED_MESSAGE);
        Host.idleUntil("the error toast", TIMEOUT, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("opening", "downloaded"), statuses(FREE));
        // A broken book starts no screen.
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void updatesIssueNewerThanTheKeptOne() throws Exception {
        Host.start();
        placeIssue(FREE, "{\"title\":\"Old\",\"contents\":[\"old.html\"]}");
        // A kept time of 1 is older than the issue's, so the shelf flags an update; save persists
        // it before startShelf reads it.
        IssueCollection.getInstance().getShelfStatus().setLastUpdatedForIssue(1, FREE);
        IssueCollection.getInstance().getShelfStatus().save();
        startShelf();

        js.didPressedActionButton(named(FREE), ignored);
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.UPDATE_ALERT_TITLE), shadowOf(dialog).getTitle());
        // The negative button of the update alert is the one that takes the update path.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil("the issue downloaded again", TIMEOUT, () -> "downloaded".equals(lastStatus(FREE)));

        // An update first puts the issue back to "remote" and then goes through the full download.
        assertEquals(Arrays.asList("remote", "connecting", "downloading", "extracting", "downloaded"), statuses(FREE));
        // old.html is gone, so the folder was replaced, not merged with the new package.
        assertFalse(new File(issueFolder(FREE), "old.html").exists());
        assertEquals("page1.html", new JSONObject(read(new File(issueFolder(FREE), "book.json"))).getJSONArray("contents").get(0));
        assertFalse(IssueCollection.getInstance().getIssueByName(FREE).isUpdateAvailable());
        // After the update the kept time is no longer the 1 set above but the value asserted here.
        assertEquals(1709280000L, IssueCollection.getInstance().getShelfStatus().lastUpdatedForIssue(FREE));
    }

    @Test
    public void deletesIssueAfterConfirmation() {
        Host.start();
        startShelf();
        js.didPressedActionButton(named(FREE), ignored);
        Host.idleUntil("the issue downloaded", TIMEOUT, () -> "downloaded".equals(lastStatus(FREE)));
        // Cleared so the "remote" waited for below can only come from the delete.
        DeviceEventManagerModule.clearEmittedEvents();

        js.deleteIssue(named(FREE), ignored);
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.DELETE_ALERT_TITLE), shadowOf(dialog).getTitle());
        // Nothing is removed until the delete is confirmed.
        assertTrue(issueFolder(FREE).exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil("the issue deleted", TIMEOUT, () -> "remote".equals(lastStatus(FREE)));

        assertFalse(issueFolder(FREE).exists());
        assertTrue(PageManager.getInstance().getPagesByIssueId(101L).isEmpty());
        assertEquals("remote", IssueCollection.getInstance().getIssueByName(FREE).getStatus());
    }

    @Test
    public void lockedIssuesLeadToPurchaseSubscribeScreenOrSignIn() {
        Host.start();
        startShelf();
        // With no purchases or sign-in, the paid issue can be bought, while the subscription and
        // opt-in issues are locked.
        assertEquals("purchasable", IssueCollection.getInstance().getIssueByName(PAID).getStatus());
        assertEquals("unlockable", IssueCollection.getInstance().getIssueByName(SUBSCRIBE).getStatus());
        assertEquals("unlockable", IssueCollection.getInstance().getIssueByName(OPTIN).getStatus());

        // the store stand-in refuses the purchase: the status comes back
        js.didPressedActionButton(named(PAID), ignored);
        // The purchase result comes back from BillingServiceStandIn asynchronously, so the test
        // waits for two distinct statuses.
        Host.idleUntil("the purchase ended", TIMEOUT, () -> statuses(PAID).size() >= 2);
        assertEquals(Arrays.asList("purchasing", "purchasable"), statuses(PAID));

        js.didPressedActionButton(named(SUBSCRIBE), ignored);
        // The subscription issue opens SubscribeActivity and sends no status, as the last
        // assertion checks.
        assertEquals(SubscribeActivity.class.getName(), started().getComponent().getClassName());

        js.didPressedActionButton(named(OPTIN), ignored);
        Intent signin = started();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        // The default passed is true, so false proves the extra was set to false.
        assertFalse(signin.getBooleanExtra("isRedeemCode", true));
        assertTrue(statuses(SUBSCRIBE).isEmpty() && statuses(OPTIN).isEmpty());
    }

    @Test
    public void failedDownloadOrUnzipPutsTheIssueBackAndToasts() throws Exception {
        Host.start();
        // the package can't be written: a folder stands where it goes
        File blockedPackage = new File(ApplicationManager.getInstance().getFilesDir(), FREE + ".zip");
        new File(blockedPackage, "x").mkdirs();
        startShelf();
        Issue issue = IssueCollection.getInstance().getIssueByName(FREE);

        js.didPressedActionButton(named(FREE), ignored);
        String notFound = shelf.getString(R.string.ERROR_DOWNLOAD_TASK_FILE_NOT_FOUND);
        Host.idleUntil("the download error toast", TIMEOUT, () -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        // The failure happens before extraction, so no "extracting" step appears and the issue
        // goes straight back to "remote".
        assertEquals(Arrays.asList("connecting", "downloading", "remote"), statuses(FREE));
        assertEquals("remote", issue.getStatus());
        assertFalse(issue.isDownloading());

        // the package can't be unzipped: a file stands where the issue's folder goes
        new File(blockedPackage, "x").delete();
        // The child goes first because File.delete removes only an empty directory.
        blockedPackage.delete();
        // An empty file where the issue's folder should be makes the unzip fail; write creates the
        // files dir if needed.
        write(issueFolder(FREE), "");
        // the error reloads the shelf
        Host.idleUntil("the shelf reloaded", TIMEOUT, () -> Host.lastEvent("SetState") != null);
        // The reload replaced the shelf's issues, so the issue is looked up again.
        Issue reloaded = IssueCollection.getInstance().getIssueByName(FREE);
        DeviceEventManagerModule.clearEmittedEvents();
        js.didPressedActionButton(named(FREE), ignored);
        String ioError = shelf.getString(R.string.ERROR_DOWNLOAD_TASK_IO);
        Host.idleUntil("the unzip error toast", TIMEOUT, () -> ioError.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("connecting", "downloading", "extracting", "remote"), statuses(FREE));
        assertEquals("remote", reloaded.getStatus());
        assertFalse(reloaded.isDownloading());
        assertFalse(issueFolder(FREE).exists());
        // A failed unzip leaves neither the folder nor the package behind.
        assertFalse(blockedPackage.exists());
    }

    void startShelf() {
        // setup takes the activity through create, start and resume, which begins the React start.
        controller = Robolectric.buildActivity(ShelfActivity.class).setup();
        shelf = controller.get();
        // The React start sends the issues kept so far, the shelf sends them again once manifest and purchases are in.
        Host.idleUntil("the shelf's issues", 60_000, () -> {
            List<DeviceEventManagerModule.Event> states = new ArrayList<>();
            for (DeviceEventManagerModule.Event event : DeviceEventManagerModule.getEmittedEvents()) {
                if (event.name.equals("SetState")) {
                    states.add(event);
                }
            }
            return states.size() >= 2 && ((ReadableMap) states.get(states.size() - 1).data).getArray("issues").size() > 0;
        });
        // The module exists only after the React start, which is why this follows the wait.
        js = shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class);
        js.loaded();
        // Each call takes one intent off the queue; emptying it lets started() see only screens
        // opened by the test's own press.
        while (shadowOf(shelf).getNextStartedActivity() != null) {
            // screens the start opened
        }
        // From here on the recorded events belong to the test alone.
        DeviceEventManagerModule.clearEmittedEvents();
    }

    /** The next screen the shelf started, once it did. */
    Intent started() {
        // A one-element array lets the lambda keep the intent it takes, as a lambda can't assign a
        // local.
        Intent[] next = new Intent[1];
        // The intent is taken inside the condition because each getNextStartedActivity call
        // removes it from the queue.
        Host.idleUntil("a screen started", TIMEOUT, () -> (next[0] = shadowOf(shelf).getNextStartedActivity()) != null);
        return next[0];
    }

    static ReadableMap named(String name) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("name", name);
        return map;
    }

    static File issueFolder(String name) {
        return new File(ApplicationManager.getInstance().getFilesDir(), name);
    }

    /** The statuses the JS shelf was sent for the issue, repeats dropped. */
    static List<String> statuses(String name) {
        List<String> statuses = new ArrayList<>();
        for (ReadableMap issue : events("IssueEvent", name)) {
            String status = issue.getString("status");
            // For example, downloading, downloading, extracting gives downloading, extracting; a
            // status that returns after a different one is kept.
            if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status)) {
                statuses.add(status);
            }
        }
        return statuses;
    }

    static String lastStatus(String name) {
        List<String> statuses = statuses(name);
        // Null when the issue has had no IssueEvent since the last clear.
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
    }

    static List<Integer> progresses(String name) {
        List<Integer> progresses = new ArrayList<>();
        for (ReadableMap issue : events("ProgressEvent", name)) {
            progresses.add(issue.getInt("progress"));
        }
        return progresses;
    }

    private static List<ReadableMap> events(String event, String name) {
        List<ReadableMap> found = new ArrayList<>();
        for (DeviceEventManagerModule.Event sent : DeviceEventManagerModule.getEmittedEvents()) {
            // Both the event name and the payload's "name" field must match, so one issue's events
            // never mix with another's.
            if (sent.name.equals(event) && name.equals(((ReadableMap) sent.data).getString("name"))) {
                found.add((ReadableMap) sent.data);
            }
        }
        return found;
    }

    /** An issue as a finished download leaves it: its book.json and pages in its folder. */
    static void placeIssue(String name, String bookJson) throws IOException {
        File folder = issueFolder(name);
        write(new File(folder, "book.json"), bookJson);
        // old.html lets the update test see the old folder go, and page1 and page2 match the
        // contents of the books the tests place.
        for (String page : new String[]{"old.html", "page1.html", "page2.html"}) {
            write(new File(folder, page), "<html><head><title>" + page + "</title></head><body>Text</body></html>");
        }
    }

    static void write(File file, String text) throws IOException {
        // Creates the issue's folder, or the files dir, before the write; Files.write creates or
        // truncates the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
