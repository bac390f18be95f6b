/*
 * Shows and edits the signed-in reader's profile in a popup screen. Fields are filled from the
 * Reader singleton and the saved password, then refreshed from the server, and they stay read-only
 * until an edit button is pressed. Saving validates email and password, sends the update, stores
 * the reply and closes. A confirm action signs in again to check whether the account is confirmed,
 * and resend asks for another confirmation message. Each request toggles the shared progress bar,
 * every successful reply passes through saveToLocal into Reader, and a posted
 * UserSessionChangedEvent makes onEventMainThread finish the screen.
 */
package com.zenvalin.magazine.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.MessageManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BasePopupActivity {

    // region Constants
    /**
     * CONSTANTS
     */
    private static final String TAG = "ProfileFragment";

    /**
     * Passed to ValidationManager.isValidLength as the password length threshold in validate.
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 6;
    // endregion

    // region UI
    /**
     * UI
     */
    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;

    @BindView(R.id.label_name)
    TextView mLabelName;
    @BindView(R.id.label_email)
    TextView mLabelEmail;

    /**
     * Panel holding the confirm and resend actions; loadData and a successful confirm hide it once
     * the reader is confirmed, and nothing in this class shows it again.
     */
    @BindView(R.id.layout_confirm)
    RelativeLayout mLayoutConfirm;
    @BindView(R.id.button_resend)
    Button mButtonResend;

    @BindView(R.id.input_firstname)
    EditText mFirstName;
    @BindView(R.id.input_lastname)
    EditText mLastName;
    @BindView(R.id.input_email)
    EditText mEmail;
    @BindView(R.id.input_password)
    EditText mPassword;

    @BindView(R.id.label_newsletter)
    TextView mLabelNewsletter;
    @BindView(R.id.switch_newsletter)
    SwitchCompat mSwitchNewsletter;

    @BindView(R.id.button_save)
    Button bSave;

    /**
     * Made visible at the start of each request and set INVISIBLE, not GONE, in every callback, so
     * it keeps its space in the layout.
     */
    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;
    // endregion

    // region Internal
    /**
     * INTERNAL
     */
    private boolean isSubscribeNewsletter = true;

    /**
     * Reader singleton captured by loadData; resend, confirm, save and getProfile read its email,
     * token or password, so loadData must run before any of them.
     */
    private Reader reader;

    /**
     * Filled by the view binding from string resources; shown after a successful resend and when
     * confirm finds the account still unconfirmed.
     */
    @BindString(R.string.CONFIRMATION_RESEND_INFO)
    String sResendInfo;
    @BindString(R.string.CONFIRMATION_CONFIRM_INFO)
    String sConfirmInfo;
    // endregion

    // region ACTIVITY LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        screenTitle = "screen_profile";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        // Must follow setContentView, since the binding looks views up in the inflated layout, and
        // every later step touches bound views.
        ButterKnife.bind(this);

        setupAction();

        // Inputs start read-only; editButtonPressed is the only place that enables them.
        enableFields(false);
        loadData();
        setup();
        // Runs after loadData, which sets the reader field whose email and token this request
        // sends; on success it reloads the fields with the server's data.
        getProfile(); // Get newest profile data from server
    }

    @Override
    public void onDestroy() {
        // Unregistering from the default EventBus stops onEventMainThread deliveries to this
        // instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // Each link of the chain is null-checked because the shelf activity is held through a
        // reference whose get() may return null; the callback is invoked with (null, true) and
        // then cleared, so it runs at most once.
        if (ActivityManager.getInstance().getShelflActivityInstance() != null &&
                ActivityManager.getInstance().getShelflActivityInstance().get() != null &&
                ActivityManager.getInstance().getShelflActivityInstance().get().callback != null) {
            ActivityManager.getInstance().getShelflActivityInstance().get().callback.invoke(null, true);
            ActivityManager.getInstance().getShelflActivityInstance().get().callback = null;
        }
    }
    // endregion

    // region EVENTS
    /**
     * EVENTS
     */
    @OnClick({R.id.button_edit_firsname, R.id.button_edit_lastname, R.id.button_edit_email, R.id.button_edit_password})
    public void editButtonPressed (Button button) {
        // Any of the four edit buttons enables all four inputs at once, and nothing in this class
        // disables them again afterwards.
        enableFields(true);
    }

    /**
     * Marked optional because the close button may be absent from the layout; the binding then
     * skips it instead of failing.
     */
    @Optional
    @OnClick(R.id.button_close)
    public void closeButtonPressed(View view) {
        this.finish();
    }

    @OnClick(R.id.button_resend)
    public void resendButtonPressed(View view) {

        // Check network
        if (!checkInternetConnection())
            return;

        mProgressBar.setVisibility(View.VISIBLE);
        // Uses the stored email and token from Reader, not the edited input.
        NetworkManager.getInstance().userResendConfirm(reader.email, reader.token, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object response) {
                // Hiding the button stops further resend requests from this screen instance.
                mButtonResend.setVisibility(View.GONE);
                showToast(sResendInfo, Toast.LENGTH_LONG);
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNetworkManagerFailure(Throwable throwable) {
                Log.e(TAG, "ApiRequestError = " + throwable.toString());
                mProgressBar.setVisibility(View.INVISIBLE);
                // The failure message is expected to be a JSON object with an error key, whose
                // text is shown. String.valueOf turns a null message into "null", which is not a
                // JSON object, so that case, like a missing key, lands in the catch and shows the
                // generic error title.
                try {
                    JSONObject responseObj = new JSONObject(String.valueOf(throwable.getMessage()));
                    String error = responseObj.getString("error");
                    showToast(error, Toast.LENGTH_LONG);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_LONG);
                }

                LogManager.getInstance().addLog("warning", "ProfileActivity - ApiRequestError = " + throwable.getLocalizedMessage());
            }
        });
    }

    @OnClick(R.id.button_confirm)
    public void confirmButtonPressed(View view) {
        if (!checkInternetConnection())
            return;

        recordEvent("confirm_reader");

        mProgressBar.setVisibility(View.VISIBLE);
        // Signs in again with the stored email and password to get the current account state,
        // because confirmation is checked on the fresh data.
        NetworkManager.LoginParameters parameters = new NetworkManager.LoginParameters(reader.email, reader.password);

        NetworkManager.getInstance().userSignIn(parameters, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object response) {
                JSONObject json = (JSONObject)response;
                mProgressBar.setVisibility(View.INVISIBLE);

                // Must run before the check below, since the confirmed flag is read from the
                // Reader singleton that saveToLocal updates; the local reader declared next
                // shadows the field of the same name.
                saveToLocal(json);

                Reader reader = Reader.getInstance();
                if (reader.isUserConfirmed()) {
                    mLayoutConfirm.setVisibility(View.GONE);
                    // While this activity is registered, the event also reaches its
                    // onEventMainThread, which finishes the screen.
                    EventBus.getDefault().post(new UserSessionChangedEvent());
                } else {
                    showToast(sConfirmInfo, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onNetworkManagerFailure(Throwable throwable) {
                Log.e(TAG, "ApiRequestError = " + throwable.toString());
                mProgressBar.setVisibility(View.INVISIBLE);
                try {
                    // Same error-message parsing and fallback as in resendButtonPressed.
                    JSONObject responseObj = new JSONObject(String.valueOf(throwable.getMessage()));
                    String error = responseObj.getString("error");
                    showToast(error, Toast.LENGTH_LONG);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_LONG);
                }

                LogManager.getInstance().addLog("warning", "ConfirmRegisterActivity - ApiRequestError = " + throwable.getLocalizedMessage());
            }
        });
    }

    @OnClick(R.id.button_signout)
    public void signoutButtonPressed(View view) {
        recordEvent("logout_reader");

        // Logout is delegated entirely to Reader, which receives this activity as context.
        Reader.getInstance().logoutUser(this, true);
    }

    @OnClick(R.id.button_save)
    public void saveButtonPressed(View view) {
        // Validation runs before the network check, so input errors are reported even when
        // offline.
        if (!validate())
            return;

        if (!checkInternetConnection())
            return;

        recordEvent("update_reader");
        mProgressBar.setVisibility(View.VISIBLE);
        String token = reader.token;
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        // The pre-edit email from Reader is sent next to the edited one, so the request carries
        // both the old and the new address.
        String currentEmail = reader.email;
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        // Read straight from the switch, so the value sent does not depend on
        // newsletterSwitchChanged having fired.
        isSubscribeNewsletter = mSwitchNewsletter.isChecked();
        NetworkManager.ProfileParameters updateParams = new NetworkManager.ProfileParameters(token, firstName, lastName, currentEmail, email, password, isSubscribeNewsletter);
        NetworkManager.getInstance().userUpdate(updateParams, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object response) {
                JSONObject json = (JSONObject)response;
                mProgressBar.setVisibility(View.INVISIBLE);

                // After the reply is stored, the event is posted and the screen is finished here;
                // onEventMainThread may also call finish when the event is delivered.
                saveToLocal(json);
                EventBus.getDefault().post(new UserSessionChangedEvent());
                finish();
            }

            @Override
            public void onNetworkManagerFailure(Throwable throwable) {
                Log.e(TAG, "ApiRequestError = " + throwable.toString());
                mProgressBar.setVisibility(View.INVISIBLE);
                try {
                    // Same error-message parsing and fallback as in resendButtonPressed.
                    JSONObject responseObj = new JSONObject(String.valueOf(throwable.getMessage()));
                    String error = responseObj.getString("error");
                    showToast(error, Toast.LENGTH_LONG);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_LONG);
                }

                LogManager.getInstance().addLog("warning", "ProfileActivity - ApiRequestError = " + throwable.getLocalizedMessage());
            }
        });
    }

    @OnCheckedChanged(R.id.switch_newsletter)
    public void newsletterSwitchChanged(SwitchCompat switchView, boolean isChecked) {
        // Mirrors the switch into the field; the inequality check only skips a redundant write, so
        // the result equals a plain assignment.
        if (isChecked != this.isSubscribeNewsletter) {
            this.isSubscribeNewsletter = isChecked;
        }
    }
    // endregion

    // region Internal Methods
    /**
     * INTERNAL METHODS
     */
    private void setupAction() {
        // Tap-outside dismissal applies only on tablets and only when the layout has the container
        // view, which is an optional binding and may be null.
        if (AppConfiguration.getDeviceType().equals("tablet") && mLayoutContainer != null) {
            // Tap outside to finish activity
            mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                }
            });
        }
    }

    /**
     * Called from onCreate and again after getProfile succeeds, so it must be repeatable; each
     * call refills every input and label from Reader and restores the password from secure
     * preferences, overwriting any unsaved edits.
     */
    private void loadData() {
        reader = Reader.getInstance();
        mFirstName.setText(reader.firstName);
        mLastName.setText(reader.lastName);
        mEmail.setText(reader.email);
        mSwitchNewsletter.setChecked(reader.isSubscribeNewsletter);

        mPassword.setText(SharedPreferenceManager.getInstance().getSecureStringWithKey("com.zenvalin.magazine.USER_PASSWORD"));

        isSubscribeNewsletter = reader.isSubscribeNewsletter;

        // String concatenation renders a null first or last name as the text null.
        String name = reader.firstName + " " + reader.lastName;
        mLabelName.setText(name);
        mLabelEmail.setText(reader.email);

        // Only hides the confirm panel; for an unconfirmed reader the panel keeps its current
        // visibility.
        if (reader.isUserConfirmed()) {
            mLayoutConfirm.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the button handlers, no checkInternetConnection guard precedes this request.
     */
    private void getProfile() {
        mProgressBar.setVisibility(View.VISIBLE);
        NetworkManager.getInstance().userProfile(reader.email, reader.token, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object response) {
                JSONObject json = (JSONObject) response;
                mProgressBar.setVisibility(View.INVISIBLE);

                saveToLocal(json);
                loadData();
            }

            @Override
            public void onNetworkManagerFailure(Throwable throwable) {
                Log.e(TAG, "ApiRequestError = " + throwable.toString());
                mProgressBar.setVisibility(View.INVISIBLE);
                try {
                    // Same error-message parsing and fallback as in resendButtonPressed.
                    JSONObject responseObj = new JSONObject(String.valueOf(throwable.getMessage()));
                    String error = responseObj.getString("error");
                    showToast(error, Toast.LENGTH_LONG);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_LONG);
                }

                LogManager.getInstance().addLog("warning", "ForgotPasswordActivity - ApiRequestError = " + throwable.getLocalizedMessage());
            }
        });
    }

    private void setup() {
        // Refers to the app's Bundle model, not android.os.Bundle, hence the full name; its flag
        // decides whether the newsletter label and switch are shown.
        if (com.zenvalin.magazine.models.Bundle.getInstance().getIsShowNewsletterSetting()) {
            mLabelNewsletter.setVisibility(View.VISIBLE);
            mSwitchNewsletter.setVisibility(View.VISIBLE);
        } else {
            mLabelNewsletter.setVisibility(View.GONE);
            mSwitchNewsletter.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the email first and the password only when the email passes, so at most one toast
     * names the first invalid field; for example, a bad email combined with a short password
     * reports only Email.
     */
    private boolean validate() {
        boolean valid = true;
        String errorText = null;

        if (!ValidationManager.isValidEmail(mEmail.getText().toString())) {
            errorText = MessageManager.messageCheckField("Email");
            valid = false;
        } else if (!ValidationManager.isValidLength(mPassword.getText().toString(), MINIMUM_PASSWORD_LENGTH)) {
            errorText = MessageManager.messageCheckField("Password");
            valid = false;
        }

        if (!valid)
            showToast(errorText, Toast.LENGTH_LONG);

        return valid;
    }

    private void enableFields(boolean enable) {
        mFirstName.setEnabled(enable);
        mLastName.setEnabled(enable);
        mEmail.setEnabled(enable);
        mPassword.setEnabled(enable);
    }

    private void clearFieldsFocus() {
        mFirstName.clearFocus();
        mLastName.clearFocus();
        mEmail.clearFocus();
        mPassword.clearFocus();
    }

    /**
     * Shared by the profile, confirm and save success paths; the password it stores is taken from
     * the input field, not from the JSON reply.
     */
    private void saveToLocal(JSONObject json) {
        // Save password (encrypted) first: Reader reads it from there
        SharedPreferenceManager.getInstance().saveSecureStringWithKey("com.zenvalin.magazine.USER_PASSWORD", mPassword.getText().toString());

        // Save data to global
        Reader.getInstance().setReaderData(json);
    }
    // endregion

    // region EVENT BUS
    /**
     * EVENT BUS
     */
    public void onEventMainThread(UserSessionChangedEvent event) {
        finish(); // Close activity
    }
    // endregion
}
