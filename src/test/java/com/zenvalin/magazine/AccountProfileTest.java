/*
 * Drives one long profile scenario in Robolectric: a reader signed in through a deep link opens
 * the profile, which is checked against the server's record, then the confirmation buttons, an
 * edit and save, a second opening from the JS shelf and the sign-out. The non-static helpers and
 * the shelf come from an AccountTest instance, so the controllers and the closing of screens after
 * the test live there, while the static helpers are imported from it. Each step waits on the main
 * looper with waitFor until the server's debug lists or the views show the expected state.
 */
package com.zenvalin.magazine;

import static com.zenvalin.magazine.AccountTest.click;
import static com.zenvalin.magazine.AccountTest.manifestFor;
import static com.zenvalin.magazine.AccountTest.next;
import static com.zenvalin.magazine.AccountTest.reader;
import static com.zenvalin.magazine.AccountTest.requested;
import static com.zenvalin.magazine.AccountTest.text;
import static com.zenvalin.magazine.AccountTest.toastOf;
import static com.zenvalin.magazine.AccountTest.type;
import static com.zenvalin.magazine.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.ProfileActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.models.Reader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The profile, reached after the deep link's sign-in and from the JS shelf: the reader's data from
 * the server, the confirmation sign-in and e-mail, the update and the sign-out. A class of its own:
 * the Reader singleton keeps the file of the app it first met, so it signs out right only there.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountProfileTest {
    /**
     * Used only for its non-static helpers and state (shelf, js, controllers); JUnit does not run
     * AccountTest's own tests through this instance.
     */
    final AccountTest screens = new AccountTest();

    /**
     * Destroys the screens opened through screens, newest first, so none of them receives events
     * during a later test.
     */
    @After
    public void closeScreens() {
        screens.closeScreens();
    }

    @Test
    public void profileShowsUpdatesConfirmsAndSignsOutTheReader() throws Exception {
        Host.start();
        // Anna, with custom data, signed out before
        Reader.getInstance().setReaderData(reader("anna@example.com").put("token", "anna-token"));
        // Custom data is present here so that the later check for zero custom keys proves the
        // sign-out and the new sign-in cleared it.
        assertEquals("press", Reader.getInstance().customData.getString("plan"));
        // Signs the first reader out without a notification, so the deep link below starts from a
        // signed-out reader.
        Reader.getInstance().logoutUserWithNotification(false);
        screens.startShelf(new Intent(Intent.ACTION_VIEW, Uri.parse("zenvalin://auth/ben@example.com/password456")));
        screens.open(screens.shelf, SigninActivity.class);
        waitFor("Ben signed in", () -> Reader.getInstance().isUserSession());
        // The previous reader's custom data must not carry over into the new session.
        assertEquals(0, Reader.getInstance().customData.length());
        // The profile intent is taken from the shelf's started-activity queue now, before waiting
        // on the shelf's reload.
        Intent intent = next(screens.shelf, ProfileActivity.class);
        // the session event reaches the shelf before the profile opens, as on a device
        waitFor("the shelf reloaded for Ben", () -> manifestFor("ben@example.com"));
        ProfileActivity profile = screens.open(ProfileActivity.class, intent);
        String token = Reader.getInstance().token;
        // The token is read only after sign-in because the profile request's path carries the
        // e-mail and the token; a 200 answer on that path means the fields checked below were
        // filled from the server.
        waitFor("the profile from the server", () -> requested("readers/magazine-demo/ben@example.com/" + token, null, null));
        assertEquals("Ben", text(profile, R.id.input_firstname));
        assertEquals("Costa", text(profile, R.id.input_lastname));
        assertEquals("Ben Costa", text(profile, R.id.label_name));
        // The password field shows the password from the deep link, yet keptInPreferences confirms
        // it is not written to the plain preferences file.
        assertEquals("password456", text(profile, R.id.input_password));
        assertFalse(keptInPreferences("password456"));
        assertFalse(((SwitchCompat) profile.findViewById(R.id.switch_newsletter)).isChecked());
        assertFalse(profile.findViewById(R.id.input_email).isEnabled());
        // The confirm row is visible because this reader has not confirmed the e-mail, and the
        // e-mail field stays disabled until editing starts.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_confirm).getVisibility());
        // the two buttons share the row: neither covers the other's label
        assertTrue(profile.findViewById(R.id.button_resend).getRight() <= profile.findViewById(R.id.button_confirm).getLeft());

        // Ben hasn't confirmed: the confirmation sign-in, made with his password, says so
        String notConfirmed = profile.getString(R.string.CONFIRMATION_CONFIRM_INFO);
        assertEquals(notConfirmed, toastOf(() -> click(profile, R.id.button_confirm)));
        // Resending hides the resend button, and the server logs a confirm_email mail addressed to
        // the reader.
        assertEquals(profile.getString(R.string.CONFIRMATION_RESEND_INFO), toastOf(() -> click(profile, R.id.button_resend)));
        assertEquals(View.GONE, profile.findViewById(R.id.button_resend).getVisibility());
        // Index 0 relies on this being the first mail the server logged during this test.
        JSONObject mail = new JSONArray(StandInServer.get("debug/mails")).getJSONObject(0);
        assertEquals("ben@example.com", mail.getString("to"));
        assertEquals("confirm_email", mail.getString("type"));

        // The edit button enables the fields, the password among them.
        click(profile, R.id.button_edit_firsname);
        assertTrue(profile.findViewById(R.id.input_password).isEnabled());
        type(profile, R.id.input_firstname, "Benjamin");
        type(profile, R.id.input_email, "benjamin@example.com");
        type(profile, R.id.input_password, "newpass789");
        ((SwitchCompat) profile.findViewById(R.id.switch_newsletter)).setChecked(true);
        // Saving finishes the profile; the server then holds a reader under the new e-mail with
        // the new name and the newsletter flag, the session moves to that e-mail, and the new
        // password is again kept out of the preferences.
        click(profile, R.id.button_save);
        waitFor("the profile saved", profile::isFinishing);
        JSONObject ben = reader("benjamin@example.com");
        assertEquals("Benjamin", ben.getString("name"));
        assertTrue(ben.getBoolean("newsletter"));
        assertEquals("benjamin@example.com", Reader.getInstance().email);
        assertFalse(keptInPreferences("newpass789"));
        // A manifest request carrying the new e-mail as reader_email shows that the change reached
        // the shelf.
        waitFor("the shelf reloaded for the new e-mail", () -> manifestFor("benjamin@example.com"));

        // For a signed-in reader, openAccount from the JS side starts the profile again.
        screens.js.openAccount(screens.ignored);
        ProfileActivity again = screens.open(screens.shelf, ProfileActivity.class);
        assertEquals("Benjamin", text(again, R.id.input_firstname));
        // the confirmation sign-in goes with the new e-mail and the new password
        assertEquals(notConfirmed, toastOf(() -> click(again, R.id.button_confirm)));

        // Clearing emitted events makes the SetState event checked below the one sent after the
        // sign-out.
        DeviceEventManagerModule.clearEmittedEvents();
        click(again, R.id.button_signout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message is formatted with the reader's current first name, the edited
        // one.
        assertEquals(again.getString(R.string.SIGNOUT_CONFIRMATION_MESSAGE, "Benjamin"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(Reader.getInstance().isUserSession());
        waitFor("the profile closed", again::isFinishing);
        // The shelf counts as reloaded once the last SetState event's reader map has no email key.
        waitFor("the shelf reloaded without the reader", () -> {
            ReadableMap state = Host.lastEvent("SetState");
            return state != null && !state.getMap("reader").hasKey("email");
        });
        // The account button falls back to the sign-in label.
        assertEquals(screens.shelf.getString(R.string.SIDE_MENU_SIGN_IN), text(screens.shelf, R.id.b_account));
    }

    /** Whether the app's plain preferences file holds the value. */
    static boolean keptInPreferences(String value) {
        // Only the preferences file of that name is searched, and only whole values are compared,
        // so a value stored elsewhere or inside a longer string is not found.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.zenvalin.magazine.PREFERENCES", Context.MODE_PRIVATE)
                .getAll().containsValue(value);
    }
}
