/*
 * Lets a user ask for a password reset for an email address from a popup screen. A tap on the
 * forgot button checks the email and the connection, shows the progress bar and sends the address
 * through the network manager's shared instance. Both callback outcomes hide the progress bar.
 * Success clears the field and shows an information dialog whose OK button closes the screen.
 * Failure shows a toast taken from the error payload when it can be parsed. On tablets, a tap on
 * the outer container also closes the popup.
 */
package com.zenvalin.magazine.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.MessageManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BasePopupActivity {

    private static final String TAG = "ForgotPasswordActivity";

    @BindString(R.string.ALERT_MESSAGE_TITLE) String sInformationTitle;
    @BindString(R.string.TITLE_OK) String sTitleOk;
    @BindString(R.string.FORGOT_PASSWORD_MESSAGE) String sForgotPasswordMessage;
    @BindView(R.id.layout_container) RelativeLayout mLayoutContainer;
    @BindView(R.id.input_email) EditText mEmail;
    @BindView(R.id.progress_bar) ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        screenTitle = "screen_forgot";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // Binding must follow setContentView because it looks views up in the inflated layout, and
        // setupAction must follow binding because it reads mLayoutContainer.
        ButterKnife.bind(this);

        setupAction();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The binding finds the close button with a plain findViewById and wires it only when present,
     * so layouts without this button still bind.
     */
    @Optional
    @OnClick(R.id.button_close)
    public void backButtonPressed(View v) {
        finish();
    }

    @OnClick(R.id.button_forgot)
    public void forgotButtonPressed(View v) {
        // The && short-circuits, so connectivity is checked only when the email passes; validate
        // shows its own toast when it fails.
        if (validate() && checkInternetConnection()) {
            mProgressBar.setVisibility(View.VISIBLE);

            NetworkManager.ForgotPasswordParameters parameters =
                    new NetworkManager.ForgotPasswordParameters(mEmail.getText().toString());

            NetworkManager.getInstance().userForgotPassword(parameters, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void onNetworkManagerResponse(Object response) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // The field is cleared before the finishing check, so it is emptied even when
                    // no dialog follows.
                    clearFields();

                    // Closed while the request ran: no window is left to show the dialog in.
                    if (isFinishing()) {
                        return;
                    }

                    new AlertDialog.Builder(ForgotPasswordActivity.this)
                            .setTitle(sInformationTitle)
                            .setMessage(sForgotPasswordMessage)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNeutralButton(sTitleOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).show();
                }

                @Override
                public void onNetworkManagerFailure(Throwable throwable) {
                    Log.e(TAG, "ApiRequestError = " + throwable.toString());
                    mProgressBar.setVisibility(View.INVISIBLE);
                    try {
                        // The failure message is expected to be JSON with an "error" string; if it
                        // is missing (read as "null"), not JSON or lacks that key, the JSONException
                        // is caught and the general error is shown instead.
                        JSONObject responseJson = new JSONObject(String.valueOf(throwable.getMessage()));
                        String error = responseJson.getString("error");
                        // The server's error text is shown as is; for example, a message of
                        // {"error":"Unknown email"} shows the toast "Unknown email".
                        showToast(error, Toast.LENGTH_LONG);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.VIEW_ERROR_TITLE), Toast.LENGTH_LONG);
                    }
                    // The warning log is written after either toast, using the localized message
                    // rather than the parsed error.
                    LogManager.getInstance().addLog("warning", TAG + " - ApiRequestError = " + throwable.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Only the device type "tablet" adds the handler; mLayoutContainer is checked for null because
     * its binding is optional.
     */
    private void setupAction() {
        String type = AppConfiguration.getDeviceType();
        if (type.equals("tablet")) {
            if (mLayoutContainer != null) {
                mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                        // Called right after finish so the closing uses the fade animations
                        // instead of the default transition.
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                    }
                });
            }
        }
    }

    /**
     * Holds a single email check; on failure the message names the field and is shown as a long
     * toast before false is returned.
     */
    private boolean validate() {
        String message = null;
        boolean valid = true;

        if (!ValidationManager.isValidEmail(mEmail.getText().toString())) {
            message = MessageManager.messageCheckField("Email");
            valid = false;
        }

        if (!valid) {
            showToast(message, Toast.LENGTH_LONG);
        }
        return valid;
    }

    private void clearFields() {
        // Setting null text leaves the field empty.
        mEmail.setText(null);
    }
}
