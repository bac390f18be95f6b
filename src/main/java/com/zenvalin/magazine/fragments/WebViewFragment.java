package com.zenvalin.magazine.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.activities.IssueActivity;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.TimerManager;
import com.zenvalin.webview.ZenvalinTokenParser;
import com.zenvalin.webview.ZenvalinWebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment is providing one web view, or two in a landscape dual page spread,
 * filled with the desired URL.
 */
public class WebViewFragment extends Fragment {

    private static final String ARG_BASE_URL = "base_url";
    private static final String ARG_BASE_URL2 = "base_url2";
    private static final String ARG_PAGE_DUAL_PAGE = "page_dual_spread";

    private IssueActivity issueActivity;
    public String pageOrientation;

    /**
     * Flag which indicates if this Fragment is currently visible to the user.
     */
    private boolean isViewVisible = false;

    /**
     * Flag which indicates if the web view has already been loaded.
     */
    private boolean isLoaded = false;

    private TimerManager timerManager;

    /**
     * Holds the base URL for this WebView instance declared as argument.
     */
    private String baseUrl;
    private String baseUrl2;

    /**
     * Holds the ProgressBar shown while loading the WebView.
     */
    @BindView(R.id.progressBar) ProgressBar mProgressBar;

    @BindView(R.id.progressBar2) ProgressBar mProgressBar2;

    /**
     * Holds the WebView loading the URL.
     */
    @BindView(R.id.webview) ZenvalinWebView mWebview;

    @BindView(R.id.webview2) ZenvalinWebView mWebview2;

    /**
     * Must be assigned before onCreateView, which hands them to the web views. onPause also reads
     * "pageID" and "pageTitle" from them for the read event.
     */
    public JSONObject pageProperties;
    public JSONObject pageProperties2;

    private Boolean isDualPage;

    /**
     * Stores the dual flag as false, so onCreateView always inflates the single-view layout for
     * this instance.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString(ARG_BASE_URL, url);
        args.putBoolean(ARG_PAGE_DUAL_PAGE, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The second URL is used only when the activity reports "LANDSCAPE" at view creation.
     * Otherwise only url is loaded.
     */
    public static WebViewFragment newInstanceDoublePage(String url, String url2) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString(ARG_BASE_URL, url);
        args.putString(ARG_BASE_URL2, url2);
        args.putBoolean(ARG_PAGE_DUAL_PAGE, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    @SuppressWarnings("all")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        issueActivity = (IssueActivity) getActivity();
        isDualPage = getArguments().getBoolean(ARG_PAGE_DUAL_PAGE, false);

        // The two-view layout needs both a landscape activity and a dual-page instance. If either
        // is missing, the single layout is used and the second URL is never read.
        if (issueActivity.getOrientation().equals("LANDSCAPE") && isDualPage) {

            // Inflate and bind the XML.
            View webViewFragmentLandscape = inflater.inflate(R.layout.fragment_web_view_landscape, container, false);
            ButterKnife.bind(this, webViewFragmentLandscape);

            baseUrl = getArguments().getString(ARG_BASE_URL);
            baseUrl2 = getArguments().getString(ARG_BASE_URL2);

            // Set data and follow up action which should be done on first load.
            mWebview.setIssueActivity(issueActivity);

            mWebview.setOnLoadCompleteListener(new ZenvalinWebView.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(ZenvalinWebView webView) {
                    onPageLoaded(webView);
                }
            });

            mWebview.setPageProperties(pageProperties);

            // Guarded in case the bound landscape layout has no second web view.
            if(mWebview2 != null) {
                mWebview2.setIssueActivity(issueActivity);

                mWebview2.setOnLoadCompleteListener(new ZenvalinWebView.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(ZenvalinWebView webView) {
                        onPageLoaded(webView);
                    }
                });

                mWebview2.setPageProperties(pageProperties2);
            }


            // If the view is visible, load the web views.
            if (isViewVisible) {
                // setUserVisibleHint can arrive before the view exists. isViewVisible records
                // that, so the first load starts here instead.
                activate();
                activateRightSide();
                startTimer();
            }

            return webViewFragmentLandscape;
        }else{
            // Inflate and bind the XML.
            View webViewFragmentPortrait = inflater.inflate(R.layout.fragment_web_view, container, false);
            ButterKnife.bind(this, webViewFragmentPortrait);

            baseUrl = getArguments().getString(ARG_BASE_URL);

            // Set data and follow up action which should be done on first load.
            mWebview.setIssueActivity(issueActivity);

            mWebview.setOnLoadCompleteListener(new ZenvalinWebView.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(ZenvalinWebView webView) {
                    onPageLoaded(webView);
                }
            });

            mWebview.setPageProperties(pageProperties);

            // If the view is visible, load the web view.
            if (isViewVisible) {
                activate();
                startTimer();
            }

            return webViewFragmentPortrait;
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume the web views and re-validate the page orientation.
        if (getUserVisibleHint() && isLoaded) {
            // Only runs after a page has loaded. Before that pageOrientation has not been read
            // from the page.
            if(mWebview != null) mWebview.onResume();
            if(mWebview2 != null) mWebview2.onResume();

            // The activity holds a single pageOrientation shared by every page, so this page
            // writes its own value back when it becomes active again.
            issueActivity.pageOrientation = pageOrientation;
            issueActivity.validateOrientation();
        }
        if (getUserVisibleHint()) {
            startTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Pause video or audio when page changed.
        int timeElapsedSeconds = 0;

        if (timerManager != null) {
            // The returned value is reported as the read duration. Zero, or no timer at all,
            // suppresses both read events below.
            timeElapsedSeconds = timerManager.stopingTimer();
        }

        if(mWebview != null) {

            mWebview.onPause();
            // Asks the page script to stop its media. The script result is ignored.
            mWebview.evaluateJavascript("javascript:ZenvalinApi.stopAllMedia()", null);


            // A missing "pageID" or "pageTitle" throws JSONException and skips the event. A null
            // issue ID makes recordEvent drop it.
            if(timeElapsedSeconds != 0 && pageProperties != null && issueActivity.issue != null) {
                try {
                    String pageID = pageProperties.getString("pageID");
                    String pageTitle = pageProperties.getString("pageTitle");
                    String issueId = issueActivity.issue.getID();

                    HashMap<String, String> segmentation = new HashMap<>();
                    segmentation.put("id", pageID);
                    segmentation.put("title", pageTitle);
                    segmentation.put("issue_id", issueId);

                    AnalyticManager.getInstance().recordEvent(AnalyticManager.ANALYTICS_ACTION_READ, segmentation, 0, timeElapsedSeconds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(mWebview2 != null) {

            mWebview2.onPause();
            mWebview2.evaluateJavascript("javascript:ZenvalinApi.stopAllMedia()", null);

            // Both sides of a spread report the same elapsed time, because one timer covers the
            // whole fragment.
            if(timeElapsedSeconds != 0 && pageProperties2 != null && issueActivity.issue != null) {
                try {
                    String pageID = pageProperties2.getString("pageID");
                    String pageTitle = pageProperties2.getString("pageTitle");
                    String issueId = issueActivity.issue.getID();

                    HashMap<String, String> segmentation = new HashMap<>();
                    segmentation.put("id", pageID);
                    segmentation.put("title", pageTitle);
                    segmentation.put("issue_id", issueId);

                    AnalyticManager.getInstance().recordEvent(AnalyticManager.ANALYTICS_ACTION_READ, segmentation, 0, timeElapsedSeconds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mWebview != null) mWebview.stopLoading();
        if(mWebview2 != null) mWebview2.stopLoading();

        // Stop media player if music is playing.
        issueActivity.stopMediaPlayer();
    }

    /**
     * Call this method to load the web view.
     */
    public void activate() {

        // Has no effect until onCreateView has bound the view and read baseUrl, so calls made
        // earlier do nothing.
        if (mWebview != null && baseUrl != null) {
            loadPage(baseUrl, mWebview);
    }
    }

    public void activateRightSide() {

        if (mWebview2 != null && baseUrl2 != null) {
            loadPage(baseUrl2, mWebview2);
        }
    }

    /**
     * Starts a new instance of the timer.
     */
    private void startTimer() {
        // One timer is kept per fragment and restarted each time the fragment becomes visible.
        if (timerManager == null) {
            timerManager = new TimerManager();
        }
        timerManager.startTimer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

                // If the view is visible to the user.
        if (isVisibleToUser) {
            // Never reset to false when hidden. Only onCreateView reads it.
            isViewVisible = true;

            // If the view is already bound, activate it.
            if (isResumed() && !isLoaded) {
                // Loads only once. A fragment that already loaded is resumed instead of reloaded.
                activate();
                activateRightSide();

            } else {
                // Also reached before the fragment is resumed. onResume only starts the timer then
                // unless a page has loaded.
                onResume();
            }

            // Start the timer.
            startTimer();

        } else if (isResumed() && isLoaded) {
            // Pauses only a resumed, loaded fragment. That stops the timer and records the read
            // event.
            onPause();
        }
    }

    public void loadPage(String baseUrl, ZenvalinWebView zenvalinWebView) {

        if (baseUrl != null && zenvalinWebView != null) {
            // With the token parser on, the HTML is built from the path and loaded with that path
            // as base URL, so each view resolves its page's relative resources.
            if (com.zenvalin.magazine.models.Bundle.getInstance().isEnableTokenParser()) {
                String htmlFullPageWithToken = ZenvalinTokenParser.getInstance().parseHtmlWithTokenAtPath(baseUrl);
                zenvalinWebView.loadDataWithBaseURL(baseUrl, htmlFullPageWithToken, "text/html; charset=UTF-8", null, null);
            } else {
                zenvalinWebView.loadUrl(baseUrl);
            }
        }
    }

    /**
     * A new page has successfully been loaded.
     */
    public void onPageLoaded(ZenvalinWebView zenvalinWebView) {

        // Set by the first completed load of either view and never cleared. Later visibility
        // changes therefore resume or pause instead of reloading.
        isLoaded = true;

        // Trigger the fragments UI animation.
        triggerUIAnimation();

        // Update the network status.
        issueActivity.handleNetworkStatus();

        // Inject JavaScript to check if we have a valid pageOrientation
        validateOrientation(zenvalinWebView);

        // Load the annotations.
        issueActivity.loadAnnotations();
    }

    /**
     * Make a Javascript call to confirm if the is a 'orientation' metatag on the head of the page.
     */
    private void validateOrientation(ZenvalinWebView zenvalinWebView) {

        zenvalinWebView.evaluateJavascript("javascript:document.getElementsByName('orientation')[0].getAttribute('content');",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                        pageOrientation = value;
                        // evaluateJavascript returns its result JSON-encoded, so a string arrives
                        // wrapped in double quotes. The quotes are stripped here.
                        pageOrientation = pageOrientation.replace("\"","");
                        issueActivity.pageOrientation = pageOrientation;
                        issueActivity.validateOrientation();
                    }
        });
    }

    /**
     * Hides the loading views.
     */
    public void triggerUIAnimation() {
        // Only called from onPageLoaded, after the views are bound. mProgressBar2 exists only in
        // the landscape layout.
        mProgressBar.setVisibility(View.GONE);
        if(mProgressBar2 != null) mProgressBar2.setVisibility(View.GONE);
    }

    /**
     * Returns the web view from the Fragment.
     *
     * @return web view
     */
    public ZenvalinWebView getWebView() {
        return mWebview;
    }

    /**
     * Returns the web view URL.
     *
     * @return URL of the page displayed in the WebView
     */
    public String getUrl() {
        // Returns the first or only view's URL. mWebview must already be bound by onCreateView.
        return mWebview.getUrl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mWebview != null) mWebview.destroy();
        if(mWebview2 != null) mWebview2.destroy();
    }
}
