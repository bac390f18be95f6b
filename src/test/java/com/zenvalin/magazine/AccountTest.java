/*
 * Runs each account screen through Robolectric as the shelf opens it, then checks both the UI and
 * what the server recorded, read back from StandInServer's debug lists of readers, requests and
 * mails. Every test begins with startShelf, which resets the singletons, builds ShelfActivity and
 * waits for the React context and the first refresh. Screens are then built with open from the
 * intents that the shelf or another screen started, and each controller is kept so closeScreens
 * can destroy it after the test. All waits go through waitFor, which advances the main looper in
 * 100 ms steps until a condition holds or TIMEOUT passes.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.ForgotPasswordActivity;
import com.zenvalin.magazine.activities.PinActivity;
import com.zenvalin.magazine.activities.ProfileActivity;
import com.zenvalin.magazine.activities.RedeemActivity;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.activities.SignupActivity;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.MessageManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.settings.AppConfiguration;
import com.zenvalin.react.ReactManager;

import org.json.JSONArray;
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

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The account screens as the shelf opens them (JS calls, account button, side menu, deep link),
 * against the stand-in server: sign up, sign in, forgot password, PIN preview mode, redeem a code,
 * and the form rules. The profile has its own class (AccountProfileTest).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountTest {
    /**
     * Sixty seconds in milliseconds, used both by waitFor and by the wait for the JS shelf; a
     * condition that never holds fails the test once this much time has passed.
     */
    static final long TIMEOUT = 60_000;

    /**
     * Controllers are kept in the order they were built; closeScreens walks them backwards so
     * later screens are destroyed before the screens that opened them, and close removes an entry
     * so a screen is never destroyed twice.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();
    ShelfActivity shelf;
    ReactManager js;
    /**
     * Callback for JS calls whose answer the test does not check.
     */
    final Callback ignored = args -> { };

    @After
    public void closeScreens() {
        // screens left alive would still get the EventBus events of the next test
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void signUpCreatesTheReaderSignsInAndRefreshesTheShelf() throws Exception {
        Host.start();
        startShelf(new Intent());
        boolean[] answered = {false};
        // The flag records that the sign-up call answered the JS side; it is asserted only at the
        // very end, after the sign-up screen has been destroyed.
        js.signupAccount(args -> answered[0] = true);
        SignupActivity signup = open(shelf, SignupActivity.class);

        type(signup, R.id.input_firstname, "Clara");
        type(signup, R.id.input_lastname, "Diaz");
        type(signup, R.id.input_email, "anna@example.com");
        type(signup, R.id.input_password, "clara123");
        // An e-mail the server already has is refused with the server's message as a toast, and no
        // session starts.
        assertEquals("This e-mail is already registered", toastOf(() -> click(signup, R.id.button_signup)));
        assertFalse(Reader.getInstance().isUserSession());

        type(signup, R.id.input_email, "clara@example.com");
        click(signup, R.id.button_signup);
        waitFor("the new reader signed in", () -> Reader.getInstance().isUserSession());
        JSONObject clara = reader("clara@example.com");
        assertEquals("Diaz", clara.getString("lastname"));
        assertEquals(clara.getString("token"), Reader.getInstance().token);
        // The server stores the app's user id as the first entry of the new reader's user_ids.
        assertEquals(AppConfiguration.getUserId(), clara.getJSONArray("user_ids").getString(0));
        // The password typed at sign-up is kept on the Reader.
        assertEquals("clara123", Reader.getInstance().password);
        assertTrue(signup.isFinishing());
        // After sign-up the shelf starts ProfileActivity; next only waits for that intent and does
        // not build the profile.
        next(shelf, ProfileActivity.class);
        waitFor("the shelf reloaded for the reader", () -> manifestFor("clara@example.com"));
        close(signup);
        assertTrue(answered[0]);
    }

    @Test
    public void signInTakesTheRightPasswordAndShowsTheServersErrorForAWrongOne() {
        Host.start();
        startShelf(new Intent());
        // On a signed-out shelf the account button starts SigninActivity with isRedeemCode false;
        // passing true as the lookup default makes a missing extra fail the assertion.
        shelf.findViewById(R.id.b_account).performClick();
        Intent intent = next(shelf, SigninActivity.class);
        assertFalse(intent.getBooleanExtra("isRedeemCode", true));
        SigninActivity signin = open(SigninActivity.class, intent);

        type(signin, R.id.input_email, "anna@example.com");
        type(signin, R.id.input_password, "secret999");
        // A wrong password shows the server's message as a toast and empties the password field.
        assertEquals("Invalid password", toastOf(() -> click(signin, R.id.button_login)));
        assertEquals("", text(signin, R.id.input_password));
        assertFalse(Reader.getInstance().isUserSession());

        type(signin, R.id.input_password, "secret123");
        // Before sign-in the issue is reported as unlockable; after sign-in the shelf's reload
        // reports it as remote.
        assertEquals("unlockable", shelfStatus("members-2024"));
        click(signin, R.id.button_login);
        waitFor("Anna signed in", () -> Reader.getInstance().isUserSession());
        // The signed-in reader gets the ID held in the server's data, 1 here.
        assertEquals(1, Reader.getInstance().ID);
        assertEquals("anna@example.com", Reader.getInstance().email);
        assertEquals("secret123", Reader.getInstance().password);
        assertTrue(signin.isFinishing());
        next(shelf, ProfileActivity.class);
        // Once signed in, the account button shows the reader's first name.
        waitFor("the account button named for Anna", () -> "Anna".equals(text(shelf, R.id.b_account)));
        waitFor("the shelf reloaded for the reader", () -> "remote".equals(shelfStatus("members-2024")));
        assertTrue(manifestFor("anna@example.com"));
    }

    @Test
    public void forgotPasswordSendsTheRequestAndShowsTheDialog() throws Exception {
        Host.start();
        startShelf(new Intent());
        js.loginAccount(ignored);
        SigninActivity signin = open(shelf, SigninActivity.class);
        // Forgot password finishes the sign-in screen and starts ForgotPasswordActivity from it,
        // so next looks at signin's started activities and not at the shelf's.
        click(signin, R.id.button_forgot);
        assertTrue(signin.isFinishing());
        ForgotPasswordActivity forgot = open(signin, ForgotPasswordActivity.class);

        type(forgot, R.id.input_email, "anna@example.com");
        click(forgot, R.id.button_forgot);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the fixed message, the e-mail field is emptied, and the server logs a
        // reset_password mail; the screen stays open until the dialog's neutral button is pressed.
        assertEquals(forgot.getString(R.string.FORGOT_PASSWORD_MESSAGE), shadowOf(dialog).getMessage().toString());
        assertEquals("", text(forgot, R.id.input_email));
        JSONArray mails = new JSONArray(StandInServer.get("debug/mails"));
        assertEquals("anna@example.com", mails.getJSONObject(0).getString("to"));
        assertEquals("reset_password", mails.getJSONObject(0).getString("type"));
        assertFalse(forgot.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(forgot.isFinishing());

        // closed while the request runs: the answer shows no dialog
        ForgotPasswordActivity closed = open(ForgotPasswordActivity.class, new Intent(shelf, ForgotPasswordActivity.class));
        type(closed, R.id.input_email, "anna@example.com");
        Host.idle();
        // The screen is finished right after the click, with no looper pass in between, so it is
        // already finishing when the answer comes back.
        closed.findViewById(R.id.button_forgot).performClick();
        closed.finish();
        // The progress bar leaving VISIBLE marks that the answer was handled; the latest dialog
        // must still be the earlier one.
        waitFor("the answer", () -> closed.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // a failed request whose error has no message gives the general error
        ForgotPasswordActivity failing = open(ForgotPasswordActivity.class, new Intent(shelf, ForgotPasswordActivity.class));
        type(failing, R.id.input_email, "anna@example.com");
        // The interceptor given to CoreTest.intercepted throws an IOException without a message
        // for the click's request, so the screen falls back to VIEW_ERROR_TITLE, hides its
        // progress bar and stays open.
        CoreTest.intercepted(chain -> {
            throw new IOException();
        }, () -> assertEquals(failing.getString(R.string.VIEW_ERROR_TITLE), toastOf(() -> click(failing, R.id.button_forgot))));
        assertEquals(View.INVISIBLE, failing.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(failing.isFinishing());
    }

    @Test
    public void knownPinOpensThePreviewAppAndUnknownPinShowsTheServersError() {
        Host.start();
        startShelf(new Intent());
        // openPinScreen starts PinActivity; the intent is kept so the result can be handed back to
        // the shelf later.
        js.openPinScreen();
        Intent intent = next(shelf, PinActivity.class);
        PinActivity pin = open(PinActivity.class, intent);

        // with no connection: the general error, and the PIN can be typed again
        ConnectivityManager connectivity = pin.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The first PIN is typed while there is no active network, which is restored right after;
        // the label then shows the general error, the spinner is hidden and the hidden field is
        // emptied for another try.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        typePin(pin, "24680");
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertEquals(pin.getString(R.string.VIEW_ERROR_TITLE), text(pin, R.id.tErrorLabel));
        assertEquals(View.INVISIBLE, pin.findViewById(R.id.progressBar).getVisibility());
        assertEquals("", text(pin, R.id.tHiddenField));

        // An unknown PIN shows the server's message and clears every digit.
        typePin(pin, "11111");
        waitFor("the error", () -> "Invalid PIN".equals(text(pin, R.id.tErrorLabel)));
        assertEquals("", text(pin, R.id.tHiddenField));
        assertEquals("", text(pin, R.id.tPin4));
        assertFalse(pin.isFinishing());

        // The known PIN finishes the screen with RESULT_OK and switches the Bundle to the preview
        // app's id.
        typePin(pin, "24680");
        waitFor("the PIN screen closed", pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("magazine-preview", Bundle.getInstance().getAppId());
        DeviceEventManagerModule.clearEmittedEvents();
        // Robolectric does not deliver activity results on its own, so the result is fed to the
        // shelf here; its reload then lists only the preview issue and requests the preview
        // manifest with the preview token.
        shadowOf(shelf).receiveResult(intent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        waitFor("the shelf reloaded for the preview app", () -> Host.lastEvent("SetState") != null);
        ReadableArray issues = Host.lastEvent("SetState").getArray("issues");
        assertEquals(1, issues.size());
        assertEquals("preview-draft", issues.getMap(0).getString("name"));
        assertTrue(requested("manifest/magazine-preview/", "token", "prv-8c1f27d4"));
    }

    @Test
    public void redeemingACodeUnlocksItsIssueAndAUsedCodeShowsTheServersError() throws Exception {
        Host.start();
        startShelf(new Intent());
        // Before redeeming, the issue is only purchasable.
        assertEquals("purchasable", shelfStatus("summer-2024"));
        clickRow(shelf, shelf.getString(R.string.SIDE_MENU_REDEEM));
        RedeemActivity redeem = open(shelf, RedeemActivity.class);

        type(redeem, R.id.input_redeem_code, "ALREADYUSED1");
        // A used code shows the server's message and keeps the screen open.
        assertEquals("This code has already been redeemed", toastOf(() -> click(redeem, R.id.button_redeem_code)));
        assertFalse(redeem.isFinishing());

        type(redeem, R.id.input_redeem_code, "SUMMERGIFT24");
        // Clearing emitted events makes the next SetState event the one sent after the redeem;
        // only the redeemed issue turns purchased, while another issue stays purchasable.
        DeviceEventManagerModule.clearEmittedEvents();
        click(redeem, R.id.button_redeem_code);
        waitFor("the redeem screen closed", redeem::isFinishing);
        waitFor("the shelf refreshed", () -> Host.lastEvent("SetState") != null);
        assertEquals("purchased", shelfStatus("summer-2024"));
        assertEquals("purchasable", shelfStatus("special-2024"));
    }

    @Test
    public void formsGiveTheirMessageAndSendNothing() throws Exception {
        Host.start();
        startShelf(new Intent());
        js.signupAccount(ignored);
        SignupActivity signup = open(shelf, SignupActivity.class);
        type(signup, R.id.input_email, "dora@example.com");
        type(signup, R.id.input_password, "dora1234");
        // Each faulty field gives messageCheckField with that field's label: a missing first name,
        // an e-mail without @, then a five-character password.
        assertEquals(MessageManager.messageCheckField(signup.getString(R.string.SIGNUP_FIRSTNAME)),
                toastOf(() -> click(signup, R.id.button_signup)));
        type(signup, R.id.input_firstname, "Dora");
        type(signup, R.id.input_email, "dora.example.com");
        assertEquals(MessageManager.messageCheckField(signup.getString(R.string.SIGNUP_EMAIL)),
                toastOf(() -> click(signup, R.id.button_signup)));
        type(signup, R.id.input_email, "dora@example.com");
        type(signup, R.id.input_password, "dora1");
        assertEquals(MessageManager.messageCheckField(signup.getString(R.string.SIGNUP_PASSWORD)),
                toastOf(() -> click(signup, R.id.button_signup)));

        js.loginAccount(ignored);
        SigninActivity signin = open(shelf, SigninActivity.class);
        type(signin, R.id.input_email, "anna@example.com");
        type(signin, R.id.input_password, "secre");
        // Sign-in also refuses a five-character password, forgot password refuses the shorter
        // e-mail typed below, and redeem refuses an empty code; these labels are passed as literal
        // strings.
        assertEquals(MessageManager.messageCheckField("Password"), toastOf(() -> click(signin, R.id.button_login)));
        click(signin, R.id.button_forgot);
        ForgotPasswordActivity forgot = open(signin, ForgotPasswordActivity.class);
        type(forgot, R.id.input_email, "anna@example");
        assertEquals(MessageManager.messageCheckField("Email"), toastOf(() -> click(forgot, R.id.button_forgot)));

        clickRow(shelf, shelf.getString(R.string.SIDE_MENU_REDEEM));
        RedeemActivity redeem = open(shelf, RedeemActivity.class);
        assertEquals(MessageManager.messageCheckField("Redeem Code"), toastOf(() -> click(redeem, R.id.button_redeem_code)));

        // The half-second pause gives any request a form might have sent time to reach the
        // server's log; none of them may hit a readers path or the coupon purchase.
        Thread.sleep(500);
        JSONArray requests = new JSONArray(StandInServer.get("debug/requests"));
        for (int i = 0; i < requests.length(); i++) {
            String path = requests.getJSONObject(i).getString("path");
            assertFalse(path, path.contains("/readers/") || path.contains("purchases/coupon"));
        }
        // Forms that refused their input stay open.
        assertFalse(signup.isFinishing() || forgot.isFinishing() || redeem.isFinishing());

        // the shelf collected meanwhile (its weak reference cleared): the sign-up screen still closes
        ActivityManager.getInstance().setShelfActivityInstance(null);
        close(signup);
    }

    /**
     * Starts a fresh ShelfActivity for a test and returns once the JS shelf has loaded; it sets
     * the shelf and js fields that open and the tests rely on.
     */
    void startShelf(Intent intent) {
        // The app's singletons outlive a test method, its data folder doesn't: forget the session
        // and the preview app an earlier method left in them, as a new install would.
        Reader.getInstance().token = null;
        Bundle.getInstance().setAppId(null);
        Bundle.getInstance().setAccessToken(null);
        // setup takes the activity through create, start and resume, and the controller is kept
        // for closeScreens.
        ActivityController<ShelfActivity> controller = Robolectric.buildActivity(ShelfActivity.class, intent).setup();
        controllers.add(controller);
        shelf = controller.get();
        // The React context must exist before getNativeModule below can return the ReactManager.
        Host.idleUntil("the JS shelf", TIMEOUT, () -> shelf.getInstanceManager().getCurrentReactContext() != null);
        js = shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class);
        // as the JS shelf does: its refresh is answered once the start's load has ended
        boolean[] loaded = {false};
        js.refresh(args -> loaded[0] = true);
        waitFor("the shelf loaded", () -> loaded[0]);
    }

    /** The status the JS shelf was last sent for the issue. */
    static String shelfStatus(String name) {
        // Returns null when no SetState event has been sent yet or when the issue is not listed in
        // it.
        ReadableMap state = Host.lastEvent("SetState");
        ReadableArray issues = state == null ? null : state.getArray("issues");
        for (int i = 0; issues != null && i < issues.size(); i++) {
            if (name.equals(issues.getMap(i).getString("name"))) {
                return issues.getMap(i).getString("status");
            }
        }
        return null;
    }

    /** The next screen of that class the activity started (the start's own screens skipped). */
    static Intent next(Activity from, Class<? extends Activity> screen) {
        // The one-element array lets the lambda hand the found intent out.
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> {
            Intent intent;
            // getNextStartedActivity consumes intents, so screens started before the wanted one
            // are dropped and a later call will not see this intent again; intents without a
            // component are skipped.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    <T extends Activity> T open(Activity from, Class<T> screen) {
        return open(screen, next(from, screen));
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup brings the screen to resumed, and the controller is recorded so the screen is
        // destroyed after the test.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        Host.idle();
        return controller.get();
    }

    void close(Activity screen) {
        // Matches by identity; returning right after the removal keeps the loop from continuing
        // over the changed list.
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == screen) {
                controllers.remove(controller);
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    /** Runs the main looper, its clock too, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time while each pass advances the looper's clock by 100 ms,
        // so looper time can run well ahead of real time; the 20 ms sleep gives other threads real
        // time to answer.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            // An AssertionError makes a timeout fail the test with the name of what was awaited.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A click as a user makes it: ButterKnife takes one click per looper pass. */
    static void click(Activity screen, int id) {
        Host.idle();
        screen.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Appending one digit at a time makes the field change once per keystroke, as typing would.
     */
    static void typePin(PinActivity pin, String digits) {
        EditText field = pin.findViewById(R.id.tHiddenField);
        for (char digit : digits.toCharArray()) {
            field.append(String.valueOf(digit));
        }
    }

    /** The text of the toast the action leads to. */
    static String toastOf(Runnable action) {
        // Counting first means a toast from an earlier step is ignored; the method waits until a
        // new toast appears.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor("a toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static void clickRow(ShelfActivity shelf, String text) {
        // Host.findText finds the view with that text in the side menu; the loop climbs to the
        // RecyclerView's direct child so the click lands on the row itself rather than on the
        // inner text view.
        View row = Host.findText(shelf.findViewById(R.id.recyler_view_side_menu), text);
        assertNotNull(text, row);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    static JSONObject reader(String email) throws Exception {
        // Throws instead of returning null, so a missing reader fails the test with its e-mail.
        JSONArray readers = new JSONArray(StandInServer.get("debug/readers"));
        for (int i = 0; i < readers.length(); i++) {
            if (email.equals(readers.getJSONObject(i).getString("email"))) {
                return readers.getJSONObject(i);
            }
        }
        throw new AssertionError("no reader " + email);
    }

    static boolean manifestFor(String email) {
        // True once a manifest request carrying that reader_email has been answered with 200.
        return requested("manifest/", "reader_email", email);
    }

    /** Whether the server answered a request of that path (with that query value when key is given). */
    static boolean requested(String path, String key, String value) {
        try {
            JSONArray requests = new JSONArray(StandInServer.get("debug/requests"));
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                // The path is matched with contains, so a partial path such as manifest/ matches
                // any manifest request; only 200 answers count, and the query is compared only
                // when a key is given.
                if (request.getString("path").contains(path) && request.getInt("status") == 200
                        && (key == null || value.equals(request.getJSONObject("query").optString(key)))) {
                    return true;
                }
            }
            return false;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
