/*
 * Shows the app's terms-of-service HTML in a WebView inside a popup, styled by a bundled
 * stylesheet and bridged to page scripts through Jockey. onCreate binds views, styles the action
 * bar with an up arrow, adds tablet tap-to-close and then loads the page. The up arrow, the close
 * button and a tablet tap each finish the activity. Links tapped in the page open in a modal web
 * view and are not followed by this one.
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

public class TermsAndPrivacyActivity extends BasePopupActivity {
    private static final String TAG = "TermsAndPrivacyActivity";


    // UI
    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;
    @BindView(R.id.webView)
    WebView mWebView;

    // WEBVIEW BRIDGE
    Jockey jockey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenTitle = "screen_terms";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_privacy);
        ButterKnife.bind(this);

        setupActionBar();
        setupAction();
        loadData();
    }

    @Optional
    @OnClick(R.id.button_close)
    public void closeButtonPressed(final View button) {
        finish();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // SET BACKGROUND AND COLOR
            actionBar.setCustomView(R.layout.custom_action_bar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // The up arrow enabled here is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavBackgroundColor()));
            ToolbarHelper.colorizeActionbar(actionBar, com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), this);
        }
    }

    private void setupAction() {
        // CLOSE BUTTON ACTION
        if (AppConfiguration.getDeviceType().equals("tablet")) {
            // On tablets, a tap on the popup container finishes the activity with a fade, as in
            // the subscribe popup.
            mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TermsAndPrivacyActivity.this.finish();
                    TermsAndPrivacyActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                }
            });
        }
    }

    /**
     * Configures the WebView and Jockey, then loads the terms HTML. The client is attached before
     * the load so that onPageFinished runs for this page.
     */
    private void loadData() {
        jockey = JockeyImpl.getDefault();

        // SETUP WEBVIEW


        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be enabled for the page to use the Jockey bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Handle initialization
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("app_id", Settings.getInstance().getAppId());
                args.put("user_id", AppConfiguration.getUserId());
                // Once the page has loaded, the page scripts receive an init message with the app
                // id and user id.
                jockey.send("init", view, args);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                openLinkInModal(urlNewString);
                // Returning true stops the WebView from following the link itself. Every link is
                // opened in a modal instead.
                return true;
            }
        };

        // APPLY SETTINGS FOR WEBVIEW
        mWebView.setWebViewClient(webViewClient);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        jockey.configure(mWebView);
        jockey.setWebViewClient(webViewClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        // The bundle's terms text is placed into the body as raw HTML. A null value would appear
        // as the text "null".
        String html = "<HTML><HEAD>" +
                "<LINK " +
                "href=\"style.css\" " +
                "type=\"text/css\" " +
                "rel=\"stylesheet\"/>" +
                "</HEAD>" +
                "<body>" +
                com.zenvalin.magazine.models.Bundle.getInstance().getAppTermsOfService() +
                "</body>" +
                "</HTML>";

        // With the asset base URL, the relative style.css link resolves to the file bundled in the
        // app's assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called for every link the page tries to open, and delegates to the base popup's modal web
     * view.
     */
    public void openLinkInModal(String urlNewString) {
        openModalWebView(urlNewString);
    }
}
