/*
 * Drives the shelf's entry points from a fresh app start: side menu rows, the account button, deep
 * links, opened pushes and the tutorial overlay. Each test opens the shelf through the ShelfTest
 * instance in screens and reads what it starts or sends to JS through ShelfTest's static helpers.
 * Some tests restart the shelf after editing one property of the encrypted bundle that the first
 * start kept. Those tests then go offline, so the restart builds from the edited bundle. Screens
 * are closed after each test, and mid-test before any restart.
 */
package com.zenvalin.magazine;

import static com.zenvalin.magazine.ShelfTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.standin.PushDeliveryStandIn;
import com.zenvalin.magazine.activities.*;
import com.zenvalin.magazine.managers.EncryptManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The shelf's entries (issue 6) from the app's start: side menu, account button, links, pushes, tutorial. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfEntriesTest {
    /**
     * File name of the encrypted bundle an earlier start keeps; keepBundle reads and rewrites it
     * in place.
     */
    private static final String KEPT_BUNDLE = "RidpaDDqJv5AcXzso7VYYg";

    /**
     * Holds the per-test state the instance helpers need (controllers, shelf, js), so startShelf
     * and closeScreens are called through it rather than statically.
     */
    final ShelfTest screens = new ShelfTest();

    @After
    public void closeScreens() {
        screens.closeScreens();
    }

    @Test
    public void sideMenuEntriesAndTheAccountButtonOpenTheirScreens() throws Exception {
        Application app = Host.start();
        screens.startShelf(new Intent());
        ShelfActivity shelf = screens.shelf;
        // Blank names are rows without a side_menu_name view, such as headers. "Subscribe" appears
        // at both index 3 and index 9.
        assertEquals(Arrays.asList("", "About", "Visit us", "Subscribe", "Restore purchases", "Contact us", "Redeem code",
                "Terms of service", "Privacy policy", "Subscribe", "", "All categories",
                "Culture", "Science", "Travel"), rowNames(shelf));
        // Indexed like the row list above: a class means tapping that row must start that screen.
        // A null row starts something else or nothing, and rows 2, 4 and 5 are checked one by one
        // below.
        Class<?>[] opens = {null, InfoActivity.class, null, SubscribeActivity.class, null, null, RedeemActivity.class,
                TermsAndPrivacyActivity.class, PrivacyAndPolicyActivity.class, AppMessageActivity.class};
        // Only rows 1 to 9 are tapped here; the category rows from 11 on send events to JS instead
        // of starting screens.
        for (int row = 1; row < opens.length; row++) {
            if (opens[row] != null) {
                tap(shelf, row);
                assertEquals(opens[row].getName(), nextStarted("row " + row).getComponent().getClassName());
            }
        }
        // the site, the store's answer (PurchasesTest), an e-mail
        tap(shelf, 2);
        // Row 2 starts a view of the site's about page rather than an activity class.
        assertEquals(Uri.parse(StandInServer.BASE + "pages/about.html"), nextStarted("the site").getData());
        tap(shelf, 4);
        // Restore answers with a toast, and the wait polls until either message is the latest one.
        waitFor("restore's answer", () -> Arrays.asList("No purchases to restore.", "Your purchases have been restored.")
                .contains(ShadowToast.getTextOfLatestToast()));
        tap(shelf, 5);
        // The started intent is a chooser that carries the mail intent under EXTRA_INTENT, so the
        // recipient is read from the inner one.
        Intent mail = nextStarted("the e-mail").getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"readers@magazine.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Row 13 is "Science" in the list above, so the CategoryEvent sent to JS must carry that
        // title.
        tap(shelf, 13);
        assertEquals("Science", lastEvent("CategoryEvent"));
        // Switching tab rebuilds the category rows, so the "Interviews" row's index is looked up
        // by name rather than fixed.
        screens.js.updateTab("article");
        waitFor("article categories", () -> rowNames(shelf).contains("Interviews"));
        tap(shelf, rowNames(shelf).indexOf("Interviews"));
        waitFor("category's stories", () -> "Interviews".equals(lastEvent("CategoryEvent")));
        // The tapped category's stories reach JS as an ArticlesEvent, here with three articles.
        assertEquals(3, ((ReadableMap) lastEvent("ArticlesEvent")).getArray("articles").size());
        shelf.findViewById(R.id.b_account).performClick();
        next(SigninActivity.class);

        // a kept bundle that enables rating adds Rate
        screens.closeScreens();
        // Offline after the edit, the next start cannot fetch a fresh bundle and builds the menu
        // from the kept one, which now enables rating.
        keepBundle(app, "app_rating_options", new JSONObject().put("enabled", true));
        setOnline(app, false);
        screens.startShelf(new Intent());
        tap(screens.shelf, rowNames(screens.shelf).indexOf("Rate"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        Application app = Host.start();
        // The issue link is in the start intent itself, so the shelf opens the preview of issue
        // 102 with its preview page flag on.
        screens.startShelf(new Intent(Intent.ACTION_VIEW, Uri.parse("zenvalin://issue/102")));
        Intent preview = next(PreviewActivity.class);
        assertEquals("102 true", preview.getStringExtra("issueId") + " " + preview.getBooleanExtra("isShowPreviewPage", false));

        // Later links reach the running shelf as new intents through link().
        link("zenvalin://subscribe");
        next(SubscribeActivity.class);
        link("zenvalin://auth/anna@example.com/secret123");
        // The auth link's two path parts become the JSON login parameters passed to the sign-in
        // screen.
        assertEquals("{\"email\":\"anna@example.com\",\"password\":\"secret123\"}", next(SigninActivity.class).getStringExtra("parameterLogin"));
        link("zenvalin://auth/anna@example.com/12345");
        // This auth link starts no screen at all.
        assertNull(shadowOf(app).getNextStartedActivity());
        link("zenvalin://article/5004");
        assertEquals("https://www.publisher.example/article/5004", next(ModalActivity.class).getStringExtra("url"));
        link("zenvalin://article/5004/x/101");
        // An article link with more path parts opens the preview with the article's page URL
        // rather than the modal.
        assertArrayEquals(new String[]{"https://www.publisher.example/article/5004"}, next(PreviewActivity.class).getStringArrayExtra("previewUrls"));

        // each link is recorded, a sign-in link without its email and password
        screens.closeScreens();
        // Six links were handled, the start's issue link included, and counting occurrences of
        // open_app_url shows each one was recorded once. The count includes the link that started
        // no screen.
        waitFor("the links recorded", () -> StandInServer.get("debug/countly").split("open_app_url", -1).length - 1 == 6);
        // The recorded sign-in links must not carry the password.
        assertFalse(StandInServer.get("debug/countly").contains("secret123"));
    }

    @Test
    public void aKeptBundleWithoutModulesOrWithABadCategoryColourStillBuildsTheShelf() throws Exception {
        Application app = Host.start();
        screens.startShelf(new Intent());
        screens.closeScreens();
        // JSONObject.put with a null value removes the key, so the kept bundle has no app_modules
        // at all.
        keepBundle(app, "app_modules", null);
        keepBundle(app, "app_categories_issues", new JSONArray()
                .put(new JSONObject("{\"id\":1,\"title\":\"Culture\",\"color\":\"\"}"))
                .put(new JSONObject("{\"id\":2,\"title\":\"Science\",\"color\":\"#16A085\"}"))
                .put(new JSONObject("{\"id\":3,\"title\":\"Travel\",\"color\":\"sky\"}")));
        setOnline(app, false);
        screens.startShelf(new Intent());
        // the side menu skips the categories without a colour; the tutorial's cutouts are set after the load
        assertEquals(View.GONE, tutorialAfterLoad());
        List<String> rows = rowNames(screens.shelf);
        assertTrue(rows.contains("Science"));
        // "Travel" has the unparsable colour "sky", and it is skipped like "Culture" with its
        // empty colour.
        assertFalse(rows.contains("Culture") || rows.contains("Travel"));
    }

    @Test
    public void anOpenedPushOpensItsLinkOrItsIssueAndIsRecorded() throws Exception {
        Host.start();
        screens.startShelf(new Intent());
        Map<String, String> push = new HashMap<>();
        push.put("c.i", "push-link");
        push.put("c.l", StandInServer.BASE + "pages/about.html");
        // The map is handed to the app as a received push with these data keys.
        PushDeliveryStandIn.deliver(push);
        // A push with a link opens that URL.
        assertEquals(Uri.parse(StandInServer.BASE + "pages/about.html"), nextStarted("the push's link").getData());

        push.clear();
        push.put("c.i", "push-issue");
        push.put("content-available", "1");
        push.put("content-name", "spring-2024");
        // A push with content-available and a content name downloads that issue; the wait follows
        // its IssueEvent statuses to "downloaded".
        PushDeliveryStandIn.deliver(push);
        waitFor("issue downloaded", () -> "downloaded".equals(lastStatus("spring-2024")));

        // Countly sends the events when the shelf ends its session
        screens.closeScreens();
        waitFor("opened pushes recorded", () -> StandInServer.get("debug/countly").contains("push-issue"));
        String countly = StandInServer.get("debug/countly");
        // Both pushes, the link one and the issue one, are recorded as opened notifications.
        assertTrue(countly.contains("open_notification") && countly.contains("push-link"));
    }

    @Test
    public void tutorialShowsOnceWhenTheBundleEnablesItAndHidesOnTouch() throws Exception {
        Application app = Host.start();
        screens.startShelf(new Intent());
        // The default bundle does not enable the tutorial, so it stays hidden after the load.
        assertEquals(View.GONE, tutorialAfterLoad());

        screens.closeScreens();
        keepBundle(app, "app_ui_tutorials", true);
        setOnline(app, false);
        screens.startShelf(new Intent());
        View tutorial = screens.shelf.findViewById(R.id.layoutTutorial);
        // The overlay appears only after a delay, so the wait advances the looper until it is
        // visible.
        waitFor("tutorial", () -> tutorial.getVisibility() == View.VISIBLE);
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        screens.closeScreens();
        screens.startShelf(new Intent());
        // A later start with the same kept bundle no longer shows it, since the tutorial is shown
        // only once.
        assertEquals(View.GONE, tutorialAfterLoad());
    }

    // ---- helpers

    private int tutorialAfterLoad() {
        // Advances three seconds of main-looper time so delayed work on the tutorial has run
        // before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return screens.shelf.findViewById(R.id.layoutTutorial).getVisibility();
    }

    /**
     * Sends a VIEW intent to the first opened controller, which is the shelf after startShelf, as
     * a link arriving while the app runs.
     */
    private void link(String uri) {
        ((ActivityController<ShelfActivity>) screens.controllers.get(0)).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        Host.idle();
    }

    /**
     * Builds fresh row holders, so the click runs the listener the adapter binds for that
     * position.
     */
    private static void tap(ShelfActivity shelf, int row) {
        rows(shelf).get(row).itemView.performClick();
        Host.idle();
    }

    /**
     * Returns the data of the last emitted JS event with that name, or null when none was sent.
     */
    private static Object lastEvent(String name) {
        Object last = null;
        for (DeviceEventManagerModule.Event event : DeviceEventManagerModule.getEmittedEvents()) {
            last = event.name.equals(name) ? event.data : last;
        }
        return last;
    }

    /** The kept bundle as an earlier start left it, with one property changed. */
    private static void keepBundle(Application app, String key, Object value) throws Exception {
        // Needs a file from an earlier start; the decrypted text is the bundle JSON with its
        // settings under "properties".
        JSONObject kept = new JSONObject(EncryptManager.secureDecryptionWithFileInput(app.openFileInput(KEPT_BUNDLE)));
        kept.getJSONObject("properties").put(key, value);
        // The encryption helper reports success as a boolean, so a failed write fails the test
        // here.
        assertTrue(EncryptManager.secureEncryptionWithFileOutput(kept.toString(), app.openFileOutput(KEPT_BUNDLE, Context.MODE_PRIVATE)));
    }
}
