/*
 * Shows the app's privacy policy, taken as HTML from the app-wide Bundle model, in a WebView
 * styled by the style.css asset. onCreate binds the views, sets up a coloured custom action bar
 * with an up button, adds tap-outside dismissal on tablets and then loads the page. Jockey is
 * attached to the WebView and sends an "init" event with the app and user ids each time a page
 * finishes. Any link the page tries to follow opens in a modal web view instead.
 */
package com.zenvalin.magazine.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.jockeyjs.Jockey;
import com.jockeyjs.JockeyImpl;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.utils.helper.ToolbarHelper;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.util.HashMap;
import java.util.Map;

public class PrivacyAndPolicyActivity extends BasePopupActivity {
    private static final String TAG = "TermsAndPrivacyActivity";

    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;
    @BindView(R.id.webView)
    WebView mWebView;
    /**
     * Default Jockey instance, set in loadData and used by the page-finished callback.
     */
    Jockey jockey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenTitle = "screen_privacy";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_and_policy);
        ButterKnife.bind(this);
        setupActionBar();
        setupAction();
        loadData();
    }

    /**
     * Bound as optional, so a layout without this button still binds; the up arrow in
     * onOptionsItemSelected also finishes the screen.
     */
    @Optional
    @OnClick(R.id.button_close)
    public void closeButtonPressed(View view) {
        finish();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.custom_action_bar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // The app's Bundle model is written fully qualified because android.os.Bundle is
            // imported for onCreate.
            actionBar.setBackgroundDrawable(new ColorDrawable(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavBackgroundColor()));
            ToolbarHelper.colorizeActionbar(actionBar, com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), this);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupAction() {
        if (AppConfiguration.getDeviceType().equals("tablet")) {
            mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                }
            });
        }
    }

    private void loadData() {
        jockey = JockeyImpl.getDefault();

        final WebSettings webSettings = mWebView.getSettings();
        // JavaScript is enabled so the page can take part in the Jockey messaging.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Built and sent after every finished load, not only the first.
                Map data = new HashMap();
                data.put("app_id", Settings.getInstance().getAppId());
                data.put("user_id", AppConfiguration.getUserId());

                jockey.send("init", view, data);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the link itself.
                openLinkInModal(url);
                return true;
            }
        };
        mWebView.setWebViewClient(client);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        jockey.configure(mWebView);

        jockey.setWebViewClient(client);

        // setAcceptThirdPartyCookies exists only from Lollipop, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        // The policy HTML is wrapped in a document that links style.css.
        String html = "<HTML><HEAD><LINK href=\"style.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>";
        String content = com.zenvalin.magazine.models.Bundle.getInstance().getAppPrivacyPolicy();

        html += content;
        html += "</body></HTML>";
        String mimeType = "text/html";
        String encoding = "utf-8";

        // The android_asset base URL lets the relative style.css resolve to the app's bundled
        // assets; no history URL is given.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, mimeType, encoding, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in setupActionBar closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openLinkInModal(String url) {
        openModalWebView(url);
    }
}
