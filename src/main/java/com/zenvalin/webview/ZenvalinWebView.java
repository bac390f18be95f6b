/*
 * A WebView subclass for reading issue pages: it applies fixed web settings, exposes a JavaScript
 * bridge named "Android", shows fullscreen video through a custom chrome client and intercepts
 * navigation. After each page finishes loading, it runs a theme-init script, then an
 * iframe-scanning script, and then notifies the optional load listener. The page scripts call back
 * into the bridge's getUrls and activatePage methods, which post further loadUrl calls to the UI
 * thread. The issue and shelf activities are captured once, at construction, from the
 * ActivityManager singleton. The host activity and the page properties should be set before links
 * are tapped, so that in-issue navigation, modals and analytics can use them.
 */
package com.zenvalin.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.activities.IssueActivity;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Gives you facilities to create an advanced webview
 *
 */
public class ZenvalinWebView extends WebView {

    /**
     * Log tag used only when opening a tel: link fails.
     */
    private static final String TAG = "ZenvalinWebView";
    /**
     * Minimum password length an auth link needs to start sign-in; a shorter password skips
     * sign-in, but the link is still consumed.
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 6;

    // Custom behaviours
    private ZenvalinWebViewActivity mZenvalinWebViewActivity = null;
    /**
     * Called after every page finish, once the theme and iframe scripts have been queued.
     */
    private ZenvalinWebView.OnLoadCompleteListener mOnLoadCompleteListener = null;
    /**
     * When true, only the mp3 check runs before the WebView loads the URL itself.
     */
    private boolean disableUrlOverride = false;
    /**
     * Resolved once in initialSetup; this stays null if no issue activity was registered or it had
     * been collected.
     */
    private IssueActivity issueActivity;
    /**
     * Resolved the same way as issueActivity and used only by the rate and subscribe action links.
     */
    private ShelfActivity shelfActivity;
    /**
     * Expected to hold a "pageID" string, which didOpenLink reports with each opened link.
     */
    private JSONObject pageProperties;
    /**
     * Gap added after each thumbnail; page n scrolls to n*(thumbWidth+margin), so page 3 gives
     * 3*174 = 522.
     */
    private int margin = 16;
    /**
     * Width of one navigation thumbnail, used with margin in activatePage.
     */
    private int thumbWidth = 158;


    public ZenvalinWebView(Context context) {
        super(context);
        // The layout editor preview skips the singleton lookups and the WebView setup.
        if (!isInEditMode()) {
            initialSetup();
            setConfiguration();
        }
    }

    public ZenvalinWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initialSetup();
            setConfiguration();
        }
    }

    private void initialSetup(){
        // Reads the registered activities through weak references, so either field may stay null
        // if nothing was registered or the activity is gone.
        WeakReference<ShelfActivity> shelf = ActivityManager.getInstance().getShelflActivityInstance();
        if (shelf != null){
            shelfActivity = shelf.get();
        }
        WeakReference<IssueActivity> issue = ActivityManager.getInstance().getIssueActivityInstance();
        if (issue != null){
            issueActivity = issue.get();
        }
    }

    //region GETTERS AND SETTERS
    public void setDisableUrlOverride(boolean disableUrlOverride) {
        this.disableUrlOverride = disableUrlOverride;
    }
    /**
     * Despite the name, this stores the activity used for mp3 playback, page navigation, modals
     * and the tel: dialog.
     */
    public void setIssueActivity(ZenvalinWebViewActivity activity) {
        this.mZenvalinWebViewActivity = activity;
    }
    public void setPageProperties(JSONObject pageProperties) {
        this.pageProperties = pageProperties;
    }
    public void setOnLoadCompleteListener(ZenvalinWebView.OnLoadCompleteListener onLoadCompleteListener) {
        this.mOnLoadCompleteListener = onLoadCompleteListener;
    }
    public void setSupportZoom(boolean enabled) {
        getSettings().setSupportZoom(enabled);
    }
    public JSONObject getPageProperties(){
        return pageProperties;
    }
    //endregion

    /*******************************************************************
     ** HELPER FUNCTIONS
     *******************************************************************/

    /***
     *
     * Initialize and add default configuration to webview
     */
    private void setConfiguration() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Serves cached copies whenever they exist, even stale ones, and uses the network only on
        // a miss.
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        getSettings().setAppCacheEnabled(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setDefaultTextEncodingName("utf-8");
        // Allows file: URLs to load, while the next two lines stop scripts in file pages from
        // reading other files or other origins.
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);

        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Mixed content lets https pages load http resources; the setting exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }

        // The name "Android" must match the calls made by the scripts in scrollToThumbsPage and
        // webViewCheckLoginParams.
        addJavascriptInterface(new JavaScriptInterface(getContext()), "Android");

        setWebChromeClient(new CustomWebChromeClient());

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // initTheme runs before the iframe scan, and the listener is called last, after
                // both scripts are queued.
                initTheme();
                webViewCheckLoginParams();
                if (mOnLoadCompleteListener != null){
                    mOnLoadCompleteListener.onLoadComplete((ZenvalinWebView) view);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlFinal) {
                if (urlFinal.endsWith(".mp3") && mZenvalinWebViewActivity != null) {
                    mZenvalinWebViewActivity.playMp3(urlFinal);
                    return true;
                }
                if (disableUrlOverride) {
                    return false;
                }
                // A URL that contains the current page URL, such as "page.html#note" while on
                // "page.html", is consumed without loading.
                if (view.getUrl() != null && urlFinal.contains(view.getUrl())) {
                    return true;
                }
                // Action links close the issue screen before calling the shelf, so the shelf
                // handles the request next.
                if (urlFinal.contains("zenvalin://action/itunes-review")) {
                    issueActivity.finish();
                    shelfActivity.rateUs();
                    return true;
                }
                if (urlFinal.contains("zenvalin://action/subscriptions-dialog")){
                    issueActivity.finish();
                    shelfActivity.openSubscribeScreen();
                    return true;
                }
                if (urlFinal.contains("zenvalin://action/close-issue")) {
                    issueActivity.finish();
                    return true;
                }
                if (urlFinal.contains("zenvalin://action/social-share")) {
                    issueActivity.share();
                    return true;
                }
                if (urlFinal.contains("zenvalin://action/back")) {
                    issueActivity.handleActionBack();
                    return true;
                }
                if (urlFinal.contains("auth")){
                    Uri url = Uri.parse(urlFinal);
                    if ("auth".equals(url.getHost())){
                        // Any current session is logged out before the credentials are checked,
                        // even when they fail validation.
                        if (Reader.getInstance().isUserSession() == true){
                            Reader.getInstance().logoutUser(issueActivity, false);
                        }
                        List<String> paths = url.getPathSegments();
                        if (paths != null && paths.size() > 1 ){
                            String email = paths.get(0);
                            String password = paths.get(1);
                            if (ValidationManager.isValidEmail(email) == true && ValidationManager.isValidLength(password, MINIMUM_PASSWORD_LENGTH) == true){
                                JSONObject param = new JSONObject();
                                try{
                                    param.put("email",email);
                                    param.put("password",password);
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                Intent signinIntent = new Intent(issueActivity, SigninActivity.class);
                                signinIntent.putExtra("isRedeemCode", false);
                                signinIntent.putExtra("isAccessFromIssue", true);
                                signinIntent.putExtra("parameterLogin", param.toString());
                                issueActivity.startActivity(signinIntent);
                            }
                        }
                        // Every auth-host link is consumed, whether or not sign-in was started.
                        return true;
                    }
                }
                // Converts a mailto: link into a send chooser; CC is passed as an array only when
                // the link has one.
                if (urlFinal.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(urlFinal);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                    i.setType("message/rfc822");
                    getContext().startActivity(Intent.createChooser(i, "Send Email Using: "));
                    return true;
                }
                // Asks before dialling; YES opens the dialer with the number filled in through
                // ACTION_DIAL, and NO does nothing.
                if (urlFinal.startsWith("tel:")) {
                    String phoneNumber = urlFinal.replace("tel:", "");
                    new AlertDialog.Builder(mZenvalinWebViewActivity)
                            .setTitle(R.string.ALERT_MESSAGE_TITLE)
                            .setMessage("do you want to call this number : " + phoneNumber + "?")
                            .setPositiveButton("YES",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                                intent.setData(Uri.parse(urlFinal));
                                                mZenvalinWebViewActivity.startActivity(intent);
                                            } catch (Exception ex) {
                                                Log.e(TAG, "error : " + ex.getMessage());
                                                LogManager.getInstance().addLog("warning", "ZenvaLinWebView - error open tel: " + ex.getLocalizedMessage());
                                            }
                                        }
                                    }
                            )
                            .setNegativeButton("NO",
                                    new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {}
                                    }
                            )
                            .show();

                    return true;
                }

                // The remaining URLs are parsed; an invalid one falls through to the final return
                // true, so nothing loads.
                ZenvalinURL zenvalinURL = new ZenvalinURL(urlFinal);
                if (zenvalinURL.isValid()) {
                    // With no host activity set, the original URI is handed to whatever app
                    // handles ACTION_VIEW.
                    if (mZenvalinWebViewActivity == null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, zenvalinURL.getOriginalUri());
                        getContext().startActivity(intent);
                        return true;
                    } else if (zenvalinURL.isFile()) {
                        int pageIndex = mZenvalinWebViewActivity.getPageIndexForFilename(zenvalinURL.getFileName());
                        if (pageIndex != -1) {
                            mZenvalinWebViewActivity.navigateToPageIndex(pageIndex);
                            return true;
                        } else if (zenvalinURL.getReferrer() == ZenvalinURL.REFERRER_SELF) {
                            return false;
                        } else if (zenvalinURL.localFileExists()) {
                            mZenvalinWebViewActivity.openLinkInModal(zenvalinURL.toString());
                            view.stopLoading();
                        }
                        return true;
                    } else if (zenvalinURL.getReferrer() == ZenvalinURL.REFERRER_MODAL) {
                        didOpenLink(zenvalinURL.toString());
                        mZenvalinWebViewActivity.openLinkInModal(zenvalinURL.toString());
                        return true;
                    } else {
                        // Links the page itself opened load in place; links from anywhere else are
                        // recorded and sent to an external viewer.
                        if (zenvalinURL.getReferrer() == ZenvalinURL.REFERRER_SELF) {
                            return false;
                        } else {
                            didOpenLink(zenvalinURL.toString());
                            Intent intent = new Intent(Intent.ACTION_VIEW, zenvalinURL.getUri());
                            mZenvalinWebViewActivity.startActivity(intent);
                            return true;
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     *
     * send event record for url
     */
    private void didOpenLink(String url){
        // Nothing is recorded without page properties or a URL; a missing "pageID" throws
        // JSONException, which is caught, so no event is sent.
        if ( getPageProperties() != null && url != null){
            try{
                HashMap<String,String> props = new HashMap<>();
                props.put("url",url);
                props.put("page_id",getPageProperties().getString("pageID"));
                AnalyticManager.getInstance().recordEvent(AnalyticManager.ANALYTICS_ACTION_LINK, props);
            }catch (JSONException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Helper to determine if we can scroll in either direction horizontally
     */
    public boolean canScrollHorizontal(int direction) {
        // Offset runs from 0 to range; for example, a scroll range of 1000 with an extent of 400
        // gives a range of 600, so scrolling right is allowed while the offset is below 599.
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    public void scrollToThumbsPage(int pageNum) {
        // Uses the page's own IssueNavigator when it is defined, and otherwise calls back into the
        // bridge's activatePage.
        evaluateJavascript("javascript:(function(){if(window.IssueNavigator){IssueNavigator.activatePage("+pageNum+"); }else{Android.activatePage("+pageNum+");};})();", null);
    }

    //region READERS API
    /*************
     * Collects the src of every iframe in the page and passes them to getUrls, which replaces
     * the "[READER_EMAIL]" and "[READER_AUTH_TOKEN]" placeholders with the reader's values, for an
     * iframe on the app's own host (settings' base_url), else with "anonymous".
     */
    private void webViewCheckLoginParams() {
        loadUrl("javascript:(function(){var iframes = document.getElementsByTagName('iframe');var urls = [];for(var i=0; i < iframes.length; i++) {urls.push(iframes[i].src);};Android.getUrls(urls.toString());})();");
    }

    /******************
     * enable the theme js api
     */
    private void initTheme(){
        // Requires the page to define ThemeApi; the device type and user id from AppConfiguration
        // are embedded as string literals.
        String initThemeScript = "javascript:ThemeApi.init({deviceId: '"+ AppConfiguration.getDeviceType() + "', appId: '"+ AppConfiguration.getUserId() + "', apiHost: 'www.magazine-platform.example'});";
        loadUrl(initThemeScript);
    }

    /********************
     * this method executes the reader status script
     * in the webview
     */
    private void validateReader(){
        // Gets the reader-status script from the token parser and runs it in the page, discarding
        // the result.
        String script = ZenvalinTokenParser.getInstance().getJsReaderStatus();
        evaluateJavascript(script, null);
    }
    //endregion

    //region INTERFACE WEBVIEW EVENTS
    public interface OnLoadCompleteListener {
        /**
         * Receives this view after each page finish.
         */
        void onLoadComplete(ZenvalinWebView webview);
    }
    //endregion

    //region CUSTOM WEBVIEWCHROMECLIENT
    /**************
     * custom chrome client to display fullscreen videos
     */
    public class CustomWebChromeClient extends WebChromeClient {
        /**
         * The fullscreen video view while it is shown, or null.
         */
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        /**
         * Saved requested orientation and system UI flags, restored when fullscreen ends.
         */
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        /**
         * Removes the video view from the decor view, restores the saved UI flags and orientation,
         * and tells the WebView that the view is hidden.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) issueActivity.getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            issueActivity.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            issueActivity.setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one is displayed hides the current view and ignores the
            // new one.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mOriginalSystemUiVisibility = issueActivity.getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = issueActivity.getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout) issueActivity.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Immersive fullscreen flags hide both the status and navigation bars until the view
            // is hidden.
            issueActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**************************************************
     *
     *          javascript interface exposed to the page as "Android".
     *
     **************************************************/
    private class JavaScriptInterface {
        /**
         * The context passed in by setConfiguration.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
        mContext = c;
    }

        /**
         * Called from page script, on a thread other than the UI thread, so both scripts are
         * posted through webViewLoadUrl.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void activatePage(int pagenum) {
            String pageActivateScript = "javascript:document.documentElement.scrollLeft = "+((pagenum*thumbWidth) + (margin*pagenum))+";";
            String highlightPage = "javascript:(function(){" +
                    "var listItems = document.body.querySelectorAll('.navigation li');" +
                    "for(var i=0; i<listItems.length; i++) {" +
                    "if(i == "+pagenum+"){" +
                    "listItems[i].classList.toggle('active', true);" +
                    "}else{" +
                    "listItems[i].classList.toggle('active', false);" +
                    "}" +
                    "}" +
                    "})();";
            webViewLoadUrl(pageActivateScript);
            webViewLoadUrl(highlightPage);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void getUrls(String param){
            // The page joins the iframe src values with commas, so index follows iframe order; an
            // empty src is skipped but still advances index, keeping later iframes aligned.
            String[] paramUrls = param.split(",");
             int index = 0;
             for(String url:paramUrls){
                 if (url.length() > 0  ){
                     Uri newUri = Uri.parse(url);
                     List<String> paths = newUri.getPathSegments();
                     // Only srcs whose path starts /readers/iframe/[READER_EMAIL] are rewritten.
                     if (paths.size() > 2 && paths.get(0).equals("readers") && paths.get(1).equals("iframe") && paths.get(2).equals("[READER_EMAIL]")){
                         String scheme = newUri.getScheme();
                         String authority = newUri.getEncodedAuthority();
                         String path = newUri.getPath();
                         String newPath = "";
                         // Real credentials are inserted only for a logged-in reader and an iframe
                         // whose host matches the settings base URL, compared case-insensitively.
                         if (Reader.getInstance().isUserSession() == true && Uri.parse(Settings.getInstance().getBaseUrl()).getHost().equalsIgnoreCase(newUri.getHost())){
                             Reader reader = Reader.getInstance();
                             newPath = path.replace("[READER_EMAIL]", reader.email).replace("[READER_AUTH_TOKEN]", reader.token);
                         }else{
                             newPath = path.replace("[READER_EMAIL]", "anonymous").replace("[READER_AUTH_TOKEN]", "anonymous");
                         }
                         // The new URI is rebuilt from the scheme, authority and replaced path
                         // only, so any query or fragment in the original src is dropped.
                         Uri.Builder builder = new Uri.Builder();
                         builder.scheme(scheme);
                         builder.encodedAuthority(authority);
                         builder.path(newPath);
                         // Sets the src of the iframe at the same position as this URL in the
                         // joined list.
                         String updateSrc = "javascript:var iframe = document.getElementsByTagName('iframe')["+index+"]; iframe.setAttribute('src', '"+builder.build()+"');";
                         webViewLoadUrl(updateSrc);
                     }
                 }
                 index++;
             }

        }
    }
    //endregion

    //region LOAD URL ON THE UI THREAD
    private void webViewLoadUrl(final String url) {
        // Posting to the view's handler runs loadUrl on the UI thread, which bridge callbacks
        // need.
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }
    //endregion

}
