/*
 * Shows a single URL in a full-screen WebView with back, forward, refresh and share actions in the
 * action bar. onCreate configures the WebView, keeps a reference to the open IssueActivity taken
 * from ActivityManager, and decides whether the URL is a locally stored issue page or an outside
 * link. For a local page inside an open issue it starts a TimerManager and extracts the page title
 * and ID from the stored HTML; close() later turns the elapsed seconds and those details into a
 * "read_page" analytics event. Outside links record "open_modal_webview_url" when opened and may
 * be shared. The WebView client drives the progress bar, rebuilds the menu after each load and
 * swaps in a placeholder when the main page fails.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.TimerManager;
import com.zenvalin.magazine.models.ContentItem;
import com.zenvalin.magazine.utils.helper.FileHelper;
import com.zenvalin.magazine.utils.helper.ToolbarHelper;
import com.zenvalin.webview.ZenvalinURL;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Activity to display a modal URL, either from the app Bundle or the Issue
 */
public class ModalActivity extends BaseActivity
{
    private static final String TAG = "ModalActivity";
    @BindView(R.id.webView)WebView mWebView;
    @BindView(R.id.progressBar)ProgressBar progressBar;
    @BindView(R.id.placeholder_layout)RelativeLayout mPlaceholderLayout;
    @BindView(R.id.placeholder_image)ImageView mPlaceholderImage;
    /**
     * Taken from a WeakReference in onCreate; stays null when no IssueActivity is registered,
     * which disables the back-action handling and the reading timer.
     */
    private IssueActivity issueActivity;
    /**
     * Created only for local issue pages inside an open issue; close() uses its null state to know
     * whether to record reading time.
     */
    private TimerManager timerManager;
    /**
     * Set in onCreate before the menu is built; it hides the share action for local issue pages.
     */
    private Boolean isIssuePage = false;
    /**
     * Holds "pageTitle" and "pageID" from generatePageDetails; stays null if the page file is
     * missing or empty, and then no reading event is recorded.
     */
    private JSONObject pageDetail;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //set screen title
        screenTitle = "screen_modal_webview";
        // screenTitle is assigned before super.onCreate so the value is already in place while the
        // base class's onCreate runs.
        super.onCreate(savedInstanceState);
        
        // setupActionBar touches only the action bar, so it can run before the views are bound
        // below.
        setContentView(R.layout.activity_modal);
        
        //setup actionbar
        setupActionBar();
    
        //bind layout views using ButterKnife
        ButterKnife.bind(this);
    
        //set modal activity references
        ActivityManager.getInstance().setModalActivityInstance(this);
        
        //get url from intent
        String url = getIntent().getStringExtra("url");
        
        //set issue activity reference
        WeakReference<IssueActivity> mActivity = ActivityManager.getInstance().getIssueActivityInstance();
        if (mActivity != null) {
            // get() can still return null if the issue screen has been collected, leaving
            // issueActivity null.
            issueActivity = mActivity.get();
        }
        
        //set placeholder image
        mPlaceholderImage.setImageResource(R.drawable.placeholder_failed_load_url);
    
        //allow Javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // File and content access let the WebView open the locally stored issue pages and the
        // resources they reference.
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Wide viewport together with overview mode lays pages out at their declared width and
        // zooms out to fit the screen.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        
        //Allow Mixed Content
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        
        //setup chromeClient
        mWebView.setWebChromeClient(new WebChromeClient());
        
        //setup webViewClient
        mWebView.setWebViewClient(new WebViewClient()
        {
            // Every link followed inside a page passes through here, but not the first load
            // started from onCreate.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                //handle back button pressed
                if(url.equals("zenvalin://action/back?referrer=Baker") && issueActivity != null)
                {
                    //обробка назад
                    issueActivity.handleActionBack();
                    // The back-action URL is handed to the issue screen, and returning false lets
                    // the WebView go on with the request itself; when issueActivity is null, this
                    // URL is loaded like any other link.
                    return false;
                }
                
                //show progressbar
                progressBar.setVisibility(View.VISIBLE);
                
                // Loading it here and returning true keeps navigation inside this WebView, so the
                // page enters the history that the back and forward items use.
                view.loadUrl(url);
                return true;
            }
            
            // Runs after each load, including goBack, goForward and reload, so the progress bar
            // those methods show is hidden here once the page finishes; invalidateOptionsMenu then
            // rebuilds the menu so back and forward reflect the new history.
            @Override
            public void onPageFinished(WebView view, String url)
            {
                //remove progressbar
                progressBar.setVisibility(View.INVISIBLE);
                
                //refresh menu
                invalidateOptionsMenu();
            }
            
            // This overload also receives errors for subresources such as images or scripts; those
            // are only logged and the page stays visible.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                //only a page that failed itself is replaced by the placeholder
                if(request.isForMainFrame())
                {
                    view.setVisibility(View.GONE);
                    // The placeholder, given the failed-load image in onCreate, takes the place of
                    // the hidden WebView.
                    mPlaceholderLayout.setVisibility(View.VISIBLE);
                }
    
                //New in M
                Log.e("WebViewClient", "Error Received = " + error.getDescription());
                
                //логи в базу
                LogManager.getInstance().addLog("warning", "ModalActivity - WebViewClient error received = " + error.getDescription());

                super.onReceivedError(view, request, error);
            }
        });
        
        //load url if valid
        if(url != null)
        {
            //создать URL
            ZenvalinURL murl = new ZenvalinURL(url);
            
            //если локальный файл существует то считаем это страница и стартуем таймер для чтения оффлайн страниц
            if(murl.localFileExists())
            {
                // A URL whose file exists locally counts as an issue page whether or not the
                // reading timer can start below.
                isIssuePage = true;
                
                //чтение оффлайн страниц
                if (issueActivity != null && issueActivity.getJsonBook() != null)
                {
                    timerManager = new TimerManager();
                    // The timer starts when the page opens and close() stops it, so the measured
                    // time covers the whole stay on the page.
                    timerManager.startTimer();
                    
                    // The magazine name is the directory under the app's private files that holds
                    // this issue's pages.
                    String bookName = issueActivity.getJsonBook().getMagazineName();
                    
                    //“запихнуть” заголовок и id страницы в объект page detail
                    String dataDir = getApplicationContext().getFileStreamPath(bookName).getPath() + File.separator + murl.getFileName();
                    // For magazine "mag1" and file name "p3.html" the path is the app files
                    // directory plus "/mag1/p3.html"; if that file is absent pageDetail stays
                    // null.
                    File file = new File(dataDir);
                    if(file.exists())
                        generatePageDetails(file);
                }
            }
            else
            {
                //log open_modal_webview_url event
                HashMap<String, String> metadata = new HashMap<>();
                metadata.put("url", url);
                // Outside links are counted when opened, with the full URL as metadata; local
                // pages are counted through the timer instead.
                AnalyticManager.getInstance().recordEvent("open_modal_webview_url", metadata);
            }
            
            //конечно же загрузка URL
            mWebView.loadUrl(url);
        }
    }
    
    /**
     * Rebuilt after every page load through invalidateOptionsMenu, so the loop recomputes each
     * item's state from the current WebView history.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //inflate menu
        getMenuInflater().inflate(R.menu.menu_modal_webview, menu);

        //recolorize icon
        for (int i = 0; i < menu.size(); i++) {
    
            //get the drawable and recolor
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
        
                //set our colorfilter
                drawable.mutate();
                // mutate() comes first so the tint applies to this menu's copy of the drawable and
                // not to every other user of the same resource.
                drawable.setColorFilter(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), PorterDuff.Mode.SRC_ATOP);
            }
    
            //show share
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_share) {
                // Share appears only when the bundle enables it and the page is not a local issue
                // page.
                item.setVisible(com.zenvalin.magazine.models.Bundle.getInstance().isEnableShareModalWebViewUrl() && !isIssuePage);
            }
    
    
            //update back / forward
            if (item.getItemId() == R.id.action_back || item.getItemId() == R.id.action_forward)
                item.setEnabled(false);
    
            //check if webview is available
            if (mWebView != null) {
        
                //adjust back
                if (item.getItemId() == R.id.action_back)
                    item.setEnabled(mWebView.canGoBack());
        
                //adjust forward
                else if (item.getItemId() == R.id.action_forward)
                    item.setEnabled(mWebView.canGoForward());
        
                //show back / forward
                if ((item.getItemId() == R.id.action_back || item.getItemId() == R.id.action_forward)
                        && (mWebView.canGoBack() || mWebView.canGoForward())) {
                    // Back and forward become visible together once there is history in either
                    // direction, one of them possibly disabled: after following one link, back is
                    // enabled while forward is shown but disabled. Until then they keep the
                    // visibility the menu resource gives them.
                    item.setVisible(true);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //super
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The home button acts as close, since setupActionBar replaces its icon with a close icon;
     * unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch(item.getItemId())
        {
            case R.id.action_back:
                back();
                return true;
            case R.id.action_forward:
                forward();
                return true;
            case R.id.action_refresh:
                refresh();
                return true;
            case R.id.action_share:
                share();
                return true;
            case android.R.id.home:
                close();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Reached only from the home button; it records reading time for local issue pages and then
     * clears the WebView cache before finishing.
     */
    private void close()
    {
        //если был учёт времени текущей страницы то получим его и запишем в качестве еще одного события
        if(timerManager != null)
        {
            //получим данные времени по стоп
            int secondsPassed = timerManager.stopingTimer();
            
            //if timer has not counted any seconds ignore this view
            if(secondsPassed > 0 && pageDetail != null && issueActivity != null && issueActivity.issue != null)
            {
                //log as part of the current magazine
                try
                {
                    // Recorded only when at least one second passed and the page details and
                    // current issue are known; otherwise the visit is dropped.
                    HashMap<String, String> metadata = new HashMap<>();
                    // getString throws for a missing "pageID", but generatePageDetails always
                    // stores one, falling back to "0".
                    metadata.put("id", pageDetail.getString("pageID"));
                    // optString yields "" when no title was found, because putting a null title
                    // leaves that key absent.
                    metadata.put("title", pageDetail.optString("pageTitle"));
                    metadata.put("issue_id", issueActivity.issue.getID());
                    
                    // The elapsed seconds are passed as the last argument, after a numeric value
                    // of 0.0.
                    AnalyticManager.getInstance().recordEvent("read_page", metadata, 0.0, secondsPassed);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        //убрать данных webViewa при закрытии
        mWebView.clearCache(true);
        // clearCache(true) also removes the disk cache, so cached content does not outlive the
        // modal.
        finish();
    }
    
    /**
     * back, forward and refresh each show the progress bar before navigating; onPageFinished hides
     * it again once the new page has loaded.
     */
    private void back()
    {
        progressBar.setVisibility(View.VISIBLE);
        mWebView.goBack();
    }
    
    private void forward()
    {
        progressBar.setVisibility(View.VISIBLE);
        mWebView.goForward();
    }
    
    private void refresh()
    {
        progressBar.setVisibility(View.VISIBLE);
        mWebView.reload();
    }
    
    /*******************************************
     * SHARING ARTICLES
     *******************************************/
    private void share()
    {
        Intent shareIntent = getShareIntent();
        // The chooser asks the reader to pick the target app each time instead of using a default.
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }
    
    private Intent getShareIntent()
    {
        // Shares the page currently displayed, which after link navigation can differ from the URL
        // the modal opened with.
        String url = mWebView.getUrl();
        // The URL-type ContentItem builds the actual send intent from the address; the third
        // argument is null.
        ContentItem contentItem = new ContentItem(ContentItem.TYPE_URL, url, null);
        return contentItem.getShareIntent(this);
    }
    
    /*******************************************
     * SETUP METHODS
     *******************************************/
    
    //STEP 1: configure actionbar
    private void setupActionBar()
    {
        //get the actionbar of the current Activity
        ActionBar actionBar = getSupportActionBar();
        
        if(actionBar != null)
        {
            //enable home icon
            actionBar.setDisplayHomeAsUpEnabled(true);
            
            //set actionbar color
            actionBar.setBackgroundDrawable(new ColorDrawable(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavBackgroundColor()));
            
            //set closebutton
            Drawable homeAsUpIndicator;
            // getDrawable with a theme exists from API 21; older versions use the one-argument
            // form.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                //use new resources method added in API 21 which accepts a theme
                homeAsUpIndicator = getResources().getDrawable(R.drawable.ic_ab_close, getTheme());
            }
            else
            {
                homeAsUpIndicator = getResources().getDrawable(R.drawable.ic_ab_close);
            }
    
            // Tints the close icon with the nav button color and installs it as the home-as-up
            // indicator that onOptionsItemSelected treats as close.
            ToolbarHelper.colorizeActionbarWithIcon(actionBar, com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), homeAsUpIndicator, this);
        }
    }
    
    //генерация деталей страницы для подсчета времени чтения
    private void generatePageDetails(File file)
    {
        //получить все содержимое из файла
        String fileContents = FileHelper.getContentsFromFile(file);
        // Null or empty contents leave pageDetail null, so close() records nothing for this page.
        if (fileContents != null && fileContents.length() > 0)
        {
            //найти страницу без регистра заголовка и получить содержимое
            Pattern pTitle = Pattern.compile("<title>(.*)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            // The pattern is greedy and DOTALL, so a match runs from the first "<title>" to the
            // last "</title>", across line breaks.
            Matcher m = pTitle.matcher(fileContents);
            String pageTitle = null;
            if (m.find())
            {
                //получить заголовок
                pageTitle = m.group();
                // group() returns the whole match including the tags, so they are stripped here:
                // "<title>Cover</title>" becomes "Cover".
                pageTitle = pageTitle.replace("<title>", "");
                pageTitle = pageTitle.replace("</title>", "");
            }
            
            //получить ID страницы
            Pattern pID = Pattern.compile("<meta content='([0-9]+)' name='pageid'>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            m = pID.matcher(fileContents);
            // "0" is kept when no page ID tag is found, so close() still has an ID to send.
            String pageID = "0";
            if (m.find())
            {
                pageID = m.group();
                // Removing every run of non-digits leaves only the number: "<meta content='42'
                // name='pageid'>" becomes "42". The tag must have exactly this attribute order and
                // quoting to match.
                pageID = pageID.replaceAll("\\D+","");
            }
            
            //создать объект "подробности страницы" с заголовком и ID
            pageDetail = new JSONObject();
            try
            {
                // Putting a null title removes the key, which close() handles with optString.
                pageDetail.put("pageTitle", pageTitle);
                pageDetail.put("pageID", pageID);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    
    /*******************************************
     * ACTIVITY LIFECYCLE METHODS
     *******************************************/
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView's own processing together with the activity; onResume restarts it.
        mWebView.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        mWebView.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the WebView once the activity is gone; mWebView must not be used after this.
        mWebView.destroy();
    
        //notify and clear the pending shelf callback
        if (ActivityManager.getInstance().getShelflActivityInstance() != null && ActivityManager.getInstance().getShelflActivityInstance().get() != null) {
            // The shelf callback is invoked with (null, true) and then cleared, so a later destroy
            // cannot fire it a second time.
            if (ActivityManager.getInstance().getShelflActivityInstance().get().callback != null) {
                ActivityManager.getInstance().getShelflActivityInstance().get().callback.invoke(null, true);
                ActivityManager.getInstance().getShelflActivityInstance().get().callback = null;
            }
        }
    }
    
}
