/*
 * Drives the app under Robolectric against StandInServer, then checks what the server recorded and
 * what the app's singletons hold: the start fetching and encrypting the bundle, offline fallbacks,
 * bundle version specs, the reconnect banner, analytics events, log uploads and account form
 * checks. Each test begins with Host.start() and runs the looper with Host.idle or Host.idleUntil
 * before asserting, because requests and their answers complete asynchronously. The server side is
 * read back through its debug paths by requested and event. The helper intercepted swaps
 * NetworkManager's private apiService field so answers can be altered, and it puts the original
 * back in a finally block. setOnline changes the shadow ConnectivityManager's active network,
 * which the connection checks in these tests observe.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.activities.SignupActivity;
import com.zenvalin.magazine.managers.EncryptManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.utils.settings.AppConfiguration;
import com.zenvalin.react.ReactManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The app's core (issue 5): the start with its settings and kept bundle, the reconnect banner,
 * analytics and logs, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CoreTest {

    /** Bundle's encrypted local file. */
    private static final String KEPT_BUNDLE = "RidpaDDqJv5AcXzso7VYYg";

    @Test
    public void startReadsSettingsAppliesServerBundleAndKeepsItEncrypted() throws Exception {
        Application app = Host.start();
        Robolectric.buildActivity(ShelfActivity.class).setup();
        // Waits up to 30 seconds for the encrypted file to appear, because the fetch and the write
        // finish asynchronously; the idle after it lets any callbacks still posted run before the
        // checks.
        Host.idleUntil("the bundle kept on disk", 30_000, () -> app.getFileStreamPath(KEPT_BUNDLE).isFile());
        Host.idle();

        // settings.json's base_url and app_id make the request
        assertTrue(requested("GET", "api/app/v1/bundle/magazine-demo", "\"store\":\"google\""));
        // Reading the raw bytes as ISO-8859-1 maps each byte to exactly one char, so a plaintext
        // JSON key such as properties would show up as a substring; its absence shows the file is
        // not plain JSON.
        byte[] raw = read(app, KEPT_BUNDLE);
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("properties"));
        // Decrypting the same file must give back parseable JSON, which shows the encrypt and
        // decrypt pair round-trips.
        JSONObject kept = new JSONObject(EncryptManager.secureDecryptionWithFileInput(app.openFileInput(KEPT_BUNDLE)));
        // the asset bundle has no hash: only the server's answer carries one
        assertNotNull(kept.optString("hash", null));
        // A kept hash equal to the live Bundle's shows the singleton was filled from the same
        // server answer that was written to disk.
        assertEquals(kept.getString("hash"), Bundle.getInstance().getHash());
        assertEquals("countly-key-magazine-demo", kept.getJSONObject("properties").getString("countly_app_key"));
    }

    @Test
    public void startOfflineUsesKeptBundleAndTheAssetWhenKeptFileIsUnreadable() throws Exception {
        Application app = Host.start();
        // Starts from the server's own answer, then marks it with a distinctive hash and colour,
        // so the assertions below can only pass if the app read this file.
        JSONObject kept = new JSONObject(StandInServer.get("api/app/v1/bundle/magazine-demo?store=google"));
        kept.put("hash", "kept-earlier");
        kept.getJSONObject("properties").put("app_nav_background_color", "#2E7D32");
        assertTrue(EncryptManager.secureEncryptionWithFileOutput(kept.toString(), app.openFileOutput(KEPT_BUNDLE, Context.MODE_PRIVATE)));
        StandInServer.reset();
        // With no active network the start cannot fetch, so the kept file has to supply the
        // bundle.
        setOnline(app, false);

        ActivityController<ShelfActivity> first = Robolectric.buildActivity(ShelfActivity.class).setup();
        Host.idle();
        assertEquals("kept-earlier", Bundle.getInstance().getHash());
        assertEquals(Color.parseColor("#2E7D32"), Bundle.getInstance().getAppNavBackgroundColor());
        // The first shelf is torn down before the file is damaged, so the next start has to read
        // the file again.
        first.pause().stop().destroy();

        // Cut to less than its IV, then to a broken cipher block: both read as null.
        write(app, Arrays.copyOf(read(app, KEPT_BUNDLE), 12));
        assertNull(EncryptManager.secureDecryptionWithFileInput(app.openFileInput(KEPT_BUNDLE)));
        write(app, new byte[40]);
        assertNull(EncryptManager.secureDecryptionWithFileInput(app.openFileInput(KEPT_BUNDLE)));
        // A stream that is already closed checks that a failing read also gives null rather than
        // an exception.
        FileInputStream closed = app.openFileInput(KEPT_BUNDLE);
        closed.close();
        assertNull(EncryptManager.secureDecryptionWithFileInput(closed));

        // A fresh start with the file unreadable has to fall back to the asset bundle.
        Robolectric.buildActivity(ShelfActivity.class).setup();
        Host.idle();
        // the asset bundle's colour (#14365C) replaces the unreadable file's
        assertEquals(Color.parseColor("#14365C"), Bundle.getInstance().getAppNavBackgroundColor());
    }

    @Test
    public void aKeptBundleColourWithAFractionalChannelReadsAsWhite() throws Exception {
        Application app = Host.start();
        JSONObject kept = new JSONObject(StandInServer.get("api/app/v1/bundle/magazine-demo?store=google"));
        // 125.5 is a fractional channel; the assertion below expects the colour to come out as
        // white, and the start to finish without throwing.
        kept.getJSONObject("properties").put("app_nav_background_color", "rgb(46, 125.5, 50)");
        assertTrue(EncryptManager.secureEncryptionWithFileOutput(kept.toString(), app.openFileOutput(KEPT_BUNDLE, Context.MODE_PRIVATE)));
        // Offline, so the start takes this kept bundle instead of a fresh server answer.
        setOnline(app, false);

        Robolectric.buildActivity(ShelfActivity.class).setup();
        Host.idle();
        assertEquals(Color.WHITE, Bundle.getInstance().getAppNavBackgroundColor());
    }

    @Test
    public void aCaretSpecWithZeroMajorTakesOnlyBundlesOfItsMinorOrPatch() {
        Host.start();
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        Host.idleUntil("the shelf loaded", 30_000, Host::shelfLoaded);

        // ^0.0.3 takes 0.0.3 alone, ^0.2.0 takes 0.2.x from 0.2.0 on
        String[][] refused = {{"^0.0.3", "0.1.3"}, {"^0.2.0", "1.2.5"}};
        // Each pair sets a spec and a version that spec must refuse, then asks the remote loader
        // to update; a refused version must produce no download request.
        for (String[] specAndVersion : refused) {
            Bundle.getInstance().setAppBundleSpec(specAndVersion[0]);
            Bundle.getInstance().setAppBundleVersion(specAndVersion[1]);
            shelf.getRemoteBundleLoader().update();
        }
        // The loop leaves the spec at ^0.2.0, and 0.2.7 falls inside it, so this update must
        // request zenvalin.0.2.7.android.bundle. Waiting for that request also gives any request
        // from the earlier updates time to reach the server before the negative checks.
        Bundle.getInstance().setAppBundleVersion("0.2.7");
        shelf.getRemoteBundleLoader().update();
        Host.idleUntil("the 0.2.7 bundle requested", 30_000, () -> requested("GET", "zenvalin.0.2.7.android.bundle", ""));
        for (String[] specAndVersion : refused) {
            assertFalse(specAndVersion[1], requested("GET", "zenvalin." + specAndVersion[1] + ".android.bundle", ""));
        }
    }

    @Test
    public void reconnectBannerShowsWhileOfflineAndHidesWhenBack() {
        Application app = Host.start();
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        // Asking the React module to log in makes the shelf start SigninActivity, which started
        // then builds from the shelf's recorded intent.
        reactManager(shelf).loginAccount(args -> { });
        SigninActivity signin = started(shelf, SigninActivity.class);
        View banner = signin.findViewById(R.id.layout_reconnect);
        assertEquals(View.GONE, banner.getVisibility());

        setOnline(app, false);
        // The CONNECTIVITY_ACTION broadcast delivers the change to receivers; the banner is only
        // read after the idle has let them run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(signin.getString(R.string.INTERNET_CONNECTION_RECONNECTING_TITLE),
                ((TextView) signin.findViewById(R.id.textview_reconnect)).getText().toString());

        setOnline(app, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void screenAndActionEventsReachCountlyAndLogsReachTheServer() throws Exception {
        Host.start();
        ActivityController<ShelfActivity> controller = Robolectric.buildActivity(ShelfActivity.class).setup();
        JavaOnlyMap banner = new JavaOnlyMap();
        banner.putInt("id", 3);
        banner.putString("action_type", "url");
        // The action points at a page on StandInServer, so the click event's props can be matched
        // by the file name about.html.
        banner.putString("action_value", StandInServer.BASE + "pages/about.html");
        reactManager(controller.get()).tapBanner(banner, args -> { });
        LogManager.getInstance().addLog("warning", "core test warning");
        // Leaving the shelf ends the Countly session, which sends the queued events.
        controller.pause().stop();
        // The user id is what event() matches in each event's segmentation, so records from other
        // starts are skipped.
        String userId = AppConfiguration.getUserId();

        // All three conditions must hold together, since events and logs arrive through separate
        // uploads at different times.
        Host.idleUntil("the events and the log on the server", 30_000,
                () -> event("screen_shelf", userId) != null && event("click_banner", userId) != null
                        && StandInServer.get("debug/logs").contains("core test warning"));
        assertTrue(event("click_banner", userId).getJSONObject("segmentation").getString("props").contains("about.html"));
        JSONArray logs = new JSONArray(StandInServer.get("debug/logs"));
        // The log list can hold uploads from other starts, so only the upload whose first entry
        // carries this payload is checked; later entries in an upload are not looked at.
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            JSONObject entry = log.getJSONArray("log_entries").getJSONObject(0);
            if (entry.getString("payload").equals("core test warning")) {
                assertEquals("magazine-demo", log.getString("app_id"));
                assertEquals(userId, log.getString("user_id"));
                assertEquals("warning", entry.getString("severity"));
            }
        }
    }

    @Test
    public void logsAddedWhileAnUploadIsUnderwayFollowIt() throws Exception {
        Host.start();
        // the first upload's answer comes back on the main looper, after the second log is queued
        LogManager.getInstance().addLog("warning", "first core log");
        LogManager.getInstance().addLog("warning", "second core log");
        Host.idleUntil("both logs on the server", 10_000, () -> {
            String logs = StandInServer.get("debug/logs");
            return logs.contains("first core log") && logs.contains("second core log");
        });

        // an answer without a body ends its upload as well
        intercepted(editing("api/app/v1/logs/", body -> ""), () -> {
            LogManager.getInstance().addLog("warning", "third core log");
            LogManager.getInstance().addLog("warning", "fourth core log");
            Host.idleUntil("the logs after an empty answer", 10_000, () -> StandInServer.get("debug/logs").contains("fourth core log"));
        });
    }

    @Test
    public void accountFormsCheckTheirFieldsAndTheConnectionBeforeAnyRequest() {
        Application app = Host.start();
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        reactManager(shelf).loginAccount(args -> { });
        SigninActivity signin = started(shelf, SigninActivity.class);
        // A domain without a dot, then a five-character password, are each refused with a toast
        // naming the field.
        assertEquals("Please check the field Email.", submit(signin, R.id.button_login, null, "anna@example", "secret123"));
        assertEquals("Please check the field Password.", submit(signin, R.id.button_login, null, "anna@example.com", "12345"));

        reactManager(shelf).signupAccount(args -> { });
        SignupActivity signup = started(shelf, SignupActivity.class);
        // A one-letter first name is refused as well, and the field's name in the message comes
        // from the string resource.
        assertEquals("Please check the field " + signup.getString(R.string.SIGNUP_FIRSTNAME) + ".",
                submit(signup, R.id.button_signup, "A", "new@example.com", "secret123"));

        setOnline(app, false);
        // Offline, a valid form shows no toast but an alert titled with the unavailable string,
        // and the progress bar is left invisible.
        assertNull(submit(signin, R.id.button_login, null, "anna@example.com", "secret"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(signin.getString(R.string.INTERNET_CONNECTION_UNAVAILABLE_TITLE), shadowOf(dialog).getTitle().toString());
        assertEquals(View.INVISIBLE, signin.findViewById(R.id.progress_bar).getVisibility());

        // six characters are enough: the sign-in goes out and the server's refusal comes back
        setOnline(app, true);
        submit(signin, R.id.button_login, null, "anna@example.com", "secret");
        Host.idleUntil("the server's answer", 10_000, () -> "Invalid password".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers

    interface Steps {
        /**
         * Lets the steps throw checked exceptions, which a Runnable could not.
         */
        void run() throws Exception;
    }

    /** Runs the steps with NetworkManager's requests going through the interceptor. */
    static void intercepted(Interceptor interceptor, Steps steps) throws Exception {
        // apiService is private, so reflection reads it, then replaces it with a service whose
        // OkHttp client carries the interceptor; create builds it from the field's declared type.
        // The scalars converter is added before Gson, and Retrofit tries converters in order, so
        // plain-string types are converted by it.
        Field field = NetworkManager.class.getDeclaredField("apiService");
        field.setAccessible(true);
        Object apiService = field.get(NetworkManager.getInstance());
        field.set(NetworkManager.getInstance(), new Retrofit.Builder().baseUrl(StandInServer.BASE)
                .client(new OkHttpClient.Builder().addInterceptor(interceptor).build())
                .addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GsonConverterFactory.create())
                .build().create(field.getType()));
        try {
            steps.run();
        } finally {
            // Restored in finally so a failing step cannot leave the intercepted service in the
            // NetworkManager singleton.
            field.set(NetworkManager.getInstance(), apiService);
        }
    }

    /** The server's answers to paths holding the part, their body changed by the edit. */
    static Interceptor editing(String part, UnaryOperator<String> edit) {
        return chain -> {
            // Every request still reaches the server; only answers on matching paths are rebuilt,
            // the rest are returned as they came.
            okhttp3.Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().contains(part)) {
                return response;
            }
            // A response body can be read only once, so its text is taken here and a new body with
            // the same content type carries the edited text.
            String body = response.body().string();
            return response.newBuilder().body(ResponseBody.create(response.body().contentType(), edit.apply(body))).build();
        };
    }

    private static ReactManager reactManager(ShelfActivity shelf) {
        // The module is reached through the shelf's current React context, so this relies on that
        // context existing at the time of the call.
        return shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class);
    }

    /** Starts the screen the shelf asked for, with the shelf's intent. */
    private static <T extends android.app.Activity> T started(ShelfActivity shelf, Class<T> screen) {
        // getNextStartedActivity removes the start it returns, so each call looks at the next
        // screen the shelf opened, and the class check fails fast if it is the wrong one.
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.idle();
        return activity;
    }

    /** Fills the form, taps the button and returns the toast it showed (or null). */
    private static String submit(android.app.Activity form, int button, String firstName, String email, String password) {
        // Cleared first so an older toast cannot be returned for a click that showed none; null
        // then means the click raised no toast.
        ShadowToast.reset();
        // A null first name leaves that field untouched, which is how the sign-in calls use this
        // helper.
        if (firstName != null) {
            ((EditText) form.findViewById(R.id.input_firstname)).setText(firstName);
        }
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        ((EditText) form.findViewById(R.id.input_password)).setText(password);
        form.findViewById(button).performClick();
        Host.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void setOnline(Application app, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is modelled as no active network info at all; online is a connected Wi-Fi
        // network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Scans the server's recorded requests; path and query match by substring, so a query of ""
     * matches any query on that path.
     */
    private static boolean requested(String method, String path, String query) {
        try {
            JSONArray requests = new JSONArray(StandInServer.get("debug/requests"));
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                if (request.getString("method").equals(method) && request.getString("path").contains(path)
                        && request.get("query").toString().contains(query)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // JSON errors are rethrown unchecked so the method can be used inside the idleUntil
            // conditions.
            throw new IllegalStateException(e);
        }
    }

    /** The Countly event of that key recorded for this start's user, or null. */
    private static JSONObject event(String key, String userId) {
        try {
            JSONArray requests = new JSONArray(StandInServer.get("debug/countly"));
            for (int i = 0; i < requests.length(); i++) {
                JSONObject params = requests.getJSONObject(i).getJSONObject("params");
                JSONArray events = params.optJSONArray("events");
                // A request without an events array gives null from optJSONArray, and the inner
                // loop is then skipped.
                for (int j = 0; events != null && j < events.length(); j++) {
                    JSONObject event = events.getJSONObject(j);
                    JSONObject segmentation = event.optJSONObject("segmentation");
                    if (event.getString("key").equals(key) && segmentation != null
                            && userId.equals(segmentation.optString("user_id"))) {
                        // Every matching event also checks the app key of its request and the app
                        // id in its segmentation.
                        assertEquals("countly-key-magazine-demo", params.getString("app_key"));
                        assertEquals("magazine-demo", segmentation.getString("app_id"));
                        return event;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * try-with-resources closes the stream even when reading fails.
     */
    private static byte[] read(Application app, String name) throws Exception {
        try (FileInputStream in = app.openFileInput(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Always writes to KEPT_BUNDLE; MODE_PRIVATE replaces the file's earlier contents instead of
     * appending to them.
     */
    private static void write(Application app, byte[] bytes) throws Exception {
        try (FileOutputStream out = app.openFileOutput(KEPT_BUNDLE, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }
}
