/*
 * Runs a popup screen that collects a first name, last name, email and password, validates them,
 * and sends a signup request. On success it signs in with the same credentials, stores the
 * returned user data, posts a session-changed event and closes. It then asks the shelf activity to
 * redeem a code or open the profile screen, depending on an intent extra. The signup handler
 * copies the input text into fields, and login later reuses those fields. When the screen is
 * destroyed, a pending callback on the shelf activity is invoked once and then cleared.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.MessageManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BasePopupActivity {
    private static final String TAG = "SignupActivity";

    /**
     * Minimum password length used by validate; for example, a 5-character password fails and a
     * 6-character one passes.
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 6;

    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;
    @BindView(R.id.input_firstname)
    EditText mFirstName;
    @BindView(R.id.input_lastname)
    EditText mLastName;
    @BindView(R.id.input_email)
    EditText mEmail;
    @BindView(R.id.input_password)
    EditText mPassword;
    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;
    @BindView(R.id.text_message)
    TextView mTextMessage;

    @BindString(R.string.SIGNUP_EMAIL)
    String sEmail;
    @BindString(R.string.SIGNUP_PASSWORD)
    String sPassword;
    @BindString(R.string.SIGNUP_FIRSTNAME)
    String sName;

    /**
     * Read from the "isRedeemCode" intent extra, defaulting to false, and used after login to pick
     * what the shelf activity does next.
     */
    private boolean isRedeemCode;
    /**
     * Copied from the inputs when signup starts; login() builds its request from email and
     * password, so these must be set first.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    /**
     * Strong reference taken from ActivityManager's weak reference in setup; it stays null if no
     * shelf activity is available.
     */
    private ShelfActivity shelfActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        screenTitle = "screen_signup";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // Binding has to follow setContentView, because it fills the @BindView fields from the
        // inflated layout and the @BindString fields from resources.
        ButterKnife.bind(this);

        isRedeemCode = getIntent().getBooleanExtra("isRedeemCode", false);

        setup();
        setupAction();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();

        // Checks both the weak reference and its referent before touching the callback. The
        // callback is called with (null, true) and then set to null, so it fires at most once.
        if (ActivityManager.getInstance().getShelflActivityInstance() != null && ActivityManager.getInstance().getShelflActivityInstance().get() != null) {
            if (ActivityManager.getInstance().getShelflActivityInstance().get().callback != null) {
                ActivityManager.getInstance().getShelflActivityInstance().get() .callback.invoke(null, true);
                ActivityManager.getInstance().getShelflActivityInstance().get() .callback = null;
            }
        }
    }

    @Optional
    @OnClick(R.id.button_close)
    public void closeButtonPressed(View v) {
        finish();
    }

    @OnClick(R.id.button_signup)
    public void signupButtonPressed(View view) {
        // Short-circuit evaluation means the connection check only runs after validation passes;
        // validate shows its own toast when it fails.
        if (validate() && checkInternetConnection()) {
            recordEvent("signup_reader");
            mProgressBar.setVisibility(View.VISIBLE);
            firstName = mFirstName.getText().toString();
            lastName = mLastName.getText().toString();
            email = mEmail.getText().toString();
            password = mPassword.getText().toString();
            NetworkManager.SignupParameters signupParameters = new NetworkManager.SignupParameters(firstName, lastName, email, password);
            NetworkManager.getInstance().userSignUp(signupParameters,  new NetworkManager.NetworkManagerCallback() {
                @Override
                public void onNetworkManagerResponse(Object response) {
                    JSONObject results = (JSONObject) response;
                    // A null result ends the flow here without calling login.
                    if (results != null) {
                        login();
                    }
                }

                @Override
                public void onNetworkManagerFailure(Throwable throwable) {
                    // display error message
                    Log.e(TAG, "ApiRequestError = " + throwable.toString());
                    mProgressBar.setVisibility(View.INVISIBLE);
                    try {
                        // The failure message is expected to be a JSON object with an "error" key.
                        // A null message becomes the text "null", which is not a JSON object, so
                        // it takes the catch branch and shows the generic error toast.
                        JSONObject object = new JSONObject(String.valueOf(throwable.getMessage()));
                        String message = object.getString("error");
                        showToast(message, Toast.LENGTH_SHORT);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_SHORT);
                    }
                    LogManager.getInstance().addLog("warning", TAG + " - Signup ApiRequestError = " + throwable.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Both views lead to the sign-in screen; finish is called first so this popup leaves the back
     * stack.
     */
    @OnClick({ R.id.button_login, R.id.button_trigger_signin})
    public void signinButtonPressed(View view) {
        finish();
        Intent intent = new Intent(this, SigninActivity.class);
        startActivity(intent);
    }

    private void setup() {

        // ActivityManager may return no reference, or a reference whose activity has already been
        // collected; either case leaves shelfActivity null.
        WeakReference<ShelfActivity> shelfActiviyWeakReference = ActivityManager.getInstance().getShelflActivityInstance();
        if (shelfActiviyWeakReference != null) {
            shelfActivity = shelfActiviyWeakReference.get();
        }

        String appCustomSignupText = com.zenvalin.magazine.models.Bundle.getInstance().getAppCustomSignupText();

        // The custom text is shown only when it is non-null and non-empty; otherwise the message
        // view keeps the visibility set in the layout.
        if (appCustomSignupText != null && appCustomSignupText.length() > 0) {
            mTextMessage.setVisibility(View.VISIBLE);
            mTextMessage.setText(appCustomSignupText);
        }
    }

    private void setupAction() {
        // On tablets, tapping the container closes the popup with a fade. The container is an
        // optional binding, so the null check covers layouts that lack it.
        if (AppConfiguration.getDeviceType().equals("tablet")) {
            if (mLayoutContainer != null) {
                mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                    }
                });
            }
        }
    }

    /**
     * Checks run in order: first name (at least 2 characters), email, then password (at least
     * MINIMUM_PASSWORD_LENGTH). Only the first failure is reported; for example, a first name "A"
     * yields the first-name message even if the email is also invalid. The last name is not
     * checked.
     */
    private boolean validate() {
        boolean isValid = false;
        String message = null;
        if (!ValidationManager.isValidLength(mFirstName.getText().toString(), 2)) {
            message = MessageManager.messageCheckField(sName);
        } else if (!ValidationManager.isValidEmail(mEmail.getText().toString())) {
            message = MessageManager.messageCheckField(sEmail);
        } else if (!ValidationManager.isValidLength(mPassword.getText().toString(), MINIMUM_PASSWORD_LENGTH)) {
            message = MessageManager.messageCheckField(sPassword);
        } else {
            isValid = true;
        }

        if (!isValid) {
            showToast(message, Toast.LENGTH_SHORT);
        }
        return isValid;
    }

    private void clearFields() {
        mFirstName.setText(null);
        mLastName.setText(null);
        mEmail.setText(null);
        mPassword.setText(null);
    }

    /**
     * The password saved here is read from the input field, not from the password field copied at
     * signup.
     */
    private void saveToLocal(JSONObject userInfo) {
        SharedPreferenceManager.getInstance().saveSecureStringWithKey("com.zenvalin.magazine.USER_PASSWORD", mPassword.getText().toString());
        Reader.getInstance().setReaderData(userInfo);
        SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.magazine.USER_HAS_REGISTER", true);
    }

    private void login() {
        final NetworkManager.LoginParameters loginParameters = new NetworkManager.LoginParameters(email, password);
        NetworkManager.getInstance().userSignIn(loginParameters, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object response) {
                JSONObject userInfo = (JSONObject) response;
                // saveToLocal reads the password input, so it must run before clearFields empties
                // that input.
                saveToLocal(userInfo);
                clearFields();
                mProgressBar.setVisibility(View.INVISIBLE);
                AnalyticManager.getInstance().sendUserProfile();
                EventBus.getDefault().post(new UserSessionChangedEvent());
                // The popup finishes before the shelf activity is told to act; when shelfActivity
                // is null, nothing further happens.
                finish();
                if (isRedeemCode) {
                    if (shelfActivity != null) {
                        shelfActivity.redeemCode();
                    }
                } else {
                    if (shelfActivity != null) {
                        shelfActivity.openProfileScreen();
                    }
                }
            }

            @Override
            public void onNetworkManagerFailure(Throwable throwable) {
                // display error message
                Log.e(TAG, "ApiRequestError = " + throwable.toString());
                mProgressBar.setVisibility(View.INVISIBLE);
                try {
                    JSONObject object = new JSONObject(String.valueOf(throwable.getMessage()));
                    String message = object.getString("error");
                    showToast(message, Toast.LENGTH_SHORT);
                    // An "Invalid password" error clears the password input and puts focus on it,
                    // so the user can retype it.
                    if (message.equals("Invalid password")) {
                        mPassword.setText("");
                        mPassword.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_SHORT);
                }
                LogManager.getInstance().addLog("warning", TAG + " - Signin ApiRequestError = " + throwable.getLocalizedMessage());
            }
        });
    }

}
