/*
 * Shows an app information popup with a version line and the app's info HTML in a WebView bridged
 * to JavaScript through Jockey. After each page load, an "init" event carries the app id and user
 * id to the page. Link taps either hand a "reload_shelf" result back to the caller and close, or
 * open in the modal web view. The action bar takes its colours from the Bundle model, and on
 * tablets a tap on the outer container closes the screen.
 */
package com.zenvalin.magazine.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.bumptech.glide.Glide;
import com.jockeyjs.Jockey;
import com.jockeyjs.JockeyImpl;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.models.ShelfStatus;
import com.zenvalin.magazine.utils.helper.ToolbarHelper;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.util.HashMap;
import java.util.Map;

public class InfoActivity extends BasePopupActivity {
	private static final String TAG = "InfoActivity";
	Jockey jockey;

	@BindString(R.string.SIDE_MENU_VERSION) String sVersion;
	@BindView(R.id.layout_container) RelativeLayout mLayoutContainer;
	@BindView(R.id.infoWebView) WebView mWebView;
	@BindView(R.id.imageView) ImageView mImageView;
	@BindView(R.id.text_version) TextView mTextVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screenTitle = "screen_info";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		ButterKnife.bind(this);
		// Orientation follows the device sensor, so the popup rotates freely.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        setupActionBar();
        setupAction();
        // Must run after binding, because getVersion reads sVersion, which the binding fills in.
        mTextVersion.setText(getVersion());
		jockey = JockeyImpl.getDefault();

		WebSettings settings = mWebView.getSettings();
		// JavaScript is needed for the page's scripts and for the Jockey events sent to it.
		settings.setJavaScriptEnabled(true);

		// don't allow zooming
		settings.setSupportZoom(false);
		// Wide viewport is off while overview mode is on, so the page lays out at the screen width
		// with zoom disabled.
		settings.setUseWideViewPort(false);
		settings.setDisplayZoomControls(false);
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(true);

		settings.setDefaultTextEncodingName("utf-8");

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Map<String, Object> params = new HashMap<>();
				params.put("app_id", Settings.getInstance().getAppId());
				params.put("user_id", AppConfiguration.getUserId());
				// Sent on every page-finished callback, so a reloaded page receives "init" again.
				jockey.send("init", view, params);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only this exact URL is matched; any other URL opens in the modal. Both branches
				// return true, so the WebView itself never navigates.
				if (url.equals("magazine://reload_shelf")) {
					Intent result = new Intent();
					result.putExtra("action", "reload_shelf");
					// The caller receives RESULT_OK with the extra "action" = "reload_shelf" and
					// can reload its shelf.
					setResult(Activity.RESULT_OK, result);
					finish();
					return true;
				}
				openLinkInModal(url);
				return true;
			}
		};

		mWebView.setWebViewClient(webViewClient);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
        jockey.configure(mWebView);
        // The same client is both set on the WebView and handed to Jockey after configure.
        jockey.setWebViewClient(webViewClient);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // setAcceptThirdPartyCookies exists only from API 21, so older devices keep their
            // default cookie policy.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView,true);
        }

        String mime = "text/html";
        String encoding = "utf-8";
		String html = "<HTML><HEAD><LINK href=\"" + "style.css" + "\" type=\"text/css\" rel=\"stylesheet\"/>" + "</HEAD><body>"
				+ com.zenvalin.magazine.models.Bundle.getInstance().getAppInfoTabHtml() + "</body></HTML>";
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, mime, encoding, null);
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Optional
	@OnClick(R.id.button_close)
	public void closeButtonPressed(View v) {
		finish();
	}

	/*
	 * ACTIONBAR SETUP
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Themes without an action bar return null here, and the setup is skipped.
		if (null == actionBar) {
			return;
		}
		actionBar.setCustomView(R.layout.custom_action_bar);
		actionBar.setDisplayShowTitleEnabled(false); // if you want to hide the
														// system title bar
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavBackgroundColor()));
		ToolbarHelper.colorizeActionbar(actionBar, com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), this);
	}

    private void setupAction() {
        String type = AppConfiguration.getDeviceType();
        // Unlike the forgot-password screen there is no null check, since this container's binding
        // is required.
        if (type.equals("tablet")) {
            mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InfoActivity.this.finish();
                    InfoActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                }
            });
        }
	}

	private void setupImageBackground() {
		String baseUrl = "http://cdn.publisher.example/";
        String imageUrl = baseUrl + com.zenvalin.magazine.models.Bundle.getInstance().getAppModalBackgroundImage();
		Glide.with(this).load(imageUrl).into(mImageView);
	}

	/**
	 * Builds "<label> : <app version>, Bundle : <bundle version>". For example, label "Version",
	 * app version "2.1", no shelf update and default bundle "3" give "Version : 2.1, Bundle : 3".
	 */
	private String getVersion() {
		StringBuilder version = new StringBuilder();
		version.append(sVersion);
		version.append(" : ");
        version.append(AppConfiguration.appVersion());
		String shelfLastUpdate = null;
		ShelfStatus shelfStatus = ApplicationManager.getInstance().getShelfStatus();
		// load() is called on the shelf status before the last-update value is read from it.
		shelfStatus.load();
		shelfLastUpdate = shelfStatus.getShelfLastUpdate();
		String appBundleVersion = com.zenvalin.magazine.models.Bundle.getInstance().getAppBundleDefaultVersion();
		// A null or empty last-update value keeps the Bundle's default version; otherwise the
		// last-update string replaces it.
		if (shelfLastUpdate != null && shelfLastUpdate.length() > 0) {
			appBundleVersion = shelfLastUpdate;
		}
		StringBuilder bundleVersion = new StringBuilder();

		bundleVersion.append("Bundle : ");
		bundleVersion.append(appBundleVersion);

		StringBuilder versionMessage = new StringBuilder();
		versionMessage.append(version);
		versionMessage.append(", ");
		versionMessage.append(bundleVersion);

		return versionMessage.toString();
	}

	/**
	 * Public entry point that hands the URL to the base class's modal web view.
	 */
	public void openLinkInModal(String url) {
        openModalWebView(url);
	}
}
