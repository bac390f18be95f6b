/*
 * Runs a popup login screen that validates email and password, signs in through NetworkManager,
 * and on success stores the password and reader data. It then posts a UserSessionChangedEvent,
 * closes, and asks the shelf screen to continue with either redeeming a code or the profile,
 * chosen by the isRedeemCode extra. When launched with the URL or issue extra, it fills the form
 * from a JSON "parameterLogin" extra and logs in at once. Signup and social-login sections are
 * hidden according to flags on the Bundle model. On destroy, any pending callback on the shelf
 * screen is invoked once and cleared.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

public class SigninActivity extends BasePopupActivity {

    private static final String TAG = "SigninActivity";

    /**
     * Minimum length passed to ValidationManager.isValidLength for the password in validate().
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 6;

    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;

    @BindView(R.id.layout_container_signup)
    RelativeLayout mLayoutContainerSignup;

    @BindView(R.id.layout_social_login)
    LinearLayout mLayoutSocialLogin;

    @BindView(R.id.input_email)
    EditText mEmail;

    @BindView(R.id.input_password)
    EditText mPassword;

    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;

    /**
     * Read from the launching intent; picks the shelf action after login and is forwarded to
     * SignupActivity.
     */
    private boolean isRedeemCode;
    private ShelfActivity shelfActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.screenTitle = "screen_login";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);

        ButterKnife.bind(this);

        Intent intent = getIntent();
        // Each missing extra defaults to false, so a plain launch shows an empty form.
        isRedeemCode = intent.getBooleanExtra("isRedeemCode", false);
        boolean isAccessFromURL = intent.getBooleanExtra("isAccessFromURL", false);
        boolean isAccessFromIssue = intent.getBooleanExtra("isAccessFromIssue", false);

        if (isAccessFromURL || isAccessFromIssue) {
            // The extra must be JSON holding "email" and "password"; malformed JSON is caught and
            // printed, leaving the form empty.
            String parameter = intent.getStringExtra("parameterLogin");

            try {
                // Login starts here, before shelfActivity is looked up below; the success handler
                // reads shelfActivity only when it runs.
                showData(new JSONObject(parameter));
            } catch (JSONException ex) {
                 ex.printStackTrace();
             }
        }

        // The model class is fully qualified because android.os.Bundle is imported; signup is
        // removed with GONE while social login only turns INVISIBLE, which keeps its space.
        if (!com.zenvalin.magazine.models.Bundle.getInstance().getIsShowSignup()) {
            mLayoutContainerSignup.setVisibility(View.GONE);
        }

        if (!com.zenvalin.magazine.models.Bundle.getInstance().isShowSocialLogin()) {
            mLayoutSocialLogin.setVisibility(View.INVISIBLE);
        }

        WeakReference<ShelfActivity> shelflActivityInstance = ActivityManager.getInstance().getShelflActivityInstance();

        if (shelflActivityInstance != null) {
            shelfActivity = shelflActivityInstance.get();
        }

        setupAction();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();

        // After super.onDestroy, a pending shelf callback is invoked with (null, true) and then
        // set to null so it runs at most once; this happens on every close, whether the login
        // succeeded or was cancelled.
        if (ActivityManager.getInstance().getShelflActivityInstance() != null && ActivityManager.getInstance().getShelflActivityInstance().get() != null) {
            if (ActivityManager.getInstance().getShelflActivityInstance().get().callback != null) {
                ActivityManager.getInstance().getShelflActivityInstance().get().callback.invoke(null, true);
                ActivityManager.getInstance().getShelflActivityInstance().get().callback = null;
            }
        }
    }

    //--------------------------
    //region Actions
    //--------------------------

    @Optional
    @OnClick(R.id.button_close)
    public void closeButtonPressed(View view) {
        finish();
    }

    @OnClick(R.id.b_login)
    public void loginButtonPressed(View view) {
        // Both the field checks and the connection check must pass before the request is built
        // from the current field text.
        if (validate()) {
            if (checkInternetConnection()) {
                login(new NetworkManager.LoginParameters(mEmail.getText().toString(), mPassword.getText().toString()));
            }
        }
    }

    @OnClick(R.id.b_forgot_password)
    public void forgotButtonPressed(View view) {
        // The popup closes before the forgot-password screen starts, so that screen replaces it
        // rather than stacking on top.
        finish();

        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Both signup buttons share this handler and pass the isRedeemCode flag on to SignupActivity.
     */
    @OnClick({R.id.b_signup, R.id.b_link_signup})
    public void signupButtonPressed(View view) {
        finish();

        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("isRedeemCode", isRedeemCode);
        startActivity(intent);
    }

    //endregion

    //--------------------------
    //region Action
    //--------------------------

    private void setupAction() {

        if (AppConfiguration.getDeviceType().equals("tablet")) {

            if (mLayoutContainer != null) {

                mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                    }
                });
            }
        }
    }

    private void login(NetworkManager.LoginParameters parameters) {

        // The analytics event and the spinner are set before the request, so every attempt is
        // counted.
        recordEvent("login_reader");
        mProgressBar.setVisibility(View.VISIBLE);

        NetworkManager.getInstance().userSignIn(parameters, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object result) {

                // The success result is cast to JSONObject; a different type would throw
                // ClassCastException here.
                JSONObject jsonObject = (JSONObject) result;

                // saveToLocal reads mPassword, so it must run before clearFields empties the
                // fields; swapping them would store an empty password.
                saveToLocal(jsonObject);
                clearFields();

                mProgressBar.setVisibility(View.INVISIBLE);

                AnalyticManager.getInstance().sendUserProfile();

                EventBus.getDefault().post(new UserSessionChangedEvent());

                // The popup closes first, then the shelf opens the redeem flow or the profile;
                // neither happens if the shelf reference is null.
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
            public void onNetworkManagerFailure(Throwable error) {
                Log.e(TAG, "ApiRequestError = " + error.toString());

                mProgressBar.setVisibility(View.INVISIBLE);

                try {
                    // Same error parsing as elsewhere; only an exact "Invalid password" message
                    // clears the password field and refocuses it.
                    JSONObject jsonObject = new JSONObject(String.valueOf(error.getMessage()));
                    String message = jsonObject.getString("error");

                    showToast(message, Toast.LENGTH_SHORT);

                    if (message.equals("Invalid password")) {
                        mPassword.setText("");
                        mPassword.requestFocus();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_SHORT);
                }

                LogManager.getInstance().addLog("warning", "SigninActivity - ApiRequestError = " + error.getLocalizedMessage());
            }
        });
    }

    private void showData(JSONObject jsonObject) {

        // Fills both fields from the JSON and logs in straight away, skipping validate() and the
        // connection check; a missing key throws JSONException, which is caught and printed, so no
        // login happens.
        if (jsonObject != null) {
            try {
                mEmail.setText(jsonObject.getString("email"));
                mPassword.setText(jsonObject.getString("password"));
                login(new NetworkManager.LoginParameters(mEmail.getText().toString(), mPassword.getText().toString()));
            } catch (JSONException ex) {
                ex.printStackTrace();
             }
        }
    }

    //endregion

    //--------------------------
    //region Validation
    //--------------------------

    private boolean validate() {

        boolean validate = true;
        String validateMessageString = null;

        // Email is checked first and the password only via else-if, so only the first failing
        // field is reported; an invalid email with a short password shows just the "Email"
        // message.
        if (!ValidationManager.isValidEmail(mEmail.getText().toString())) {
            validate = false;
            validateMessageString = MessageManager.messageCheckField("Email");

        } else if (!ValidationManager.isValidLength(mPassword.getText().toString(), MINIMUM_PASSWORD_LENGTH)) {
            validate = false;
            validateMessageString = MessageManager.messageCheckField("Password");
        }

        if (!validate) {
            showToast(validateMessageString, Toast.LENGTH_SHORT);
        }

        return validate;
    }

    //endregion

    //--------------------------
    //region Clear
    //--------------------------

    private void clearFields() {

        mEmail.setText(null);
        mPassword.setText(null);

        mEmail.clearFocus();
        mPassword.clearFocus();
    }

    //endregion

    //--------------------------
    //region Save To Local
    //--------------------------

    private void saveToLocal(JSONObject userInfo) {

        // Saves the typed password under this key, then loads the reader model from the server
        // response and marks the user as logged in.
        SharedPreferenceManager.getInstance().saveSecureStringWithKey("com.zenvalin.magazine.USER_PASSWORD", mPassword.getText().toString());
        Reader.getInstance().setReaderData(userInfo);
        SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.magazine.USER_HAS_LOGIN", true);
    }

    //endregion
}
