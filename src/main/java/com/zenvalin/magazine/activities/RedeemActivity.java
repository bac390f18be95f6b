/*
 * Runs a popup screen where the user enters a redeem code and submits it to the server. Input is
 * forced to upper case, then checked against a minimum length. The request carries the code, the
 * app id, the user id and, when a reader session exists, the reader id and token. On success it
 * refreshes the shelf screen captured in onCreate and closes. On failure it shows the server's
 * error text, or a generic title if that text cannot be parsed.
 */
package com.zenvalin.magazine.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemActivity extends BasePopupActivity {

    private static final String TAG = "ForgotPasswordActivity";

    /**
     * Minimum length handed to ValidationManager.isValidLength in validate(); a shorter code stops
     * the request before any network call.
     */
    private static final int MINIMUM_REDEEM_CODE_LENGTH = 8;

    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;

    @BindView(R.id.input_redeem_code)
    EditText mRedeemCode;

    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;

    /**
     * Taken from ActivityManager's weak reference in onCreate; stays null if none was registered
     * or it was already collected, in which case a successful redemption just closes without
     * refreshing.
     */
    private ShelfActivity shelfActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        this.screenTitle = "screen_redeem";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redeem);
        // Binding must follow setContentView because it looks views up in the window's decor view;
        // the annotated fields are null until then.
        ButterKnife.bind(this);

        WeakReference<ShelfActivity> shelflActivityInstance = ActivityManager.getInstance().getShelflActivityInstance();

        if (shelflActivityInstance != null) {
            shelfActivity = shelflActivityInstance.get();
        }

        // Existing filters from the layout are copied and AllCaps appended rather than replacing
        // them, so limits such as a max length survive; with one existing filter the new array has
        // two entries, AllCaps at index 1.
        InputFilter[] editFilters = mRedeemCode.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];

        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);

        newFilters[editFilters.length] = new InputFilter.AllCaps();
        mRedeemCode.setFilters(newFilters);

        setupAction();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //--------------------------
    //region Actions
    //--------------------------

    @Optional
    @OnClick(R.id.button_close)
    public void closeButtonPressed(View view) {
        finish();
    }

    @OnClick(R.id.button_redeem_code)
    public void redeemCodeButtonPressed(View view) {
        // validate() shows its own toast on failure, so nothing else is reported here; the request
        // is sent only when validation passes and the base class reports a connection.
        if(validate()) {
            if (checkInternetConnection()) {

                mProgressBar.setVisibility(View.VISIBLE);

                long userId;
                String token;

                // Without a reader session the id is 0 and the token empty, which makes the two
                // optional parameters below be left out.
                if(Reader.getInstance().isUserSession()) {
                    userId = Reader.getInstance().ID;
                    token = Reader.getInstance().token;
                } else {
                    userId = 0L;
                    token = "";
                }

                String code = mRedeemCode.getText().toString();

                Map<String, Object> parameters = new HashMap<>();
                parameters.put("code", code);
                parameters.put("app_id", AppConfiguration.appID());
                parameters.put("user_id", AppConfiguration.getUserId());

                // A guest request therefore carries only code, app_id and user_id; reader_id and
                // reader_token are added only for a positive id and a non-empty token.
                if (userId > 0) {
                    parameters.put("reader_id", userId);
                }

                if (token.length() > 0) {
                    parameters.put("reader_token", token);
                }

                HashMap<String, String> analyticParameters = new HashMap<>();
                analyticParameters.put("code", code);
                // The analytics event is recorded before the request, so it counts every attempt
                // whatever the outcome.
                AnalyticManager.getInstance().recordEvent("redeem_code", analyticParameters);

                NetworkManager.getInstance().userRedeem(parameters, new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void onNetworkManagerResponse(Object result) {
                        // The response body is ignored; success only hides the spinner, refreshes
                        // the shelf if still held, and closes.
                        mProgressBar.setVisibility(View.INVISIBLE);

                        if (shelfActivity != null) {
                            shelfActivity.refresh();
                        }

                        finish();
                    }

                    @Override
                    public void onNetworkManagerFailure(Throwable error) {
                        Log.e(TAG, "ApiRequestError = " + error.toString());

                        mProgressBar.setVisibility(View.INVISIBLE);

                        try {
                            // The error message is expected to be a JSON body with an "error" key;
                            // a null message becomes "null", which, like a missing key or non-JSON
                            // text, throws JSONException and falls to the generic toast.
                            JSONObject jsonObject = new JSONObject(String.valueOf(error.getMessage()));
                            String message = jsonObject.getString("error");
                            showToast(message, Toast.LENGTH_SHORT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_SHORT);
                        }

                        // Logged as a warning whether or not the message parsed.
                        LogManager.getInstance().addLog("warning", "RedeemActivity - ApiRequestError = " + error.getLocalizedMessage());
                    }
                });
            }
        }
    }

    //endregion

    //--------------------------
    //region Action
    //--------------------------

    private void setupAction() {
        // Only tablets dismiss the popup by tapping the backdrop; the container is an optional
        // binding and may be null in other layouts, hence the null check.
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

    //endregion

    //--------------------------
    //region Validation
    //--------------------------

    private boolean validate() {

        boolean validate = true;
        String validateMessageString = null;

        // A single rule: the message names the "Redeem Code" field through MessageManager.
        if (!ValidationManager.isValidLength(mRedeemCode.getText().toString(), MINIMUM_REDEEM_CODE_LENGTH)) {
            validate = false;
            validateMessageString = MessageManager.messageCheckField("Redeem Code");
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

        mRedeemCode.setText(null);
    }

    private void clearFieldsFocus() {

        mRedeemCode.clearFocus();
    }

    //endregion
}
