package com.zenvalin.magazine.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.activities.ArticleActivity;
import com.zenvalin.magazine.activities.SigninActivity;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.EncryptManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.TimerManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.Asset;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.events.DownloadAssetCompleteEvent;
import com.zenvalin.magazine.utils.helper.DateFormatter;
import com.zenvalin.webview.ZenvalinURL;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment extends Fragment {

    private static final String TAG = "ArticleFragment";

    private static final String ARG_ARTICLE_ID = "article_id";

    public static ArticleFragment newInstance(Long articleId){
        ArticleFragment fragment = new ArticleFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_ARTICLE_ID, articleId);

        fragment.setArguments(args);

        return fragment;
    }

    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;

    private boolean isViewVisible = false;
    private Article article;

    private ArticleActivity articleActivity;
    private TimerManager timerManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article, container, false);

        ButterKnife.bind(this, rootView);

        // Weak Ref to activity instance
        WeakReference<ArticleActivity> articleActivityInstance = ActivityManager.getInstance().getArticleActivityInstance();
        if(articleActivityInstance != null){
            articleActivity = articleActivityInstance.get();
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.setVisibility(View.INVISIBLE);

        // Allow mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String urlFinal) {
                mProgressBar.setVisibility(View.VISIBLE);

                if(urlFinal.contains("zenvalin://article/related-article")){
                    if(urlFinal.contains("article_id")){
                        String relatedArticleId = urlFinal.replace("zenvalin://article/related-article?article_id=", "");
                        Article articleRelated = ArticleStreamingContentManager.getInstance().getArticleById(Long.valueOf(relatedArticleId));
                        if(articleRelated != null){
                            article = articleRelated;
                            if (ArticleStreamingContentManager.getInstance().isAllAssetsDownloaded(articleRelated)) {
                                // Display the article
                                loadFromArticle(articleRelated);
                            } else {
                                // Load html anyway
                                loadFromArticle(articleRelated);
                                if(!EventBus.getDefault().isRegistered(ArticleFragment.this)){
                                    EventBus.getDefault().register(ArticleFragment.this);
                                }
                                // Add assets to the queue
                                List<Asset> assetsByArticle = ArticleStreamingContentManager.getInstance().getAssetsByArticle(articleRelated);
                                ArticleStreamingContentManager.getInstance().checkAssetsQueue(assetsByArticle);
                            }
                        }
                    }

                    return true;
                }

                if(urlFinal.endsWith(".mp3")){
                    // Play MP3 Audio
                    articleActivity.playMp3(urlFinal);
                    return true;
                }

                if(urlFinal.contains(view.getUrl())){
                    // Do nothing, loading the same page
                    return true;
                }

                if(urlFinal.contains("zenvalin://action/itunes-review")){
                    articleActivity.finish();
                    articleActivity.shelfActivity.rateUs();
                    return true;
                }

                if(urlFinal.contains("zenvalin://action/subscriptions-dialog")){
                    // Open subscription page
                    articleActivity.finish();
                    articleActivity.shelfActivity.openSubscribeScreen();
                    return true;
                }

                if(urlFinal.contains("zenvalin://action/close-issue")){
                    articleActivity.finish();
                    return true;
                }

                if(urlFinal.contains("zenvalin://action/social-share")){
                    articleActivity.share();
                    return true;
                }

                if(urlFinal.contains("zenvalin://action/back")){
                    articleActivity.finish();
                    return true;
                }

                if(urlFinal.contains("auth")){
                    Uri uriLink = Uri.parse(urlFinal);
                    String host = uriLink.getHost();
                    if("auth".equals(host)){
                        if(Reader.getInstance().isUserSession()){
                            Reader.getInstance().logoutUser(articleActivity, false);
                        }

                        List<String> pathSegments = uriLink.getPathSegments();

                        if((pathSegments != null) && (pathSegments.size() > 1)){
                            String username = pathSegments.get(0);
                            String password = pathSegments.get(1);

                            if (ValidationManager.isValidEmail(username) && ValidationManager.isValidLength(password, 6)) {

                                JSONObject parameter = new JSONObject();
                                try {
                                    parameter.put("email", username);
                                    parameter.put("password", password);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Open sign-in with the credentials from the link.
                                Intent intent = new Intent(articleActivity, SigninActivity.class);
                                intent.putExtra("isRedeemCode", false);
                                intent.putExtra("isAccessFromIssue", true);
                                intent.putExtra("parameterLogin", parameter.toString() );

                                articleActivity.startActivity(intent);

                            }
                        }

                        return true;
                    }
                }

                if (urlFinal.startsWith("mailto:")) {
                    MailTo mailTo = MailTo.parse(urlFinal);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    i.putExtra(Intent.EXTRA_TEXT , mailTo.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    i.putExtra(Intent.EXTRA_CC, mailTo.getCc() == null ? null : new String[]{mailTo.getCc()});
                    i.setType("message/rfc822");

                    articleActivity.startActivity(Intent.createChooser(i, "Send Email Using: "));
                    return true;
                }

                if(urlFinal.startsWith("tel:")) {

                    final String urlTel = urlFinal.replace("tel:", "");

                    // Ask before dialing
                    AlertDialog.Builder builder = new AlertDialog.Builder(articleActivity)
                            .setTitle(R.string.ALERT_MESSAGE_TITLE)
                            .setMessage("do you want to call this number : " + urlTel + "?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                        callIntent.setData(Uri.parse(urlFinal));
                                        articleActivity.startActivity(callIntent);
                                    } catch (Exception ex) {
                                        Log.e(TAG, String.format("error : %s", ex.getMessage()));
                                        LogManager.getInstance().addLog("warning",String.format("ZenvaLinWebView - error open tel: %s", ex.getLocalizedMessage()));
                                    }
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            });
                    builder.show();

                    return true;
                }

                ZenvalinURL zenvalinURL = new ZenvalinURL(urlFinal);
                if (!zenvalinURL.isValid()) {
                    return true;
                }

                if (zenvalinURL.isFile()) {
                    return false;
                }

                if (zenvalinURL.getReferrer() == ZenvalinURL.REFERRER_MODAL) {
                    // Open inside the modal
                    articleActivity.openLinkInModal(zenvalinURL.toString());
                    return true;
                }

                if (zenvalinURL.getReferrer() == ZenvalinURL.REFERRER_SELF) {
                    // Load in the same webview
                    return false;
                }

                // Open link in the external default browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, zenvalinURL.getUri());
                articleActivity.startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.VISIBLE);

                generateRelatedArticles();

                if(isViewVisible){
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });

        long articleId = getArguments() != null ? getArguments().getLong(ARG_ARTICLE_ID, 0) : 0;
        article = ArticleStreamingContentManager.getInstance().getArticleById(articleId);

        if(article != null){
            activate();
        }

        if(isViewVisible){
            startTimer();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        int timeElapsedSeconds = 0;
        if(timerManager != null){
            timeElapsedSeconds = timerManager.stopingTimer();
        }

        // Notify the web view
        if (mWebView != null) {
            mWebView.onPause();

            if(timeElapsedSeconds != 0 && article != null){

                HashMap<String, String> articleMap = new HashMap<>();
                articleMap.put("id", String.valueOf(article.getArticleId()));
                articleMap.put("title", article.getArticleTitle());

                AnalyticManager.getInstance().recordEvent(AnalyticManager.ANALYTICS_ARTICLE_READ, articleMap, 0.0, timeElapsedSeconds);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWebView != null) {
            mWebView.onResume();
        }
        if(isViewVisible){
            startTimer();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isViewVisible = isVisibleToUser;

        if(isVisibleToUser){
            invalidateOptionsMenu();
            startTimer();
        }
    }

    private void startTimer() {
        if(timerManager == null){
            timerManager = new TimerManager();
        }

        timerManager.startTimer();
    }

    private void generateRelatedArticles() {
        if (com.zenvalin.magazine.models.Bundle.getInstance().isEnableRelatedArticles()) {
            List<Article> relatedArticles = ArticleStreamingContentManager.getInstance().getRelatedArticles(article, 5);

            List<JSONObject> jsonRelatedArticles = new ArrayList<>();

            for (Article relatedArticle : relatedArticles) {

                JSONObject relatedArticleJSON = new JSONObject();

                try {
                    relatedArticleJSON.put("id", relatedArticle.getArticleId());
                    relatedArticleJSON.put("date", DateFormatter.reformatEpochDate(relatedArticle.getArticleDate()));

                    relatedArticleJSON.put("image", relatedArticle.getArticleThumb());
                    relatedArticleJSON.put("title", relatedArticle.getArticleTitle());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                jsonRelatedArticles.add(relatedArticleJSON);
            }

            String scriptRun =
                    "javascript:var relatedArticles = document.createElement('related-articles-widget');" +
                    "relatedArticles.setAttribute('label', 'Related Articles');" +
                    "relatedArticles.setAttribute('articles', '" + listToString(jsonRelatedArticles) + "');" +
                    "document.getElementsByTagName('page-widget')[0].appendChild(relatedArticles);";

            mWebView.evaluateJavascript(scriptRun, null);
        }
    }

    private String listToString(List<JSONObject> list) {
        return EncryptManager.base64Encode(list.toString());
    }

    private void invalidateOptionsMenu() {
        if(mWebView != null && article != null && articleActivity != null){
            articleActivity.invalidateOptionsMenuWithWebView(mWebView);
        }
    }

    private void activate() {
        if (mWebView != null) {
            loadArticle();
        }
    }

    ///// Load article html
    /// - Check first if all assets have been downloaded
    /// - Watch assets download progression when the HTML isn't available
    /// - Download assets needed if not downloaded
    private void loadArticle() {
        // Check if all assets has been downloaded
        if (ArticleStreamingContentManager.getInstance().isAllAssetsDownloaded(article)) {
            loadFromArticle(article);
        } else {
            loadFromArticle(article);

            if(!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }

            // add assets to download
            List<Asset> assetsByArticle = ArticleStreamingContentManager.getInstance().getAssetsByArticle(article);
            ArticleStreamingContentManager.getInstance().checkAssetsQueue(assetsByArticle);
        }
    }

    // Load the article html with the assets folder as base url
    private void loadFromArticle(Article article) {

        String assetsFolderPath = ArticleStreamingContentManager.getInstance().getPath();
        String htmlArticle = article.getArticleHtml();

        mWebView.loadDataWithBaseURL(assetsFolderPath, htmlArticle, "text/html; charset=UTF-8", null, null);

    }

    public Article getArticle() {
        return article;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void onEventMainThread(DownloadAssetCompleteEvent event) {
        Asset asset = event.getAsset();

        if (article != null && asset.getArticleId().equals(article.getArticleId())) {
            if (ArticleStreamingContentManager.getInstance().isAllAssetsDownloaded(article)) {
                loadFromArticle(article);
            }
        }
    }
}
