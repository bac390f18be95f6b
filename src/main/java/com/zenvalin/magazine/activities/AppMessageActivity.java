/*
 * Shows one app page, found by the "pageId" intent extra, in a popup WebView. The WebView either
 * loads the page's URL or wraps its stored HTML in a template that links the asset stylesheet. A
 * custom WebViewClient routes each tapped link: mp3 links go to a reused MediaPlayer, custom
 * action URLs close the popup and call into the shelf activity, auth, mailto and tel links start
 * other screens, and the rest are sorted by ZenvalinURL. After each page load a script sends the
 * iframe sources back through a JavaScript bridge, which fills in reader placeholders in matching
 * iframe paths and reloads those iframes. The header and action button come from the page's title,
 * icon and numeric action code, and that code also picks the shelf screen opened when the action
 * button closes the popup.
 */
package com.zenvalin.magazine.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.jockeyjs.Jockey;
import com.jockeyjs.JockeyImpl;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.AppPage;
import com.zenvalin.magazine.models.ContentItem;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.utils.settings.AppConfiguration;
import com.zenvalin.webview.ZenvalinURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views and strings below are filled by ButterKnife.bind in onCreate, so none of them may be
 * touched before that call.
 */
public class AppMessageActivity extends BasePopupActivity {
    private static final String TAG = "AppMessageActivity";
    /**
     * Shared with the page-finished callback, which sends the "init" event through it; it is
     * configured on mWebView in onCreate.
     */
    Jockey jockey;
    /**
     * Can be null; onCreate and the page-finished callback both check this, and with no page no
     * content is loaded.
     */
    private AppPage mAppPage;

    @BindView(R.id.text_page_title)
    TextView mTextPage;

    @BindView(R.id.image_page)
    ImageView mImagePage;

    @BindView(R.id.button_action)
    Button mButtonAction;

    @BindView(R.id.button_back)
    ImageButton mButtonBack;

    @BindView(R.id.button_forward)
    ImageButton mButtonForward;

    @BindView(R.id.button_refresh)
    ImageButton mButtonRefresh;

    @BindView(R.id.infoWebView)
    WebView mWebView;

    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;

    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;

    /**
     * Taken from a weak reference in onCreate and null when there is no reference or no target, so
     * each call on it below is null-guarded.
     */
    ShelfActivity shelfActivity;

    @BindString(R.string.SIGNUP_BUTTON_SIGNUP)
    String sActionSignUp;

    @BindString(R.string.SIGNIN_BUTTON_SIGNIN)
    String sActionSignIn;

    @BindString(R.string.SIDE_MENU_CONTACT)
    String sActionContact;

    @BindString(R.string.SUBSCRIBE_BUTTON_SUBSCRIBE)
    String sActionSubscrbe;

    @BindString(R.string.ACTION_BUY_TEXT)
    String sActionBuy;

    /**
     * One player is created lazily and reused for every mp3 link, then released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * URL last handed to the player; set back to null when setup or playback fails, so tapping the
     * same link tries again.
     */
    private String mediaPlayerUrl;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenTitle = "screen_message";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_message);
        // Must come after setContentView, because binding looks up the views in the inflated
        // layout.
        ButterKnife.bind(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        String strPageId = getIntent().getStringExtra("pageId");
        mAppPage = AppPageManager.getInstance().getPageById(strPageId);

        jockey = JockeyImpl.getDefault();

        WeakReference<ShelfActivity> weakReference = ActivityManager.getInstance().getShelflActivityInstance();
        if (weakReference != null) {
            shelfActivity = weakReference.get();
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // The bridge is exposed to page scripts as "Android", the object the iframe-scanning
        // script calls as Android.getUrls.
        mWebView.addJavascriptInterface(new JavaScriptInterface(getApplicationContext()), "Android");

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // check iframe login params
                webViewCheckLoginParams();

                // The page's Jockey "init" handler receives the app id and current user id after
                // every finished load.
                Map<String, String> data = new HashMap<>();
                data.put("app_id", Settings.getInstance().getAppId());
                data.put("user_id", AppConfiguration.getUserId());
                jockey.send("init", view, data);

                // Hides the bar that shouldOverrideUrlLoading shows when a link is tapped.
                mProgressBar.setVisibility(View.INVISIBLE);
                // Back and forward buttons appear only when the WebView history allows that move,
                // and are removed from layout otherwise.
                mButtonBack.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
                mButtonForward.setVisibility(mWebView.canGoForward() ? View.VISIBLE : View.GONE);

                // A page with a URL always gets refresh; an HTML page gets it only once the loaded
                // URL contains "http", which also covers https, that is after the reader has
                // followed a link to the web.
                if (mAppPage != null) {
                    if ((mAppPage.getPageUrl() != null) && (mAppPage.getPageUrl().length() > 0)) {
                        mButtonRefresh.setVisibility(View.VISIBLE);
                    } else {
                        if (url.contains("http") || url.contains("https")) {
                            mButtonRefresh.setVisibility(View.VISIBLE);
                        } else {
                            mButtonRefresh.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String urlFinal) {
                // Shown before any branch is chosen, so it also appears for links that are
                // consumed here and never loaded.
                mProgressBar.setVisibility(View.VISIBLE);

                // Checked first, so a link ending in ".mp3" plays audio and never reaches the
                // action or URL handling below.
                if (urlFinal.endsWith(".mp3")) {
                    playMp3(urlFinal);
                    return true;
                }

                // A link whose text contains the current page URL is consumed without loading; for
                // example "page.html#top" while on "page.html" does nothing.
                if (urlFinal.contains(view.getUrl())) {
                    return true;
                }

                // Action URLs match by substring; the popup finishes first and the shelf activity
                // then opens its screen.
                if (urlFinal.contains("zenvalin://action/itunes-review")) {
                    finish();
                    if (shelfActivity != null) shelfActivity.rateUs();
                    return true;
                }

                if (urlFinal.contains("zenvalin://action/subscriptions-dialog")) {
                    finish();
                    if (shelfActivity != null) shelfActivity.openSubscribeScreen();
                    return true;
                }

                if (urlFinal.contains("zenvalin://action/close-issue")) {
                    finish();
                    return true;
                }

                // Unlike the other actions, sharing keeps the popup open.
                if (urlFinal.contains("zenvalin://action/social-share")) {
                    share();
                    return true;
                }

                if (urlFinal.contains("zenvalin://action/back")) {
                    finish();
                    return true;
                }

                // Substring "auth" is only a cheap pre-filter; the link is handled here only when
                // the parsed host is exactly "auth", otherwise it falls through to the checks
                // below.
                if (urlFinal.contains("auth")) {
                    Uri uri = Uri.parse(urlFinal);
                    if ("auth".equals(uri.getHost())) {
                        // Is user logged?
                        if (Reader.getInstance().isUserSession()) {
                            Reader.getInstance().logoutUser(AppMessageActivity.this, false);
                        }

                        List<String> params = uri.getPathSegments();
                        if (params != null && params.size() > 1) {
                            String  strEmail    = params.get(0);
                            String  strPass     = params.get(1);

                            if (ValidationManager.isValidEmail(strEmail) && ValidationManager.isValidLength(strPass, 6)) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("email", strEmail);
                                    jsonObject.put("password", strPass);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Intent intent = new Intent(AppMessageActivity.this, SigninActivity.class);
                                intent.putExtra("isRedeemCode", false);
                                intent.putExtra("isAccessFromIssue", true);
                                // The credentials reach SigninActivity as a JSON string under
                                // "parameterLogin", with flags marking an access from an issue and
                                // not a code redemption.
                                intent.putExtra("parameterLogin", jsonObject.toString());
                                startActivity(intent);
                            }
                        }
                        return true;
                    }
                }

                if (urlFinal.startsWith("mailto:")) {
                    // The mailto fields become a send intent typed as an email message, so the
                    // chooser lists mail apps.
                    MailTo mt = MailTo.parse(urlFinal);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_TEXT   , mt.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_CC, mt.getCc());
                    i.setType("message/rfc822");
                    startActivity(Intent.createChooser(i, "Send Email Using: "));
                    return true;
                }
                if (urlFinal.startsWith("tel:")) {
                    // Only used for the confirmation text; the dial intent gets the full original
                    // tel: URL.
                    final String phone = urlFinal.replace("tel:", "");
                    new AlertDialog.Builder(AppMessageActivity.this).setTitle(R.string.ALERT_MESSAGE_TITLE).setMessage("do you want to call this number : "+phone+"?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                                phoneIntent.setData(Uri.parse(urlFinal));
                                startActivity(phoneIntent);
                            } catch (Exception ex) {
                                Log.e(TAG, "error : " + ex.getMessage());
                                LogManager.getInstance().addLog("warning", "ZenvaLinWebView - error open tel: " + ex.getLocalizedMessage());
                            }
                        }
                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }).show();
                    return true;
                } else {
                    // Links that are not tel: are sorted by ZenvalinURL: invalid ones are dropped,
                    // local files and self-referred links load in this WebView, modal links open a
                    // modal WebView, and anything else goes to an outside app through ACTION_VIEW.
                    ZenvalinURL magurl = new ZenvalinURL(urlFinal);
                    if (magurl.isValid() == false) {
                        return true;
                    }

                    // Local URL
                    if (magurl.isFile()) {
                        return false;
                    }

                    if (magurl.getReferrer() == ZenvalinURL.REFERRER_MODAL) {
                        openLinkInModal(magurl.toString());
                    } else if (magurl.getReferrer() == ZenvalinURL.REFERRER_SELF) {
                        return false;
                    } else {
                        // External URL
                        Intent intent = new Intent(Intent.ACTION_VIEW, magurl.getUri());
                        startActivity(intent);
                    }
                }
                // Returning true tells the WebView not to load the link itself.
                return true;
            }
        };
        mWebView.setWebViewClient(webViewClient);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // The same client is handed to Jockey after configure.
        jockey.configure(mWebView);
        jockey.setWebViewClient(webViewClient);

        // Force third party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Accepts third-party cookies so iframes served from other hosts can keep their
            // sessions; the API exists only from Lollipop on.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        // Header setup runs for both kinds of page, but the action button and tablet tap-to-close
        // are set up only for pages shown from stored HTML.
        validatePage();
        if (mAppPage != null) {
            if ((mAppPage.getPageUrl() != null) && (mAppPage.getPageUrl().length() > 0)) {
                loadWebViewArticle();
            } else {
                setupAction();
                loadWebViewFromString();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's native resources; clearing the field keeps it from being used after
        // release.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void loadWebViewArticle() {
        mWebView.loadUrl(mAppPage.getPageUrl());
    }

    private void loadWebViewFromString() {
        String pageHtml = mAppPage.getPageHtml();
        String mime = "text/html";
        String encoding = "utf-8";
        // The page HTML is inserted raw into the body; with the asset base URL below, the relative
        // "style.css" link resolves to the app's bundled stylesheet.
        String htmlTemplate = "<HTML><HEAD><LINK href=\"style.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>"+pageHtml+"</body></HTML>";
        String url = "file:///android_asset/";
        mWebView.loadDataWithBaseURL(url, htmlTemplate, mime, encoding, null);
    }

    /**
     * Marked optional so binding still succeeds on layouts that have no close button.
     */
    @Optional
    @OnClick(R.id.button_close)
    public void closeButtonPressed(View view) {
        finish();
    }

    @OnClick(R.id.button_refresh)
    public void refreshButtonPressed(View view) {
        // A page with a URL just reloads; an HTML page reloads only after navigating to a web
        // address, and otherwise its template is rebuilt from the stored HTML.
        if ((mAppPage.getPageUrl() != null) && (mAppPage.getPageUrl().length() > 0)) {
            mWebView.reload();
        } else {
            String currentUrl = mWebView.getUrl();
            if (currentUrl.contains("http") || currentUrl.contains("https")) {
                mWebView.reload();
            } else {
                loadWebViewFromString();
            }
        }
    }

    @OnClick(R.id.button_back)
    public void backButtonPressed(View view) {
        mWebView.goBack();
    }

    @OnClick(R.id.button_forward)
    public void forwardButtonPressed(View view) {
        mWebView.goForward();
    }

    @OnClick(R.id.button_action)
    public void actionButtonPressed(View view) {
        HashMap<String, String> option = new HashMap<>();
        // The event records the button's shown label, such as the subscribe or sign-in string
        // chosen in setupAction.
        option.put("action", mButtonAction.getText().toString());
        AnalyticManager.getInstance().recordEvent("open_app_page_action", option);
        // The popup closes before the shelf activity opens the next screen, so that screen is not
        // stacked under this popup.
        finish();

        // Codes follow setupAction's labels: 1 (subscribe) and 2 (buy) both open the subscribe
        // screen, 3 and 4 open the profile for a signed-in reader or else sign-up or sign-in, 5
        // sends email, and 0 or any other value only closes.
        switch (mAppPage.getPageAction()) {
            case 1:
            case 2:
                if (shelfActivity != null) shelfActivity.openSubscribeScreen();
                break;
            case 3:
                if (Reader.getInstance().isUserSession()) {
                    if (shelfActivity != null) shelfActivity.openProfileScreen();
                } else {
                    if (shelfActivity != null) shelfActivity.openSignupScreen();
                }
                break;
            case 4:
                if (Reader.getInstance().isUserSession()) {
                    if (shelfActivity != null) shelfActivity.openProfileScreen();
                } else {
                    if (shelfActivity != null) shelfActivity.openSigninScreen(false);
                }
                break;
            case 5:
                if (shelfActivity != null) shelfActivity.sendEmail();
                break;
            case 0:
            default:
                break;
        }
    }

    private void setupAction() {
        // On tablets a tap on the container outside the content closes the popup with a fade.
        if (AppConfiguration.getDeviceType().equals("tablet")) {
            mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                }
            });
        }

        if (mAppPage != null) {
            // Codes outside 0 to 5 leave the button as the layout defines it.
            switch (mAppPage.getPageAction()) {
                case 0:
                    mButtonAction.setVisibility(View.GONE);
                    break;
                case 1:
                    mButtonAction.setVisibility(View.VISIBLE);
                    mButtonAction.setText(sActionSubscrbe);
                    break;
                case 2:
                    mButtonAction.setVisibility(View.VISIBLE);
                    mButtonAction.setText(sActionBuy);
                    break;
                case 3:
                    mButtonAction.setVisibility(View.VISIBLE);
                    mButtonAction.setText(sActionSignUp);
                    break;
                case 4:
                    mButtonAction.setVisibility(View.VISIBLE);
                    mButtonAction.setText(sActionSignIn);
                    break;
                case 5:
                    mButtonAction.setVisibility(View.VISIBLE);
                    mButtonAction.setText(sActionContact);
                    break;
            }
        }
    }

    private void validatePage() {
        if (mAppPage != null) {
            // Validar que sea algo diferente de cadena vacia
            String strPageTitle = mAppPage.getPageTitle();
            // With a null or empty title both header views become INVISIBLE, which keeps their
            // layout space, while the icon name "none" removes only the image.
            if ((strPageTitle != null) && (strPageTitle.length() > 0)) {
                mTextPage.setText(strPageTitle);

                // carga imagen
                if (mAppPage.getPageIcon().equals("none")) {
                    mImagePage.setVisibility(View.GONE);
                } else {
                    // The icon string is looked up by name among the app's drawable resources.
                    int iconId = getResources().getIdentifier(mAppPage.getPageIcon(), "drawable", getPackageName());
                    mImagePage.setImageResource(iconId);
                }
            } else {
                mTextPage.setVisibility(View.INVISIBLE);
                mImagePage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Public entry point for the modal referrer branch, passing the URL to the inherited
     * openModalWebView.
     */
    public void openLinkInModal(String strUrl) {
        openModalWebView(strUrl);
    }

    private Intent getShareIntent() {

        // Path is fixed, so each share overwrites the screenshot of the previous one.
        String screenshotDir = AppConfiguration.getCacheDirectory() + File.separator + "screenshots-app-pages";
        String screenshotPath = screenshotDir + File.separator + "screenshot-app-page.jpg";

        takeScreenshot(mWebView, screenshotPath);

        String appName = Settings.getInstance().getAppName();
        String pageUrl = mAppPage.getPageUrl();
        String text = appName + " - " + mAppPage.getPageTitle() + ", " + pageUrl;

        ContentItem contentItem = new ContentItem(ContentItem.TYPE_IMAGE, text, screenshotPath);
        return contentItem.getShareIntent(AppMessageActivity.this);
    }


    public void share() {
        Intent shareIntent = getShareIntent();
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    private File takeScreenshot(WebView webView, String screenshotPath) {
        try {
            File file = new File(screenshotPath);
            file.getParentFile().mkdirs();
            // replace the screenshot of a previous share
            file.delete();
            if (file.createNewFile()) {
                // The bitmap matches the WebView's current on-screen size, so only the visible
                // part of the page is captured.
                Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                webView.draw(canvas);
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    // Quality 100 keeps the JPEG at the highest setting; the stream closes via
                    // try-with-resources even if compress throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "failed create screenshot file");
                LogManager.getInstance().addLog("warning", "MessageActivity - Failed create screenshot file");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void playMp3(String url) {
        // Obtain media player instance
        if (mediaPlayerUrl != null && url.equals(mediaPlayerUrl)) {
            // same url already loaded, nothing to do
        } else {
            mediaPlayerUrl = url;
            // reset returns a used player to its idle state, which setDataSource requires before a
            // new URL is set.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }else{
                mediaPlayer.reset();
            }

            try {
                mediaPlayer.setDataSource(mediaPlayerUrl);
                // Playback starts only once the asynchronous prepare finishes, so the UI thread
                // does not wait on the network.
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                // a stream that failed to load plays again when tapped again
                mediaPlayer.setOnErrorListener((player, what, extra) -> {
                    mediaPlayerUrl = null;
                    return false;
                });
                mediaPlayer.prepareAsync();

            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                // Clearing the URL lets the same link be tried again after a setup failure.
                mediaPlayerUrl = null;
                e.printStackTrace();
            }
        }
    }

    private void webViewLoadUrl(final String url) {
        // Posting to the WebView moves the load onto the UI thread, which is needed because bridge
        // methods are called on a WebView background thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    private void webViewCheckLoginParams() {
        // The script joins every iframe's src with commas and passes the result to the bridge's
        // getUrls, run after each finished page load.
        mWebView.loadUrl("javascript:" +
                "(function(){" +
                "var iframes = document.getElementsByTagName('iframe');" +
                "var urls = [];" +
                "for(var i=0; i < iframes.length; i++) {" +
                "urls.push(iframes[i].src);" +
                "};" +
                "Android.getUrls(urls.toString());" +
                "})();");
    }


    /* JavaScript Interface. Web code can access methods in here
    * (as long as they have the @JavascriptInterface annotation) */
    private class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void getUrls(String urls) {
            // The index i counts every entry, empty ones included, so it matches the iframe's
            // position in the document; for sources "" and "x" the joined text is ",x" and "x"
            // gets index 1.
            String[] arrUrls = urls.split(",");
            int i = 0;
            for (String strUrl : arrUrls) {
                if (strUrl.length() > 0) {
                    Uri uri = Uri.parse(strUrl);
                    List<String> params = uri.getPathSegments();
                    // Only paths that begin readers/iframe/[READER_EMAIL] are rewritten; other
                    // iframes keep their src.
                    if (params.size() > 2 && params.get(0).equals("readers") && params.get(1).equals("iframe") && params.get(2).equals("[READER_EMAIL]")) {
                        String dataForIframe = uri.getPath();
                        // the reader's email and token go only to the app's own host
                        if (Reader.getInstance().isUserSession() && Uri.parse(Settings.getInstance().getBaseUrl()).getHost().equalsIgnoreCase(uri.getHost())) {
                            Reader activeUser = Reader.getInstance();
                            // Both placeholders are replaced anywhere in the path, with the
                            // session's email and token here or with "anonymous" below.
                            dataForIframe = dataForIframe.replace("[READER_EMAIL]", activeUser.email).replace("[READER_AUTH_TOKEN]", activeUser.token);
                        } else {
                            dataForIframe = dataForIframe.replace("[READER_EMAIL]", "anonymous").replace("[READER_AUTH_TOKEN]", "anonymous");
                        }

                        // The new src keeps the scheme and authority but takes only the rewritten
                        // path, so any query or fragment of the old src is dropped.
                        Uri.Builder iframeSrcUri = new Uri.Builder();
                        iframeSrcUri.scheme(uri.getScheme());
                        iframeSrcUri.encodedAuthority(uri.getEncodedAuthority());
                        iframeSrcUri.path(dataForIframe);

                        // quoted as a JS string literal so the url cannot break out of the script
                        String script = "javascript:var iframe = document.getElementsByTagName('iframe')["+i+"]; iframe.setAttribute('src', " + JSONObject.quote(iframeSrcUri.build().toString()) + ");";
                        webViewLoadUrl(script);
                    }
                }
                // Incremented for skipped and unmatched entries too, keeping the index aligned
                // with the document's iframe order.
                i++;
            }
        }
    }
}
