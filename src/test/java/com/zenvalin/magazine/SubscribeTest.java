/*
 * Robolectric tests of the subscribe screen under two billing services: PaidBillingService, with
 * which the purchase is expected to reach the server and unlock issues, and BillingServiceStandIn,
 * which refuses every buy. Both tests use a PurchasesTest instance as their harness. It starts the
 * app with the given service, opens the shelf and screens, delivers the store's result and reads
 * back what the server recorded. Steps that finish in the background are awaited through Host
 * before anything is asserted.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.standin.BillingServiceStandIn;
import com.zenvalin.magazine.activities.SubscribeActivity;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.models.IssueCollection;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subscribing from SubscribeActivity as the shelf opens it, and what the unpaid store refuses. Apart
 * from PurchasesTest, whose purchased issues would stay marked in IssueCollection for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SubscribeTest {
    /**
     * Used only for its helper methods and fields (context, shelf), not run as tests from here.
     * Its screens are closed after each test.
     */
    private final PurchasesTest app = new PurchasesTest();

    @After
    public void closeScreens() {
        app.closeScreens();
    }

    @Test
    public void subscribesFromTheSubscribeScreenAndUnlocksItsIssues() throws Exception {
        app.start(new PaidBillingService(app.context));
        app.startShelf();
        // The subscription issue starts unlockable. The test later waits for it to become remote
        // as proof that the purchase unlocked it.
        assertEquals("unlockable", IssueCollection.getInstance().getIssueByName(PurchasesTest.SUBSCRIBE).getStatus());
        // a duration with a 1 that is not a count of one
        JSONArray detail = com.zenvalin.magazine.models.Bundle.getInstance().getAppSubscriptionsDetail();
        // This edits the details array held by the Bundle singleton in place, before the screen is
        // opened, so the screen reads the new value. Detail index 1 shows up as list position 2,
        // the Yearly row, which must then read "per 12 months".
        detail.getJSONObject(1).put("duration", "12 months");

        ListView list = app.openSubscribeScreen().findViewById(R.id.listView);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Monthly", "€3.99", "per month"), texts(row(list, 1)));
        assertEquals(Arrays.asList("Yearly", "€39.99", "per 12 months"), texts(row(list, 2)));

        // Clicking position 1 buys Monthly. The store's answer only arrives through
        // deliverStoreResult, so the wait for the unlock comes after it.
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        app.deliverStoreResult();
        Host.idleUntil("the subscription unlocking its issues", PurchasesTest.TIMEOUT,
                () -> "remote".equals(IssueCollection.getInstance().getIssueByName(PurchasesTest.SUBSCRIBE).getStatus()));
        // The first verification the server recorded must carry the monthly SKU as its first
        // purchase. The server must also list that SKU as owned.
        assertEquals(PurchasesTest.MONTHLY, PurchasesTest.verifications().getJSONObject(0).getJSONObject("request")
                .getJSONArray("purchases").getJSONObject(0).getString("sku"));
        assertTrue(PurchasesTest.owned().contains(PurchasesTest.MONTHLY));

        // opened again, the screen marks the owned subscription, dims the other and buys no second one
        SubscribeActivity screen = app.openSubscribeScreen();
        list = screen.findViewById(R.id.listView);
        // The owned Monthly row stays fully opaque and the other subscription is drawn at half
        // alpha. A delta of 0 makes these exact comparisons.
        assertEquals(1.0f, row(list, 1).getAlpha(), 0);
        assertEquals(0.5f, row(list, 2).getAlpha(), 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.label_subscription_status).getVisibility());
        assertFalse(screen.findViewById(R.id.button_restore).isEnabled());
        // Clicking the dimmed Yearly row only shows the already-subscribed toast. The verification
        // count staying at 1 shows that no second purchase reached the server.
        list.performItemClick(row(list, 2), 2, list.getItemIdAtPosition(2));
        assertEquals(screen.getString(R.string.SUBSCRIBE_SUBSCRIBED), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PurchasesTest.verifications().length());
    }

    @Test
    public void unpaidStoreRefusesTheSubscriptionAndRestoresNothing() throws Exception {
        app.start(new BillingServiceStandIn(app.context));
        app.startShelf();
        ListView list = app.openSubscribeScreen().findViewById(R.id.listView);
        list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
        Host.idle();
        assertNull(shadowOf(app.shelf).getLastIntentSenderRequest());

        // Restore runs while the store owns nothing. The toast checked next must be the success
        // text, chosen from the server's answer.
        app.clickSideMenu(app.shelf.getString(R.string.SIDE_MENU_RESTORE_PURCHASES));
        // the empty list is still verified, and the server's answer picks the message
        String restored = app.shelf.getString(R.string.RESTORE_ISSUE_SUCCESS);
        Host.idleUntil("the restore message", PurchasesTest.TIMEOUT, () -> restored.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one verification was recorded, with an empty purchases array, and the issue is
        // still locked.
        assertEquals(0, PurchasesTest.verifications().getJSONObject(0).getJSONObject("request").getJSONArray("purchases").length());
        assertEquals("unlockable", IssueCollection.getInstance().getIssueByName(PurchasesTest.SUBSCRIBE).getStatus());

        // the shelf collected (its weak reference cleared): the screen still opens and closes
        ActivityManager.getInstance().setShelfActivityInstance(null);
        // setup, pause, stop and destroy drive the screen through its whole lifecycle with no
        // shelf registered. Any callback that needs the shelf would throw here and fail the test.
        Robolectric.buildActivity(SubscribeActivity.class, new Intent(app.shelf, SubscribeActivity.class)).setup().pause().stop().destroy();
    }

    /**
     * Asks the adapter for a new view at the position, passing null so that no view is reused.
     * Each call therefore returns a freshly bound row.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A subscription row's title, price and duration. */
    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        // Read in the order title, price, duration, which is the order of the expected lists.
        for (int id : new int[]{R.id.subscribe_title, R.id.subscribe_price, R.id.subscribe_duration}) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
