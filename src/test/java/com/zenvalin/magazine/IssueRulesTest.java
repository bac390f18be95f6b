/*
 * Checks the shelf's statuses when the reader has unlocks: before the shelf starts, it redeems two
 * coupons and signs in over HTTP against StandInServer, stores the returned reader data, and
 * places an unbought paid issue on disk. It then starts the shelf through an IssueJobsTest
 * instance, reusing its helpers, checks each issue's status and downloads the bought one.
 */
package com.zenvalin.magazine;

import static com.zenvalin.magazine.IssueJobsTest.FREE;
import static com.zenvalin.magazine.IssueJobsTest.OPTIN;
import static com.zenvalin.magazine.IssueJobsTest.PAID;
import static com.zenvalin.magazine.IssueJobsTest.SUBSCRIBE;
import static com.zenvalin.magazine.IssueJobsTest.TIMEOUT;
import static com.zenvalin.magazine.IssueJobsTest.lastStatus;
import static com.zenvalin.magazine.IssueJobsTest.named;
import static com.zenvalin.magazine.IssueJobsTest.statuses;
import static org.junit.Assert.assertEquals;

import com.zenvalin.magazine.models.IssueCollection;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The lock rules of the shelf's issues once they are unlocked: bought, subscribed, signed in, or on
 * disk. Its own class: the reader's session lives on in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IssueRulesTest {
    private final IssueJobsTest shelf = new IssueJobsTest();

    @Test
    public void boughtSubscribedSignedInOrDownloadedIssuesOpenUp() throws Exception {
        Host.start();
        String user = AppConfiguration.getUserId();
        // Each coupon request carries the app's own user id and no body.
        post("api/app/v1/purchases/coupon?app_id=magazine-demo&user_id=" + user + "&code=SUMMERGIFT24", null);
        post("api/app/v1/purchases/coupon?app_id=magazine-demo&user_id=" + user + "&code=MONTHFREE01", null);
        // The sign-in reply becomes the reader's data before the shelf loads, so the shelf sees a
        // signed-in reader.
        Reader.getInstance().setReaderData(new JSONObject(post("api/app/v1/readers/magazine-demo/signin",
                "{\"email\":\"anna@example.com\",\"password\":\"secret123\",\"user_id\":\"" + user + "\"}")));
        // a paid issue not bought, but on disk
        IssueJobsTest.placeIssue("special-2024", "{\"title\":\"Winter Special\",\"contents\":[\"page1.html\"]}");
        shelf.startShelf();

        // Unlocked issues that aren't on disk show "remote", the paid one shows "purchased", and
        // the placed one "downloaded" though it was never bought.
        assertEquals("remote", IssueCollection.getInstance().getIssueByName(FREE).getStatus());
        assertEquals("purchased", IssueCollection.getInstance().getIssueByName(PAID).getStatus());
        assertEquals("remote", IssueCollection.getInstance().getIssueByName(SUBSCRIBE).getStatus());
        assertEquals("remote", IssueCollection.getInstance().getIssueByName(OPTIN).getStatus());
        assertEquals("downloaded", IssueCollection.getInstance().getIssueByName("special-2024").getStatus());

        // a bought issue downloads
        shelf.js.didPressedActionButton(named(PAID), args -> { });
        Host.idleUntil("the bought issue downloaded", TIMEOUT, () -> "downloaded".equals(lastStatus(PAID)));
        // The first status is "connecting", not "purchasing", so the bought issue skips the
        // purchase.
        assertEquals("connecting", statuses(PAID).get(0));
    }

    /**
     * Returns the reply body as UTF-8 text; sends JSON only when json is not null.
     */
    private static String post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.BASE + path).openConnection();
        connection.setRequestMethod("POST");
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Accepts any 2xx code; for example a 404 throws IOException with "path -> 404".
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException(path + " -> " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }
}
