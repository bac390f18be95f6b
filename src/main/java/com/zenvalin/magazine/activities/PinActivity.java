/*
 * Collects a five-digit code, downloads the bundle it names and reports success or cancellation to
 * the caller through the activity result. A hidden EditText takes the keyboard input, and its text
 * is mirrored one character per slot into five TextViews, with the next slot to fill highlighted.
 * When the text reaches five characters Bundle.downloadBundle is called; this activity registered
 * itself as the Bundle listener in onCreate, so the outcome arrives in onBundlePropertiesUpdated
 * or onBundleDownloadFailed. Success stores the new app ID and access token and finishes with
 * RESULT_OK, while failure shows an error and clears the input for another try.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Reader;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PinActivity extends AppCompatActivity implements Bundle.onBundleUpdatedListener
{
    private static final String TAG = "PinActivity";
    //properties
    @BindView(R.id.layoutContainer)RelativeLayout mLayoutContainer;
    @BindView(R.id.button_close)Button mButtonClose;
    @BindView(R.id.tPin0)TextView mPin0;
    @BindView(R.id.tPin1)TextView mPin1;
    @BindView(R.id.tPin2)TextView mPin2;
    @BindView(R.id.tPin3)TextView mPin3;
    @BindView(R.id.tPin4)TextView mPin4;
    @BindView(R.id.tErrorLabel)TextView mErrorLabel;
    @BindView(R.id.progressBar)ProgressBar mProgressBar;
    /**
     * Owns focus and the keyboard; its text, not the slots, is the code sent to downloadBundle.
     */
    @BindView(R.id.tHiddenField)EditText mHiddenField;
    /**
     * Slot order matches character index, so pins[i] shows the character at index i of the hidden
     * field.
     */
    private TextView[] pins;
    
    //initialize PinActivity
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        ButterKnife.bind(this);
        
        //set bundle upload listener
        Bundle.getInstance().setBundleUpdatedListener(this);
        
        //setup pins
        pins = new TextView[]{mPin0, mPin1, mPin2, mPin3, mPin4};
        
        //setup field listeners
        mHiddenField.requestFocus();
        // Focus is requested first because showSoftInput only opens the keyboard for the focused
        // view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mHiddenField, InputMethodManager.SHOW_IMPLICIT);
    
        mHiddenField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // start is the index where the text changed; a change at index 5 or beyond, such
                // as a sixth digit, leaves every slot untouched.
                if(start < pins.length)
                {
                    //get pin TextView and update text if not clearing out field
                    TextView currentTextView = pins[start];
                    // count == 1 is one typed character, shown in its slot; a deletion has count 0
                    // and empties the slot. Typing "7" as the third digit gives start 2 and count
                    // 1, so pins[2] shows "7".
                    if(count == 1)
                        currentTextView.setText(String.valueOf(s.charAt(start)));
                    else
                        currentTextView.setText(null);
                    
                    //attempt to connect once 5 digits are entered
                    if(mHiddenField.getText().length() == 5)
                    {
                        // Reached on the fifth digit, e.g. "1234" then "5" gives start 4 and
                        // length 5; the spinner stays until a Bundle callback hides it.
                        mProgressBar.setVisibility(View.VISIBLE);
                        Bundle.getInstance().downloadBundle(mHiddenField.getText().toString());
                    }
                    
                    //update active field ui
                    checkFieldsColor();
                }
            }
        
            @Override
            public void afterTextChanged(Editable editable){}
        });
    
    
        //check fields
        checkFieldsColor();
        
        //log screen view event
        AnalyticManager.getInstance().recordEvent("screen_pin");
    }
    
    //check which field should be highlighted and which one should be reset
    private void checkFieldsColor()
    {
        //highlight the current field
        for(int i = 0; i < pins.length; i++)
        {
            // The highlighted slot is the one whose index equals the text length, the next to be
            // filled: with "12" entered pins[2] is highlighted, and at five digits no index
            // matches so none is.
            TextView currentTextView = pins[i];
            
            //update background color
            if(i == mHiddenField.getText().length())
                currentTextView.setBackgroundColor(Color.parseColor("#3D3D3D"));
            else
                currentTextView.setBackgroundColor(Color.parseColor("#0F0F0F"));
        }
    }
    
    //clear all field values
    private void clearFields()
    {
        // Only the visible slots are emptied; callers clear the hidden field separately.
        for(TextView pin : pins)
            pin.setText(null);
    }
    
    /***************************************************
     * UI-INTERACTION LISTENER
     ***************************************************/
    
    @OnClick(R.id.button_close) public void closeButtonPressed(View view)
    {
        //notify delegate of cancellation
        setResult(RESULT_CANCELED, new Intent());
        // The empty intent carries no data; the caller only sees RESULT_CANCELED.
        finish();
    }
    
    @Override
    public void onBundlePropertiesUpdated(JSONObject bundleProperties)
    {
        //logout current user if preview mode
        if(Reader.getInstance().isUserSession()) Reader.getInstance().logoutUserWithNotification(false);
        
        // Any signed-in user session is ended first, then the switch to preview mode is logged.
        AnalyticManager.getInstance().recordEvent("open_preview_mode");
    
        try
        {
            // A missing "app_id" or "access_token" key, or an encoding error from jsonString,
            // skips the remaining assignment, yet the activity still finishes with RESULT_OK.
            Bundle.getInstance().setAppId(Bundle.getInstance().jsonString(bundleProperties.getString("app_id")));
            Bundle.getInstance().setAccessToken(Bundle.getInstance().jsonString(bundleProperties.getString("access_token")));
        }
        catch(UnsupportedEncodingException | JSONException e)
        {
            e.printStackTrace();
        }
    
        mProgressBar.setVisibility(View.INVISIBLE);
    
    
        setResult(RESULT_OK, new Intent());
        finish();
    }
    
    @Override
    public void onBundleDownloaded() { }
    
    /**
     * The error message is expected to be a JSON object with an "error" string; anything else,
     * including a null message that String.valueOf turns into "null", ends in the catch branch.
     */
    @Override
    public void onBundleDownloadFailed(Throwable errorThrowable)
    {
        try
        {
            //get json error
            JSONObject jsonError = new JSONObject(String.valueOf(errorThrowable.getLocalizedMessage()));
            
            //hide progress image
            mProgressBar.setVisibility(View.INVISIBLE);
            
            //show error message and reset fields
            mErrorLabel.setVisibility(View.VISIBLE);
            // If the JSON has no "error" key, getString throws after the progress bar is hidden
            // and the catch branch shows the general error instead.
            mErrorLabel.setText(jsonError.getString("error"));
            // Clearing the hidden field fires onTextChanged with start 0 and count 0, which
            // empties the first slot and moves the highlight back to it; clearFields then empties
            // the rest.
            mHiddenField.setText(null);
            clearFields();
        }
        catch(JSONException e)
        {
            e.printStackTrace();

            //not a json error (e.g. no connection): show the general error and reset fields
            mProgressBar.setVisibility(View.INVISIBLE);
            mErrorLabel.setVisibility(View.VISIBLE);
            mErrorLabel.setText(R.string.VIEW_ERROR_TITLE);
            mHiddenField.setText(null);
            // Same reset as the JSON path, so a new code can be entered either way.
            clearFields();
        }
    }
}
