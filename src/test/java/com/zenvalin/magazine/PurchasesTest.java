/*
 * Runs purchases end to end. The app's billing code talks to a PaidBillingService, ReactManager
 * calls stand in for the JS shelf's button presses, and the server's debug/purchases report shows
 * what was verified and what is owned. start must come before startShelf, because the store is
 * made before the app and its context is attached only after Host.start. startShelf keeps the
 * shelf's loaded state and clears the emitted events, so issueInState and lastStatus see that
 * state and what came after it. Every activity built goes into controllers, and closeScreens tears
 * each one down after a test.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.standin.BillingServiceStandIn;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.activities.SubscribeActivity;
import com.zenvalin.magazine.models.IssueCollection;
import com.zenvalin.magazine.utils.settings.AppConfiguration;
import com.zenvalin.react.ReactManager;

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
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Buying an issue and restoring purchases, from the shelf through InAppManager to the billing
 * stand-in (the tests' paid store) and the stand-in server's verify_multi and purchases. Its helpers
 * serve SubscribeTest too.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchasesTest {
    static final String ISSUE_PRODUCT = "com.zenvalin.magazine.issue.summer2024";
    static final String MONTHLY = "com.zenvalin.magazine.sub.monthly";
    static final String PAID = "summer-2024";
    static final String SUBSCRIBE = "autumn-2024";
    static final long TIMEOUT = 30_000;

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    final LaterContext context = new LaterContext();
    ShelfActivity shelf;
    private ReadableMap shelfState;
    private ReactManager js;
    /**
     * A callback for JS calls whose answers the tests do not check.
     */
    private final Callback ignored = args -> { };

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void buysIssueAtStorePriceAndDownloadsItOnceVerified() throws Exception {
        start(new PaidBillingService(context));
        startShelf();
        // The price and status come from the state the shelf sent when it loaded, which startShelf
        // saved.
        ReadableMap shown = issueInState(PAID);
        assertEquals("€2.99", shown.getString("price"));
        assertEquals("purchasable", shown.getString("status"));

        js.didPressedActionButton(named(PAID), ignored);
        // The press sends the shelf a purchasing status before the store's screen has returned
        // anything.
        assertEquals("purchasing", lastStatus(PAID));
        deliverStoreResult();
        String done = shelf.getString(R.string.ISSUE_PURCHASE_SUCCESSFUL_MESSAGE);
        // The toast and the collection's status change only after the server has verified the
        // purchase, so both are waited for rather than read at once.
        Host.idleUntil("the purchase verified", TIMEOUT, () -> done.equals(ShadowToast.getTextOfLatestToast()));
        Host.idleUntil("the issue purchased", TIMEOUT, () -> "purchased".equals(IssueCollection.getInstance().getIssueByName(PAID).getStatus()));

        // The first verification the server logged; its request lists the purchase the app sent,
        // with the store's product id and the state the app gave it.
        JSONObject sent = verifications().getJSONObject(0).getJSONObject("request").getJSONArray("purchases").getJSONObject(0);
        assertEquals(ISSUE_PRODUCT, sent.getString("sku"));
        assertEquals("PurchasedSuccessfully", sent.getString("state"));
        assertTrue(owned().contains(ISSUE_PRODUCT));

        // Clearing the events lets lastStatus see only what the second press causes: a purchased
        // issue's button downloads it.
        DeviceEventManagerModule.clearEmittedEvents();
        js.didPressedActionButton(named(PAID), ignored);
        Host.idleUntil("the issue downloaded", TIMEOUT, () -> "downloaded".equals(lastStatus(PAID)));
    }

    @Test
    public void restoreUnlocksWhatTheStoreOwns() throws Exception {
        PaidBillingService store = new PaidBillingService(context);
        start(store);
        startShelf();
        // The store owns both products before the restore is asked for, so one restore finds the
        // issue and the monthly subscription together.
        store.setOwned(ISSUE_PRODUCT);
        store.setOwned(MONTHLY);

        clickSideMenu(shelf.getString(R.string.SIDE_MENU_RESTORE_PURCHASES));
        String restored = shelf.getString(R.string.RESTORE_ISSUE_SUCCESS);
        Host.idleUntil("the restore message", TIMEOUT, () -> restored.equals(ShadowToast.getTextOfLatestToast()));
        // The subscription unlocks the issue that needs one, which shows as remote, while the
        // bought issue shows as purchased.
        Host.idleUntil("the issues unlocked", TIMEOUT, () -> "purchased".equals(IssueCollection.getInstance().getIssueByName(PAID).getStatus())
                && "remote".equals(IssueCollection.getInstance().getIssueByName(SUBSCRIBE).getStatus()));

        JSONArray sent = verifications().getJSONObject(0).getJSONObject("request").getJSONArray("purchases");
        // Both owned products go to the server in a single verification request.
        assertEquals(2, sent.length());
        assertTrue(owned().contains(ISSUE_PRODUCT) && owned().contains(MONTHLY));
    }

    /**
     * Host.start with the store. The store is made before the app, and asking the instrumentation
     * for a context would create the app before the store is registered, so it gets the app's
     * context only once the app is there.
     */
    void start(BillingServiceStandIn store) {
        Host.start(store);
        context.attach();
    }

    /**
     * A ContextWrapper with no base context until attach; any call that reaches the base before
     * then fails, since ContextWrapper forwards every call to it.
     */
    static class LaterContext extends ContextWrapper {
        LaterContext() {
            super(null);
        }

        void attach() {
            // Hooks the wrapper to the application, which exists only once Host.start has run.
            attachBaseContext(RuntimeEnvironment.getApplication());
        }
    }

    void startShelf() {
        ActivityController<ShelfActivity> controller = Robolectric.buildActivity(ShelfActivity.class).setup();
        controllers.add(controller);
        shelf = controller.get();
        // Waits up to a minute, with Host.shelfLoaded deciding when the shelf has its issues.
        Host.idleUntil("the shelf's issues", 60_000, Host::shelfLoaded);
        shelfState = Host.lastEvent("SetState");
        js = shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class);
        // Screens started during startup are taken off the queue, so later reads of
        // getNextStartedActivity see only screens the test's own steps open.
        while (shadowOf(shelf).getNextStartedActivity() != null) {
            // screens the start opened
        }
        DeviceEventManagerModule.clearEmittedEvents();
    }

    /** The subscribe screen as the JS shelf opens it. */
    SubscribeActivity openSubscribeScreen() {
        // The shelf must start exactly the subscribe screen next, or the assertion fails.
        js.openSubscriptions(ignored);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SubscribeActivity> controller = Robolectric.buildActivity(SubscribeActivity.class, intent).setup();
        controllers.add(controller);
        Host.idle();
        return controller.get();
    }

    /** What the paid store's buy screen returns, delivered to the shelf that started it. */
    void deliverStoreResult() {
        // The shelf has to launch the buy intent sender first, otherwise there is no request to
        // read.
        Host.idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(shelf).getLastIntentSenderRequest();
        assertNotNull("the store's buy screen", request);
        // The RoboIntentSender wraps the PendingIntent that buyIntent made, and its saved Intent
        // carries the purchase extras. The Intent goes back to the shelf with RESULT_OK and the
        // request code the shelf itself used, as the store's screen would return it.
        Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(shelf).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }

    private ReadableMap issueInState(String name) {
        // Searches the snapshot saved by startShelf, not the live shelf; an issue that is missing
        // fails the test.
        ReadableArray issues = shelfState.getArray("issues");
        for (int i = 0; i < issues.size(); i++) {
            if (name.equals(issues.getMap(i).getString("name"))) {
                return issues.getMap(i);
            }
        }
        throw new AssertionError(name + " not on the shelf");
    }

    /**
     * The JS shelf names an issue by its name alone.
     */
    private static ReadableMap named(String name) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("name", name);
        return map;
    }

    /** The last status the JS shelf was sent for the issue. */
    private static String lastStatus(String name) {
        // Events are scanned in the order they were sent and the last match wins; null means no
        // status was sent for that issue since the events were last cleared.
        String status = null;
        for (DeviceEventManagerModule.Event sent : DeviceEventManagerModule.getEmittedEvents()) {
            if (sent.name.equals("IssueEvent") && name.equals(((ReadableMap) sent.data).getString("name"))) {
                status = ((ReadableMap) sent.data).getString("status");
            }
        }
        return status;
    }

    void clickSideMenu(String title) {
        View[] found = new View[1];
        // The search repeats until the text shows up in the view tree; the found view is kept in
        // the one-slot array for use after the wait.
        Host.idleUntil("side menu entry " + title, TIMEOUT, () -> (found[0] = Host.findText(shelf.getWindow().getDecorView(), title)) != null);
        View row = found[0];
        // The text view itself may have no click listener, so the walk climbs to the nearest
        // ancestor that has one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    static JSONArray verifications() throws Exception {
        return new JSONObject(StandInServer.get("debug/purchases")).getJSONArray("verifications");
    }

    /** What the server says this reader's device owns. */
    static String owned() throws Exception {
        JSONObject owned = new JSONObject(StandInServer.get("debug/purchases")).getJSONObject("owned");
        // The list is keyed by app and user id; it comes back as JSON text, so contains is a plain
        // text search on it.
        return owned.getJSONArray("magazine-demo|" + AppConfiguration.getUserId()).toString();
    }
}
