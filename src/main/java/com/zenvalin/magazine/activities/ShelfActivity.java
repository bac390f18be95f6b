package com.zenvalin.magazine.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.databinding.ActivityShelfBinding;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.InAppManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.NoteManager;
import com.zenvalin.magazine.managers.PushNotificationManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.managers.StoryManager;
import com.zenvalin.magazine.managers.UrlSchemeManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.AppPage;
import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.Book;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.models.IssueCollection;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.models.SideMenu;
import com.zenvalin.magazine.utils.events.DownloadIssueErrorEvent;
import com.zenvalin.magazine.utils.events.ParseBookJsonCompleteEvent;
import com.zenvalin.magazine.utils.events.ParseBookJsonErrorEvent;
import com.zenvalin.magazine.utils.events.PurchaseVerifyCompleteEvent;
import com.zenvalin.magazine.utils.events.PurchaseVerifyErrorEvent;
import com.zenvalin.magazine.utils.events.PushNotificationEvent;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;
import com.zenvalin.magazine.utils.helper.FileHelper;
import com.zenvalin.magazine.utils.jobs.ArchiveIssueJob;
import com.zenvalin.magazine.utils.jobs.ParseBookJsonJob;
import com.zenvalin.magazine.utils.settings.AppConfiguration;
import com.zenvalin.magazine.views.ViewTutorial;
import com.zenvalin.magazine.views.adapters.SideMenuAdapter;
import com.zenvalin.react.ReactActivity;
import com.zenvalin.react.ReactUtil;
import com.zenvalin.webview.ZenvalinTokenParser;

import de.greenrobot.event.EventBus;

import hotchemi.android.rate.AppRate;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ly.count.android.sdk.messaging.CountlyPush;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is responsible for displaying shelf screen, made in React Native.
 */
public class ShelfActivity extends ReactActivity
    implements InAppManager.InAppPurchaseListener, Bundle.onBundleUpdatedListener, IssueCollection.OnIssueCollectioListener, SideMenuAdapter.SideMenuAdapterCallback {

  //region Constant

  private static final String TAG = "ShelfActivity";
  private static final int MINIMUM_PASSWORD_LENGTH = 6;
  private static final String REQUEST_ERROR_CODE_BUNDLE = "50045";
  private static final String REQUEST_ERROR_CODE_MANIFEST = "50042";
  private static final String REQUEST_ERROR_CODE_ARTICLE = "50043";
  private static final String REQUEST_ERROR_CODE_PURCHASES = "50044";
  static final int SHELF_CHECKOUT_REQUEST_CODE = 0xCAFE;
  static final int PIN_ACTIVITY_REQUEST_CODE = 2;
  static final int PREVIEW_ACTIVITY_REQUEST_CODE = 3;
  static final int SEND_EMAIL_ACTIVITY_REQUEST_CODE = 4;
  static final int INFO_ACTIVITY_REQUEST_CODE = 0xFACE;

  //endregion

  //region View & SideMenu

  private SideMenuAdapter mAdapter;
  private List<SideMenu> menus = new ArrayList<>();

  @BindView(R.id.drawer_layout) DrawerLayout mDrawerLayout;
  @BindView(R.id.layoutTabBar) LinearLayout mLayoutTabBar;

  @BindView(R.id.shelfBackgroundView) RelativeLayout mShelfBackgroundView;
  @BindView(R.id.issue_background) TextView mIssueBackground;
  @BindView(R.id.recyler_view_side_menu) RecyclerView mRecyclerViewSideMenu;

  @BindView(R.id.b_account) Button mButtonAccount;

  @BindView(R.id.layoutTutorial) ViewTutorial mLayoutTutorial;

  @BindView(R.id.layout_container_account) RelativeLayout mLayoutContainerAccount;

  @BindView(R.id.layout_view_error_info) LinearLayout mLayoutViewErrorInfo;

  @BindView(R.id.label_title) TextView mLabelTitleErrorInfo;
  @BindView(R.id.label_message) TextView mLabelMessageErrorInfo;

  @BindView(R.id.layout_view_progress_indicator) RelativeLayout mLayoutProgressIndicator;
  //endregion

  //region SkeletonScreen

  @Nullable @BindView(R.id.skeletonFrame)
  View skeletonFrame;
  public SkeletonScreen mSkeletonScreen;

  @BindView(R.id.imageFrame) LinearLayout imageFrame;

  private String launchType;

  //endregion

  //region Booleans

  private boolean isShelfLoaded = false;
  private boolean isRefreshingData = false;
  private boolean isPreviewMode = false;

  //endregion

  //region Strings, Callback & Selected Category

  private String selectedTab = "magazine";
  private int indexSelectedCategoryIssue = 0;
  private int indexSelectedCategoryArticle = 0;
  public Callback callback;

  @BindString(R.string.DELETE_ALERT_TITLE) String sConfirmation;
  @BindString(R.string.DELETE_ALERT_MESSAGE) String sConfirmationDelete;
  @BindString(R.string.DELETE_ALERT_BUTTON_OK) String sDelete;

  @BindString(R.string.TITLE_CLOSE) String sClose;
  @BindString(R.string.TITLE_CANCEL) String sNo;

  @BindString(R.string.ALL_CATEGORIES_TITLE) String sAllCategories;

  @BindString(R.string.ISSUE_PURCHASE_FAILED_TITLE) String sErrorPurchase;
  @BindString(R.string.ISSUE_PURCHASE_SUCCESSFUL_MESSAGE) String sPurchaseComplete;
  @BindString(R.string.PURCHASE_PRODUCT_FREE) String sFree;

  @BindString(R.string.UPDATE_ALERT_TITLE) String sUpdateAlertTitle;
  @BindString(R.string.UPDATE_ALERT_MESSAGE) String sUpdateAlertMessage;
  @BindString(R.string.ACTION_UPDATE_TEXT) String sUpdate;
  @BindString(R.string.ACTION_DOWNLOADED_TEXT) String sDownloaded;
  @BindString(R.string.ERROR_DOWNLOAD_TASK_IO) String sErrorDownload;

  @BindString(R.string.SIDE_MENU_CONTACT) String sContactUs;
  @BindString(R.string.SIDE_MENU_REDEEM) String sReedemCode;
  @BindString(R.string.SIDE_MENU_MY_ACCOUNT) String sMyAccount;

  @BindString(R.string.SIDE_MENU_SIGN_IN) String sLogin;

  @BindString(R.string.VIEW_ERROR_TITLE) String sViewErrorTitle;
  @BindString(R.string.VIEW_ERROR_MESSAGE) String sViewErrorMessage;

  @BindString(R.string.INFO_PURCHASES_UNLOCKED) String sInfoPurchaseUnlocked;

  @BindString(R.string.RESTORE_FAILED_TITLE) String sRestoreIssueFailed;
  @BindString(R.string.RESTORE_ISSUE_SUCCESS) String sRestoreIssueSuccess;

  private boolean isRestoringIssue = false;

  //endregion

  //region Facebook SDK

  private AppEventsLogger appEventsLogger;

  //endregion

  //region InAppPurchase

  private InAppManager inAppManager;

  //endregion

  //region ShelfActivity Override Method

  @Override
  protected void onCreate(android.os.Bundle savedInstanceState) {
    // Assigned before super.onCreate so any use inside the base onCreate sees it.
    screenTitle = "screen_shelf";
    super.onCreate(savedInstanceState);

    ActivityManager.getInstance().setShelfActivityInstance(this);
    ActivityShelfBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_shelf);
    binding.setBundle(Bundle.getInstance());

    // Must follow setContentView so the bound view ids exist in the inflated layout.
    ButterKnife.bind(this);

    launchType = Settings.getInstance().getAppLaunchType();

    // Exactly one placeholder is used: the launch image, or the shimmer skeleton. loaded() hides
    // the same one it decides here.
    if(launchType.equals("image")) {
      imageFrame.setVisibility(View.VISIBLE);
    } else {
      mSkeletonScreen = Skeleton.bind(skeletonFrame)
          .load(R.layout.activity_shelf_skeleton)
          .duration(1000)
          .color(R.color.colorReactShimmer)
          .angle(0)
          .show();
    }

    // Set Listeners
    Bundle.getInstance().setBundleUpdatedListener(this);
    IssueCollection.getInstance().setListener(this);

    // InAppPurchase Manager
    inAppManager = InAppManager.getInstance();
    inAppManager.setActivity(this);
    inAppManager.setInAppPurchaseListener(this);

    // Show warning if billing is not available
    if (!inAppManager.isAvailable()) {
      // Only warns. The shelf still loads without billing, and purchase and subscribe show their
      // own message.
      String inAppPurchaseError = "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16";
      showToast(inAppPurchaseError, Toast.LENGTH_SHORT);
    }

    if(inAppManager.isInitialized()) {
      Log.i(TAG, "inAppManager isInitialized, checking isOneTimePurchaseSupported & isSubscriptionUpdateSupported");

      // Unsupported billing features are only logged and do not disable anything here.
      if (!inAppManager.isOneTimePurchaseSupported()) {
        String oneTimePurchaseError = "In-app billing One Time Purchase not Supported";
        Log.e(TAG, oneTimePurchaseError);
        LogManager.getInstance().addLog("warning", "ShelfActivity - In app billing one time purchase not supported");
      }

      if (!inAppManager.isSubscriptionUpdateSupported()) {
        String subscriptionUpdateError = "In-app billing Subscription Update not Supported";
        Log.e(TAG, subscriptionUpdateError);
        LogManager.getInstance().addLog("warning", "ShelfActivity - In app billing subscription update not supported = ");
      }
    }

    // AppLinkData from Facebook SDK
    if(FacebookSdk.isInitialized()) {
      AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
        @Override
        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
          if(appLinkData != null) {
            // Arrives asynchronously. It is consumed only if it is stored before checkUrlScheme
            // runs.
            UrlSchemeManager.getInstance().urlScheme = appLinkData.getTargetUri();
          }
        }
      });
    }

    // Handle Intent
    handleIntent(getIntent(), true);

    // Init Facebook App Event Logger in Shelf
    String applicationId = getString(R.string.facebookApplicationId);
    // With an empty id the logger stays null and every Facebook purchase and subscription log is
    // skipped.
    if (applicationId.length() > 0) {
      appEventsLogger = AppEventsLogger.newLogger(this, applicationId);
    }

    // Refresh react initial data
    refresh();

    // Request reader custom data
    requestReaderCustomData();
  }

  private boolean isCacheDataAvailable() {
    boolean isBundleCacheAvailable = Bundle.getInstance().isCacheAvailable();
    boolean isManifestCacheAvailable = IssueCollection.getInstance().isCacheAvailable();

    return (isBundleCacheAvailable && isManifestCacheAvailable);
  }

  private void loadInitialData() {
    IssueCollection.getInstance().consumeManifest();
    StoryManager.getInstance().consumeStories();
  }

  /**
   * Method to handle Intent that is sent via deeplink/URL Scheme.
   * @param intent Intent
   * @param isLaunch boolean
   */
  private void handleIntent(Intent intent, boolean isLaunch) {
    // Handle URI
    Uri uriScheme = intent.getData();

    // Set URL Scheme
    UrlSchemeManager.getInstance().urlScheme = uriScheme;

    if (uriScheme != null) {
      // Run Url Scheme on ShelfActivity directly
      if(!isLaunch) {
        checkUrlScheme();
      }

      // Record Event, without the email and password of a sign-in link
      HashMap<String, String> properties = new HashMap<>();
      properties.put("url", "auth".equals(uriScheme.getHost()) ? uriScheme.buildUpon().path("").build().toString() : uriScheme.toString());
      AnalyticManager.getInstance().recordEvent("open_app_url", properties);
    }
  }

  /**
   * Method to handle the pending url scheme.
   * Supported hosts : subscribe, auth, issue and article.
   */
  private void checkUrlScheme() {
    Uri uriScheme = UrlSchemeManager.getInstance().urlScheme;

    if(uriScheme != null) {
      String host = uriScheme.getHost();

      if(host != null) {
        /**
         * This condition is for router to Subscribe Page.
         */
        if(host.equals("subscribe")) {
          openSubscribeScreen();
        }

        /**
         * This condition is for router to Sign In with email & password.
         */
        else if(host.equals("auth")) {
          // Get Strings
          List<String> pathSegments = uriScheme.getPathSegments();
          // Form <scheme>://auth/<email>/<password>. Exactly two path segments are required and
          // the password needs at least MINIMUM_PASSWORD_LENGTH (6) characters.
          if(pathSegments != null && pathSegments.size() == 2) {
            // Logout existing user session
            if (Reader.getInstance().isUserSession()) {
              // Any existing session is logged out before the credentials are validated, so a link
              // with a bad email or a short password still ends the current session.
              Reader.getInstance().logoutUser(this,false);
            }

            String email = pathSegments.get(0);
            String password = pathSegments.get(1);

            // Check valid email & password length.
            if(ValidationManager.isValidEmail(email) && ValidationManager.isValidLength(password, MINIMUM_PASSWORD_LENGTH)) {
              JSONObject object = new JSONObject();
              try {
                object.put("email", email);
                object.put("password", password);
              } catch (JSONException ex) {
                ex.printStackTrace();
              }

              Intent intentLogin = new Intent(this, SigninActivity.class);
              intentLogin.putExtra("isRedeemCode", false);
              intentLogin.putExtra("isAccessFromURL", true);
              intentLogin.putExtra("parameterLogin", object.toString());
              startActivity(intentLogin);
            }
          }
        }

        /**
         * This condition is for router to open Issue -> PreviewPage
         */
        else if(host.equals("issue")) {
          List<String> pathSegments = uriScheme.getPathSegments();

          // Form <scheme>://issue/<id>. The preview opens without a buy button, and a null preview
          // list becomes an empty array.
          if(pathSegments != null && pathSegments.size() == 1) {
            String issueId = pathSegments.get(0);

            if(issueId != null) {
              Issue issue = IssueCollection.getInstance().getIssueById(issueId);

              if(issue != null) {
                String[] urls = new String[0];
                List<String> previewUrls = issue.getPreviewUrls();
                // Open PreviewPage without buy button
                previewIssue(issue, null, true, previewUrls != null ? previewUrls.toArray(new String[previewUrls.size()]) : urls);
              }
            }
          }
        }

        /**
         * This condition is for router to open Story, either in PreviewPage of issue or in ModalWebView
         */
        else if(host.equals("article")) {
          List<String> pathSegments = uriScheme.getPathSegments();

          // Three segments: segment 0 is the article id and segment 2 the issue id, and segment 1
          // is not read. For example, article/42/x/7 opens issue 7 with article 42. With one
          // segment the article opens in a modal web view instead.
          if(pathSegments != null && pathSegments.size() == 3) {
            String articleId = pathSegments.get(0);
            String issueId = pathSegments.get(2);

            if(issueId != null) {
              Issue issue = IssueCollection.getInstance().getIssueById(issueId);

              if(issue != null) {
                String[] previewUrls = new String[1];
                previewUrls[0] = "https://www.publisher.example/article/" + articleId;

                // Open PreviewPage without buy button
                previewIssue(issue, null, true, previewUrls);
              }
            }
          }
          else if(pathSegments != null && pathSegments.size() == 1) {
            String articleId = pathSegments.get(0);

            if(articleId != null) {
              String articleUrl = "https://www.publisher.example/article/" + articleId;
              openModalWebView(articleUrl);
            }
          }
        }
      }

      // Reset Url Scheme
      UrlSchemeManager.getInstance().urlScheme = null;
    }
  }

  /**
   * Method called when a new intent arrives,
   * to handle urlscheme for specific target / deeplink.
   * @param intent Intent
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent, false);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Start Analytic Session
    AnalyticManager.getInstance().onStart(this);
  }

  @Override
  protected void onStop() {
    // Stop Analytic Session
    AnalyticManager.getInstance().onStop();
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Save Logs
    LogManager.getInstance().saveLogs();
  }

  //endregion

  //region ReactActivity Delegate

  /**
   * Method to set properties after make call to JS Engine.
   * @return WritableMap
   */
  @Override
  public WritableMap getProperties() {
    WritableArray issues = ReactUtil.modelListToArray(IssueCollection.getInstance().getIssues());
    WritableArray banners = ReactUtil.convertJsonArrayToArray(Bundle.getInstance().getAppBanners());
    // Without a session JS receives an empty reader map rather than stale reader data.
    WritableMap reader = Reader.getInstance().isUserSession() ? ReactUtil.convertJsonObjectToMap(Reader.getInstance().getReaderData()) : Arguments.createMap();
    WritableMap bundle = ReactUtil.convertJsonObjectToMap(Bundle.getInstance().getAppProperties());
    WritableArray fonts = loadFonts();
    WritableArray subscriptions = loadSubscriptions();
    WritableArray stories = ReactUtil.convertJsonArrayToArray(StoryManager.getInstance().stories);
    WritableArray categories = ReactUtil.convertJsonArrayToArray(Bundle.getInstance().getAppCategories());

    // Store Properties
    WritableMap properties = Arguments.createMap();
    properties.putArray("issues", issues);
    properties.putArray("banners", banners);
    properties.putMap("reader", reader);
    properties.putMap("bundle", bundle);
    properties.putArray("subscriptions", subscriptions);
    properties.putArray("stories", stories);
    properties.putArray("categories", categories);
    properties.putArray("fonts", fonts);

    // Return
    return properties;
  }

  /**
   * Method to load fonts from assets, to show it on React Native.
   * @return WritableArray
   */
  private WritableArray loadFonts() {
    WritableArray fonts = Arguments.createArray();
    AssetManager assetManager = getAssets();

    String[] assets = new String[0];
    try {
      assets = assetManager.list("fonts");
    } catch (IOException e) {
      e.printStackTrace();
    }

    for (String font : assets) {
      String fontName = "";

      // The text after the last dot is dropped: "Roboto-Bold.ttf" becomes "Roboto-Bold" and
      // "a.b.ttf" becomes "a.b". Type is always reported as ttf.
      if(font.contains(".")) {
        fontName = font.substring(0, font.lastIndexOf("."));
      } else {
        fontName = font;
      }

      byte[] assetBytes = new byte[0];
      try {
        assetBytes = FileHelper.loadFile(assetManager.open("fonts/" + font));
      } catch (IOException e) {
        e.printStackTrace();
      }

      // NO_WRAP keeps the Base64 on one line for the JS side. A font that fails to read becomes an
      // empty data string.
      String data = Base64.encodeToString(assetBytes, Base64.NO_WRAP);

      WritableMap asset = Arguments.createMap();
      asset.putString("name", fontName);
      asset.putString("data", data);
      asset.putString("type", "ttf");

      fonts.pushMap(asset);
    }

    return fonts;
  }

  /**
   * Method to load subscriptions from SkuDetails, to show it on React Native.
   * @return WritableArray subscription
   */
  private WritableArray loadSubscriptions() {
    WritableArray subscriptions = Arguments.createArray();

    // Load subscription from IssueCollection that already loaded from InAppPurchase
    List<SkuDetails> subscriptionSkus = IssueCollection.getInstance().getSubscriptionSkus();

    // Store SKU details take priority. The bundle's subscription JSON is used only when no SKU
    // yields a product.
    if(subscriptionSkus != null && subscriptionSkus.size() > 0) {
      for (SkuDetails sku : subscriptionSkus) {
        WritableMap product = Arguments.createMap();
        product.putString("product_id", sku.productId);
        product.putString("title", sku.title);
        product.putString("description", sku.description);
        product.putString("price", sku.priceText);

        // Every product gets the same collection-wide subscribed flag, not a per-product state.
        boolean isSubscribed = IssueCollection.getInstance().getIsSubscribed();
        product.putBoolean("is_purchased", isSubscribed);

        subscriptions.pushMap(product);
      }
    }

    // Load subscription from Bundle, if no subscription sku is available
    if(subscriptions.size() == 0) {
      JSONArray appSubscriptions = Bundle.getInstance().getAppSubscriptionsDetail();

      if(appSubscriptions != null) {
        for (int i = 0; i < appSubscriptions.length(); i++) {
          // A malformed entry is skipped on its own. An empty additional_description falls back to
          // description, and a price of exactly "$0" is shown as the localized free text.
          try {
            JSONObject appSubscription = appSubscriptions.getJSONObject(i);
            String description = appSubscription.getString("additional_description");

            if (description.length() == 0) {
              description = appSubscription.getString("description");
            }

            WritableMap product = Arguments.createMap();
            product.putString("product_id", appSubscription.getString("google"));
            product.putString("title", appSubscription.getString("title"));
            product.putString("description", description);

            String price = appSubscription.getString("price");
            if(price.equals("$0")) {
              price = sFree;
            }
            product.putString("price", price);

            boolean isSubscribed = IssueCollection.getInstance().getIsSubscribed();
            product.putBoolean("is_purchased", isSubscribed);

            subscriptions.pushMap(product);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return subscriptions;
  }

  /**
   * Method to catch callback exception from JS Engine.
   * @param e String
   */
  @Override
  public void exceptionHandler(String e) {
    // The cached articles, JS bundle and bundle file are removed, so the next load fetches fresh
    // copies instead of reusing content that may have caused the exception.
    Log.d(TAG, "Android App Get Exception from React Native = " + e);

    // Reset Content
    ArticleStreamingContentManager.getInstance().deleteArticles();
    getRemoteBundleLoader().removeJSBundleFile();
    Bundle.getInstance().removeBundleFile();

    // Save Logs
    LogManager.getInstance().addLog("error", "ShelfActivity - exceptionHandler, RN Exceptions = " + e);
  }

  /**
   * Method called when the React shelf has loaded.
   */
  @Override
  public void loaded() {
    isShelfLoaded = true;

    // JS may report loading off the main thread, so view changes are posted to the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Stop shimmering with hide
        if(launchType.equals("image")) {
          imageFrame.setVisibility(View.GONE);
        } else {
          mSkeletonScreen.hide();
        }
      }
    });

    // Check if data is loading
    if(isRefreshingData) {
      updateProgressIndicator(View.VISIBLE);
    }
  }

  @Override
  protected void loadReactShelf() {
    super.loadReactShelf();
  }

  /**
   * Method to handle network connection.
   */
  @Override
  public void handleNetworkStatus() {
    super.handleNetworkStatus();

    // Online: reload only if the shelf never finished loading. Offline: every running issue
    // download is cancelled.
    if(ApplicationManager.getInstance().isNetworkConnected()) {
      // Refresh Data
      if(!isShelfLoaded) {
        refresh();
      }
    } else {
      // Cancel all downloading issue
      List<Issue> issues = IssueCollection.getInstance().getIssues();
      if(issues != null) {
        for (Issue issue : issues) {
          if(issue.isDownloading()) {
            issue.getDownloadJob().cancel();
          }
        }
      }
    }
  }

  //endregion

  //region ActionManager

  /**
   * Method that is called by API from JS Engine.
   * @param cb Callback
   */
  @Override
  public void refresh(Callback cb) {
    // Assign Callback
    this.callback = cb;

    // Refresh
    refresh();
  }

  /**
   * Method called to start downloading the bundle,
   * which then leads to loading the manifest and the articles.
   */
  public void refresh() {
    // Single-flight guard for the whole load chain: downloadBundle leads to onBundleDownloaded or
    // onBundleDownloadFailed, then downloadManifest, then onIssueCollectionLoaded or
    // onIssueCollectionError, then loadStory, then presentIssues. Only presentIssues clears the
    // flag, so a refresh requested while one is running is dropped, and any step that ends the
    // chain without reaching presentIssues leaves refresh() inert.
    if(!isRefreshingData) {
      isRefreshingData = true;

      // Show progress indicator
      if(isShelfLoaded || UrlSchemeManager.getInstance().urlScheme != null) {
        updateProgressIndicator(View.VISIBLE);
      }

      Bundle.getInstance().downloadBundle();
    }
  }

  /**
   * Method to load articles.
   */
  private void loadStory() {
    Map<String, String> params = new HashMap<>();
    int offset = 0;
    params.put("offset", String.valueOf(offset));
    int limit = Bundle.getInstance().getAppArticleRequestLimit();
    params.put("limit", String.valueOf(limit));

    StoryManager.getInstance().downloadStories(params, new StoryManager.StoriesCallback() {
      @Override
      public void onStoriesLoaded(JSONArray articles) {
        presentIssues();
      }

      @Override
      public void onStoriesLoadedFailure(Throwable throwable) {
        // Send Error
        if (callback != null) {
          callback.invoke(throwable.getLocalizedMessage(), false);
          callback = null;
        }
        // A story failure still calls presentIssues, which clears isRefreshingData. Without it
        // refresh() would stay blocked.
        showViewErrorInfo(REQUEST_ERROR_CODE_ARTICLE);
        presentIssues();
      }
    });
  }

  /**
   * Method called from JS Engine to load more stories.
   * @param cb Callback param by JS Engine
   */
  @Override
  public void loadMoreStoryWithCallback(Callback cb) {
    if(StoryManager.getInstance().isNeedLoadMoreStory()) {
      Map<String, String> params = new HashMap<>();
      // Paging continues from the offset StoryManager tracks, not from 0 as in loadStory.
      int offset = StoryManager.getInstance().storiesOffset;
      params.put("offset", String.valueOf(offset));
      int limit = Bundle.getInstance().getAppArticleRequestLimit();
      params.put("limit", String.valueOf(limit));
      // Index 0 means no category row was picked, so later pages stay unfiltered. Otherwise the
      // category of the row at that position filters the next page.
      if(indexSelectedCategoryArticle != 0) {
        SideMenu menuArticle = menus.get(indexSelectedCategoryArticle);
        if(menuArticle != null) {
          params.put("category_id", String.valueOf(menuArticle.menuCategoryId));
        }
      }

      StoryManager.getInstance().downloadStories(params, new StoryManager.StoriesCallback() {
        @Override
        public void onStoriesLoaded(JSONArray articles) {
          WritableArray out = ReactUtil.convertJsonArrayToArray(articles);
          if(cb != null) {
            cb.invoke(out, true);
          }
        }

        @Override
        public void onStoriesLoadedFailure(Throwable throwable) {
          // Updating Data
          updateProgressIndicator(View.GONE);

          if (cb != null) {
            cb.invoke(throwable.getLocalizedMessage(), false);
          }
        }
      });
    } else {
      if (cb != null) {
        cb.invoke("No More Articles", false);
      }
    }
  }

  /**
   * Method to set selected tab that is updated from JS Engine.
   * @param type String from parameter of API
   */
  @Override
  public void updateTab(String type) {
    this.selectedTab = type;

    // Update Navigation View
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateNavigationView();
      }
    });
  }

  /**
   * Method to set visibility of progress indicator.
   * @param visibility int
   */
  private void updateProgressIndicator(final int visibility) {
    runOnUiThread(() -> mLayoutProgressIndicator.setVisibility(visibility));
  }

  /**
   * Method to show error info.
   * @param errorCode String
   */
  private void showViewErrorInfo(String errorCode) {
    // Show error info
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The error panel is filled only while hidden, so the first error code stays until it is
        // closed. The title reads like "<title> (50043)" and the message gets "contact us
        // (reply-to)" when a reply-to address exists.
        if (mLayoutViewErrorInfo.getVisibility() == View.GONE) {
          // Set Contact Message
          String replyTo = Bundle.getInstance().getEmailReplyTo();
          String contact = sContactUs.toLowerCase();
          if(replyTo != null) {
            contact = contact + " (" + replyTo + ")";
          }

          // Set Title & Label Sub Title
          String title = sViewErrorTitle + " (" + errorCode + ")";
          mLabelTitleErrorInfo.setText(title);

          // Set message
          String message = String.format(sViewErrorMessage, contact);
          mLabelMessageErrorInfo.setText(message);

          mLayoutViewErrorInfo.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Method to hide error info.
   */
  private void hideViewErrorInfo() {
    // Hide error info
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mLayoutViewErrorInfo.getVisibility() == View.VISIBLE) {
          mLayoutViewErrorInfo.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Method to handle close button that is pressed on ViewErrorInfo.
   * @param view View
   */
  @OnClick(R.id.b_close)
  public void closeButtonPressed(View view) {
    hideViewErrorInfo();
  }

  /**
   * Method to handle try again button that is pressed on ViewErrorInfo.
   * @param view
   */
  @OnClick(R.id.b_try_again)
  public void tryAgainButtonPressed(View view) {
    hideViewErrorInfo();
    refresh();
  }

  //endregion

  //region ViewTutorial

  /**
   * Method to setup ViewTutorial.
   */
  private void setupViewTutorial() {
    // Generate shelf mode
    HashMap<String, Boolean> params = generateTutorialShelfOptions();

    // Check params
    Boolean isArticleListActive = params.get("isArticleListActive");
    Boolean isTabBarAvailable = params.get("isTabBarAvailable");

    // Get Display Metrics
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // Get Display Property, Width & Density
    float widthScreen = displayMetrics.widthPixels;
    // Width is divided and later multiplied by the same scaledDensity, so the width-based edges go
    // back to pixels. With 360 dp the account button spans 516 to 696 px.
    float widthDP = widthScreen / displayMetrics.scaledDensity;
    float densityValue = displayMetrics.scaledDensity;

    // View Size
    float menuIconTop = 35;
    float menuIconHeight = (65 - 35);
    float menuIconLeft = 10;
    float menuIconRight = 45;

    float orientationButtonTop = 35;
    float orientationButtonHeight = (65 - 35);
    float orientationButtonLeft = (widthDP - 72);
    float orientationButtonRight = (widthDP - 72 + 60);

    float accountButtonTop = 35;
    float accountButtonHeight = (65 - 35);
    float accountButtonLeft = (widthDP - 102);
    float accountButtonRight = (widthDP - 12);

    // Tab Bar
    float tabBarHeight = 52;
    float tabBarLeft = 4;
    float tabBarRight = 4;

    // Generate Position of View
    List<RectF> viewPositions = new ArrayList<>();
    // Rects are in pixels: dp times density. For example, density 2.0 and width 360 dp give a menu
    // icon of (20, 70, 90, 130) and an orientation button of (576, 70, 696, 130).
    viewPositions.add(new RectF(menuIconLeft * densityValue, (menuIconTop * densityValue), menuIconRight * densityValue, (menuIconTop + menuIconHeight) * densityValue));

    if(isArticleListActive) {
      viewPositions.add(new RectF(orientationButtonLeft * densityValue, (orientationButtonTop * densityValue), orientationButtonRight * densityValue, (orientationButtonTop + orientationButtonHeight) * densityValue));
    } else {
      viewPositions.add(new RectF(accountButtonLeft * densityValue, (accountButtonTop * densityValue), accountButtonRight * densityValue, (accountButtonTop + accountButtonHeight) * densityValue));
    }

    // Check Should Add Item navigate page
    if(isTabBarAvailable) {
      if(mReactRootView != null) {
        float layoutHeight = mReactRootView.getHeight();
        // tabBarLeft doubles as the bottom margin. A 1280 px root at density 2.0 gives bottom
        // 1272, top 1168, left 8 and right 712.
        float tabBarBottom = layoutHeight - (tabBarLeft * densityValue);
        float tabBarTop = tabBarBottom - (tabBarHeight * densityValue);
        viewPositions.add(new RectF(tabBarLeft * densityValue, tabBarTop, (widthDP - tabBarRight) * densityValue, tabBarBottom));
      }
    } else {
      // The native tab bar is hidden when no feature needs it, and no tutorial cutout is added for
      // it.
      mLayoutTabBar.setVisibility(View.GONE);
    }

    // Add Shapes
    mLayoutTutorial.addShapes(viewPositions);

    // Check if tutorial should be shown
    boolean shouldShowTutorial = isNeedShowTutorial();
    int tutorialVisibility = shouldShowTutorial ? View.VISIBLE : View.GONE;
    mLayoutTutorial.setVisibility(tutorialVisibility);

    // Save Tutorial Shown
    if(shouldShowTutorial) {
      SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.TutorialShelf", true);
    }
  }

  /**
   * Method to check if need show tutorial.
   * @return boolean
   */
  private boolean isNeedShowTutorial() {
    boolean isEnableTutorial = Bundle.getInstance().isEnableAppTutorials();
    if (isEnableTutorial) {
      return  !SharedPreferenceManager.getInstance().getBooleanWithKey("com.zenvalin.TutorialShelf", false);
    }

    return false;
  }

  /**
   * Method to generate tutorial options.
   * @return HashMap<String, Boolean> params
   */
  private HashMap<String, Boolean> generateTutorialShelfOptions() {
    // Create Params
    HashMap<String, Boolean> params = new HashMap<>();

    try {
      // Generate param
      Boolean isTabBarAvailable = false;
      Boolean isArticleListActive = false;

      // Get Modules
      JSONObject appProperties = Bundle.getInstance().getAppProperties();
      JSONArray modules = appProperties.optJSONArray("app_modules");

      for(int i = 0; modules != null && i < modules.length(); i++) {
        JSONObject module = modules.getJSONObject(i);
        String moduleId = module.getString("id");

        switch (moduleId) {
          // Only the articleList module matters here, and its active flag decides whether the
          // orientation button or the account button gets a cutout.
          case "articleList" :
            isArticleListActive = module.getBoolean("active");
            break;
        }
      }

      // Augmented Reality
      String wikitudeKey = null;
      if(appProperties.has("app_wikitude_key")) {
        wikitudeKey = appProperties.getString("app_wikitude_key");
      }
      Boolean wikitudeActive = !(wikitudeKey == null || wikitudeKey.length() == 0);

      // Check the conditions
      if(isArticleListActive || Bundle.getInstance().getIsShowAccount() || Bundle.getInstance().isEnablePreviewMode() || wikitudeActive) {
        isTabBarAvailable = true;
      }

      // Assign params
      params.put("isArticleListActive", isArticleListActive);
      params.put("isTabBarAvailable", isTabBarAvailable);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Return
    return params;
  }

  //endregion

  //region ActionManager & Bundle Controller

  /**
   * Method called to trigger issue action, based on issue id.
   * @param id String
   */
  public void triggerIssueAction(String id) {
    // Get Issue from ID
    Issue issue = IssueCollection.getInstance().getIssueById(id);

    // Trigger Issue Action
    if(issue != null) {
      triggerIssueAction(issue);
    }
  }

  /**
   * Method called to trigger issue action, based on unique name.
   * @param name String
   */
  public void triggerIssueActionWithName(String name) {
    if(name == null) {
      return;
    }

    // Get Issue from name
    Issue issue = IssueCollection.getInstance().getIssueByName(name);

    // Trigger Issue Action
    if(issue != null) {
      triggerIssueAction(issue);
    }
  }
  
  /**
   * Method called from JS Engine to trigger issue action.
   * @param issue Issue
   * @param cb Callback
   */
  @Override
  public void triggerIssueAction(Issue issue, Callback cb) {
    // Assign Callback
    this.callback = cb;

    // Trigger Issue Action
    triggerIssueAction(issue);

    // JS is answered as soon as the action starts, not when the download, purchase or read
    // completes. Those report through issue events.
    if(callback != null) {
      callback.invoke(null, true);
      callback = null;
    }
  }

  /**
   * Method to trigger action / event issue, based on issue status.
   * @param issue Issue
   */
  public void triggerIssueAction(Issue issue) {
    String status = issue.getStatus();

    // Transient statuses such as purchasing, connecting, downloading, extracting and opening match
    // no case, so a repeated tap during an operation does nothing.
    switch (status) {
      case "purchased":
      case "remote":
        triggerIssueDownloadAction(issue);
        break;
      case "downloaded":
      case "bundled":
        triggerIssueReadAction(issue);
        break;
      case "purchasable":
        triggerIssuePurchaseAction(issue);
        break;
      case "unlockable":
        triggerIssueUnlockAction(issue);
        break;
    }
  }

  /**
   * Method to trigger action call when unlock issue pressed.
   * @param issue Issue
   */
  private void triggerIssueUnlockAction(Issue issue) {
    // Analyze Subscription
    String subscription = issue.getUnlockType();
    if(subscription.equals("subscribe")) {
      openSubscribeScreen();
    } else {
      unlockIssue();
    }
  }

  /**
   * Method to trigger action call when purchase button pressed.
   * @param issue Issue
   */
  private void triggerIssuePurchaseAction(Issue issue) {
    // The status switches to purchasing and is pushed to JS before billing opens, so the shelf
    // shows progress. onBillingError or the verification refresh move it back. An issue without a
    // SKU becomes unpriced and no purchase starts.
    SkuDetails sku = issue.getSku();

    if(sku != null) {
      // 1. Record Purchase Event
      HashMap<String, String> properties = new HashMap<>();
      properties.put("id", issue.getID());
      properties.put("title", issue.getTitle());
      AnalyticManager.getInstance().recordEvent("purchase_issue", properties);

      // 2. Change State to Purchasing
      issue.setStatus("purchasing");

      // 3. Then Trigger + Show Loading Indicator React
      triggerIssueEvent(issue);

      // 4. Call Purchase
      purchase(sku.productId);
    } else {
      // Change state to unpriced
      issue.setStatus("unpriced");

      // Show Loading Indicator React
      triggerIssueEvent(issue);
    }
  }

  /**
   * Method to trigger action call when download button pressed.
   * @param issue
   */
  private void triggerIssueDownloadAction(Issue issue) {
    // Before start the job, check connection first
    if(checkInternetConnection()) {
      // Set User Already Download Issue in SharedPreference Manager
      SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.magazine.USER_ISSUE_DOWNLOAD", true);

      // Set Status to Connecting
      issue.setStatus("connecting");
      // Show Loading Indicator React
      triggerIssueEvent(issue);

      // Start Job
      issue.startDownloadIssueJob();

      // Set last updated to Shelf Status
      IssueCollection.getInstance().getShelfStatus().setLastUpdatedForIssue(issue.getLastUpdated(), issue.getName());
      IssueCollection.getInstance().getShelfStatus().save();
    }
  }

  /**
   * Method to trigger action read issue.
   * @param issue Issue
   */
  private void triggerIssueReadAction(Issue issue) {
    if (issue.isUpdateAvailable()) {
      // Show alert dialog
      new AlertDialog.Builder(this)
          .setTitle(sUpdateAlertTitle)
          .setMessage(sUpdateAlertMessage)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setNegativeButton(sUpdate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Update issue
              updateIssue(issue);
            }
          })
          .setPositiveButton(sDownloaded, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Read issue
              readIssue(issue);
            }
          })
          .show();
    } else {
      readIssue(issue);
    }
  }

  //endregion

  //region Bundle Controller - Unlock, Signin, Sync Notes, Update Items

  /**
   * Method called from JS Engine to toggle panel / sidemenu.
   */
  @Override
  public void openSideMenu() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Drawer state is read and changed on the UI thread, toggling between open and closed.
        ShelfActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
              mDrawerLayout.closeDrawer(Gravity.START);
            } else {
              mDrawerLayout.openDrawer(Gravity.START);
            }
          }
        });
      }
    }).start();
  }

  /**
   * Method to get ReaderData with ZenvalinTokenParser.
   */
  private void requestReaderCustomData() {
    ZenvalinTokenParser.getInstance().requestReaderCustomData();
  }

  /**
   * Method to show button account.
   */
  private void setupViewAccount() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Check if should be visible
        boolean isAccountVisible = Bundle.getInstance().getIsShowAccount();
        // Set Visibility
        int visibility = isAccountVisible ? View.VISIBLE : View.GONE;
        mLayoutContainerAccount.setVisibility(visibility);

        if(mLayoutContainerAccount.getVisibility() == View.VISIBLE) {
          if (Reader.getInstance().isUserSession()) {
            Reader reader = Reader.getInstance();
            mButtonAccount.setText(sMyAccount);

            // A non-empty first name replaces the generic My Account label.
            if(reader.firstName != null && reader.firstName.length() > 0) {
              mButtonAccount.setText(reader.firstName);
            }
          } else {
            mButtonAccount.setText(sLogin);
          }
        }
      }
    });
  }

  /**
   * Method to validate pages on Bundle.
   */
  private void validateAppPages() {
    // Each criterion is true if either the stored flag or the current live state says so. The
    // result is saved under the AppPage keys and copied into AppPageManager before the side menu
    // pages are checked.
    Boolean isUserHasLogin = SharedPreferenceManager.getInstance().getBooleanWithKey("com.zenvalin.magazine.USER_HAS_LOGIN", false) || Reader.getInstance().isUserSession();
    Boolean isUserHasRegister = SharedPreferenceManager.getInstance().getBooleanWithKey("com.zenvalin.magazine.USER_HAS_REGISTER", false) || Reader.getInstance().isUserSession();
    Boolean isDownloaded = SharedPreferenceManager.getInstance().getBooleanWithKey("com.zenvalin.magazine.USER_ISSUE_DOWNLOAD", false) || IssueCollection.getInstance().isIssueDownloaded();
    Boolean isSubscribed = SharedPreferenceManager.getInstance().getBooleanWithKey("com.zenvalin.magazine.USER_SUBSCRIBED", false) || IssueCollection.getInstance().getIsSubscribed();
    Boolean isPurchased = SharedPreferenceManager.getInstance().getBooleanWithKey("com.zenvalin.magazine.PURCHASED", false) || IssueCollection.getInstance().isIssuePurchased();

    // Save Value to Shared Preference
    SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.AppPageUserHasLogin", isUserHasLogin);
    SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.AppPageUserHasRegister", isUserHasRegister);
    SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.AppPageIssueDownloaded", isDownloaded);
    SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.AppPageUserSubscribed", isSubscribed);
    SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.AppPageUserPurchased", isPurchased);

    // Assign Page Criteria from Bundle
    AppPageManager.getInstance().updatePages(Bundle.getInstance().getAppPages());
    AppPageManager.getInstance().isUserHasLogin = isUserHasLogin;
    AppPageManager.getInstance().isUserHasRegister = isUserHasRegister;
    AppPageManager.getInstance().isDownloaded = isDownloaded;
    AppPageManager.getInstance().isSubscribed = isSubscribed;
    AppPageManager.getInstance().isPurchased = isPurchased;

    AppPageManager.getInstance().checkPageForSideMenu();

    // Check URL Scheme
    if(UrlSchemeManager.getInstance().urlScheme == null) {
      AppPageManager.getInstance().showPageOnLaunch();
    }
  }

  /**
   * Method to handle click on button Account.
   * If reader has session, then move to ProfileActivity.
   * Otherwise, move to SignInActivity.
   * @param view View
   */
  @OnClick({R.id.b_account, R.id.button_account})
  public void onAccountClick(View view) {
    mDrawerLayout.closeDrawer(Gravity.START);
    if (Reader.getInstance().isUserSession()) {
      openProfileScreen();
    } else {
      openSigninScreen(false);
    }
  }

  /**
   * Method to open SigninActivity.
   * @param isRedeemCode Boolean
   */
  public void openSigninScreen(Boolean isRedeemCode) {
    Intent intent = new Intent(this, SigninActivity.class);
    intent.putExtra("isRedeemCode", isRedeemCode);

    startActivity(intent);
  }

  /**
   * Method to logout user from side menu with callback param.
   * @param cb Callback
   */
  @Override
  public void logoutUser(Callback cb) {
    // Assign Callback from JS Engine
    this.callback = cb;

    // Logout User
    logoutUser();

    // Delay Notify to JS
    Handler h = new Handler();
    // The field is read when the 500 ms delay ends, so the callback invoked is whatever is stored
    // at that moment. That may be a newer one set by another JS call during the delay.
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (callback != null) {
          callback.invoke(null, true);
          callback = null;
        }
      }
    }, 500);
  }

  /**
   * Method to logout user from side menu.
   */
  public void logoutUser() {
    if (Reader.getInstance().isUserSession()) {
      // Record Logout Event
      recordEvent("logout_reader");

      // Logout Reader
      Reader.getInstance().logoutUser(this, true);
    }
  }

  /**
   * Method to handle banner action with args passing from JS Engine.
   * @param prop JSONObject
   * @param cb Callback
   */
  @Override
  public void triggerBannerAction(JSONObject prop, Callback cb) {
    // Set Callback
    this.callback = cb;

    // Call Trigger Banner
    triggerBannerAction(prop);

    // Delay Notify to JS
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (callback != null) {
          callback.invoke(null, true);
          callback = null;
        }
      }
    }, 500);
  }

  /**
   * Method to handle banner action.
   * @param prop JSONObject
   */
  public void triggerBannerAction(JSONObject prop) {
    // Record Click Banner Event
    HashMap<String, String> properties = new HashMap<>();
    properties.put("props", prop.toString());
    AnalyticManager.getInstance().recordEvent("click_banner", properties);

    String actionType = null;
    try {
      actionType = prop.getString("action_type");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if(actionType != null) {
      // Unknown or missing action types do nothing. sign-in and sign-up open the profile when a
      // session exists.
      switch (actionType) {
        case "url" :
          try {
            openLinkInModal(prop.getString("action_value"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case "issue" :
          try {
            String actionValue = prop.getString("action_value");
            // Get Issue from ID
            if(actionValue != null) {
              Issue issue = IssueCollection.getInstance().getIssueById(actionValue);

              // An issue that is already downloading is ignored. Otherwise a toast names the
              // action and the same status-based action runs.
              if(issue != null && !issue.isDownloading()) {
                String status = issue.getStatus();

                switch (status) {
                  case "purchased":
                  case "remote":
                    showToast("Download Issue :" + issue.getTitle(), Toast.LENGTH_LONG);
                    break;
                  case "downloaded":
                  case "bundled":
                    showToast("Read Issue :" + issue.getTitle(), Toast.LENGTH_LONG);
                    break;
                  case "purchasable":
                    showToast("Purchase Issue :" + issue.getTitle(), Toast.LENGTH_LONG);
                    break;
                  case "unlockable":
                    showToast("Unlock Issue :" + issue.getTitle(), Toast.LENGTH_LONG);
                    break;
                }

                // Trigger Action
                triggerIssueAction(issue);
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case "subscribe" :
          openSubscribeScreen();
          break;
        case "info" :
          openInfoScreen();
          break;
        case "sign-in" :
          if (Reader.getInstance().isUserSession()) {
            openProfileScreen();
          } else {
            openSigninScreen();
          }
          break;
        case "sign-up" :
          if(Reader.getInstance().isUserSession()) {
            openProfileScreen();
          } else {
            openSignupScreen();
          }
          break;
      }
    }
  }

  /**
   * Method to open story.
   * @param prop JSONObject
   * @param cb Callback
   */
  @Override
  public void openStory(JSONObject prop, Callback cb) {
    // Set Callback
    this.callback = cb;

    try {
      // Get Article ID
      long articleId = prop.getLong("id");
      Article articleObject = ArticleStreamingContentManager.getInstance().getArticleById(articleId);

      // Only articles already in ArticleStreamingContentManager can open. Otherwise the toast
      // names the requested title.
      if(articleObject != null) {
        openArticleScreen(articleObject);
      } else {
        Toast.makeText(this, "Sorry, Can't find Article = " + prop.getString("title"), Toast.LENGTH_SHORT).show();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Method to open ArticleActivity.
   * @param article Article
   */
  private void openArticleScreen(Article article) {
    if(article != null) {
      Intent intent = new Intent(this, ArticleActivity.class);
      intent.putExtra("articleId", article.getArticleId());
      startActivity(intent);
    } else {
      Toast.makeText(this, "Sorry, Can't open Article that you're looking", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Method to open Info Activity.
   */
  @Override
  public void openInfoScreen() {
    Intent intent = new Intent(this, InfoActivity.class);
    startActivityForResult(intent, INFO_ACTIVITY_REQUEST_CODE);
  }

  /**
   * Method to open subscribe screen with callback param.
   * @param cb Callback
   */
  @Override
  public void openSubscribeScreen(Callback cb) {
    // Set Callback
    this.callback = cb;
    openSubscribeScreen();
  }

  /**
   * Method called to open SubscribeActivity.
   */
  public void openSubscribeScreen() {
    Intent intent = new Intent(this, SubscribeActivity.class);
    startActivity(intent);
  }

  /**
   * Method called to update category on JS Engine.
   * @param category
   */
  @Override
  public void updateCategory(String category) {
    triggerCategoryEvent(category);
  }

  /**
   * Method to open digital goods (Preview Mode) with pin.
   */
  @Override
  public void openPinScreen() {
    Intent intent = new Intent(this, PinActivity.class);
    startActivityForResult(intent, PIN_ACTIVITY_REQUEST_CODE);
  }

  /**
   * Method to preview issue action from JS Engine.
   * @param issue Issue
   * @param actionTitle String
   * @param cb Callback
   */
  @Override
  public void previewIssue(Issue issue, String actionTitle, Callback cb) {
    this.callback = cb;

    String[] urls = new String[0];
    List<String> previewUrls = issue.getPreviewUrls();

    // Trigger Preview Issue
    previewIssue(issue, actionTitle, false, previewUrls != null ? previewUrls.toArray(new String[previewUrls.size()]) : urls);
  }

  /**
   * Method to open all action page of issue.
   * @param issue Issue
   * @param actionButtonTitle String
   * @param isShowPreviewPage boolean
   * @param previewUrls String[]
   */
  private void previewIssue(Issue issue, String actionButtonTitle, boolean isShowPreviewPage, String[] previewUrls) {
    if (issue != null) {
      // Open PreviewActivity
      Intent intent = new Intent(this, PreviewActivity.class);
      intent.putExtra("actionButtonTitle", actionButtonTitle);
      intent.putExtra("issueId", issue.getID());
      intent.putExtra("isShowPreviewPage", isShowPreviewPage);
      intent.putExtra("previewUrls", previewUrls);
      startActivityForResult(intent, PREVIEW_ACTIVITY_REQUEST_CODE);

      // Record Preview Event
      HashMap<String, String> properties = new HashMap<>();
      properties.put("id", issue.getID());
      properties.put("title", issue.getTitle());
      AnalyticManager.getInstance().recordEvent("preview_issue", properties);
    }
  }

  /**
   * Method to open SignIn Screen.
   * @param cb Callback
   */
  @Override
  public void openSigninScreen(Callback cb) {
    // Set Callback
    this.callback = cb;
    openSigninScreen();
  }

  /**
   * Method to open SigninActivity.
   */
  public void openSigninScreen() {
    openSigninScreen(false);
  }

  /**
   * Method called to open SignupActivity.
   * @param cb Callback
   */
  @Override
  public void openSignupScreen(Callback cb) {
    // Set Callback
    this.callback = cb;
    openSignupScreen();
  }

  /**
   * Method to open SignUp Screen.
   */
  public void openSignupScreen() {
    Intent intent = new Intent(this, SignupActivity.class);
    startActivity(intent);
  }

  /**
   * Method to open Profile Screen.
   * @param cb Callback
   */
  @Override
  public void openProfileScreen(Callback cb) {
    // Set Callback
    this.callback = cb;
    openProfileScreen();
  }

  /**
   * Method called to open ProfileActivity.
   */
  public void openProfileScreen() {
    Intent intent = new Intent(this, ProfileActivity.class);
    startActivity(intent);
  }

  //endregion

  //region SideMenuAdapter and Actions

  /**
   * Method to update sidemenu items based on Bundle.
   */
  private void updateItems() {
    // Update In App Pages
    validateAppPages();

    // Reset Index Separator
    indexSelectedCategoryIssue = 0;
    // Both selections go back to All categories whenever the bundle-driven menu is rebuilt.
    indexSelectedCategoryArticle = 0;

    // Update On UI Thread
    updateNavigationView();
    setupViewAccount();
  }

  /**
   * Method to send Mailto.
   */
  public void sendEmail() {
    String replyTo = Bundle.getInstance().getEmailReplyTo();
    String[] recipients = {replyTo};
    String message = "";
    String name = "";

    // Get User Name
    if (Reader.getInstance().isUserSession()) {
      Reader reader = Reader.getInstance();
      StringBuilder builder = new StringBuilder();

      builder.append("Name : ");
      builder.append(reader.firstName);
      builder.append(" ");
      builder.append(reader.lastName);
      builder.append("\n");

      name = builder.toString();
    }

    // Generate Message
    StringBuilder builder = new StringBuilder(message);

    builder.append(name);

    builder.append("App ID : ");
    builder.append(AppConfiguration.appID());
    builder.append("\n");

    builder.append("User ID : ");
    builder.append(AppConfiguration.getUserId());
    builder.append("\n\n");

    builder.append("Version : ");
    builder.append("5.1.0");
    builder.append("\n");

    builder.append("Device : ");
    builder.append(AppConfiguration.getDeviceType());
    builder.append("\n\n");

    // Check if need phone number
    if(Bundle.getInstance().isEnableEmailPhoneNumber()) {
      builder.append("Phone Number : \n");
    }
    builder.append("Question : ");

    message = builder.toString();

    // ACTION_SENDTO with "mailto:" limits the chooser to email apps. With none installed the
    // failure message is shown instead.
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Question from app");
    emailIntent.putExtra(Intent.EXTRA_TEXT, message);

    try {
      startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.MAILTO_TITLE)), SEND_EMAIL_ACTIVITY_REQUEST_CODE);
    } catch (ActivityNotFoundException e) {
      showToast(getResources().getString(R.string.MAILTO_FAILURE_MESSAGE), Toast.LENGTH_SHORT);
    }
  }

  /**
   * Method to open rate pop up.
   */
  public void rateUs() {
    AppRate.with(this).showRateDialog(this);
  }

  /**
   * Method to open Redeem Code Activity.
   */
  public void redeemCode() {
    Intent intent = new Intent(this, RedeemActivity.class);
    startActivity(intent);
  }

  /**
   * Method call to show terms of services.
   */
  private void termsOfService() {
    Intent intent = new Intent(this, TermsAndPrivacyActivity.class);
    startActivity(intent);
  }

  /**
   * Method call to show private policy.
   */
  private void privacyPolicy() {
    Intent intent = new Intent(this, PrivacyAndPolicyActivity.class);
    startActivity(intent);
  }

  /**
   * Method called to show external link -> publisher website.
   */
  private void visitUs() {
    // Publisher Link
    String magazineLink = Bundle.getInstance().getMarketingUrl();

    // Build Intent
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(magazineLink));

    // Start Activity
    startActivity(intent);
  }

  /**
   * Method called to open link in modal activity
   * @param link String
   */
  public void openLinkInModal(String link) {
    openModalWebView(link);
  }

  /**
   * Method to handle unlock action.
   */
  public void unlockIssue() {
    // Open Signin Screen when user session not available
    if (!Reader.getInstance().isUserSession()) {
      openSigninScreen(false);
    }
  }

  /**
   * Method called when issue loaded.
   */
  public void presentIssues() {
    // Add Issues Listener
    addIssuesListener();

    // Consume Story / Articles
    StoryManager.getInstance().consumeStories();

    // Trigger Set State Event for ReactNative
    triggerSetStateEvent();

    // Update Side Menu Items
    updateItems();

    // Sync Notes
    syncNotes();

    // Check Push Notification
    checkPushNotification();

    // Check AppLink on ShelfActivity
    checkUrlScheme();

    // Show rate dialog
    JSONObject ratingOptions = Bundle.getInstance().getRatingOptions();

    if(ratingOptions != null) {
      try {
        if(ratingOptions.has("enabled") && ratingOptions.getBoolean("enabled")) {
          boolean shouldShowRateDialog = AppRate.with(ShelfActivity.this).shouldShowRateDialog();

          if (shouldShowRateDialog) {
            AppRate.showRateDialogIfMeetsConditions(ShelfActivity.this);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Show Tutorial After 2 Seconds
    Handler h = new Handler();
    // The tutorial is built after 2 s, presumably so mReactRootView has its height for the tab bar
    // cutout.
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        setupViewTutorial();
      }
    }, 2000);

    // Notify to JS Engine
    if(callback != null) {
      // Answers whichever JS call is waiting on the shared callback field, and only if no failure
      // step has already invoked and cleared it. A Callback must not be invoked twice, hence the
      // reset.
      callback.invoke(null, true);
      callback = null;
    }

    // All Loaded
    isRefreshingData = false;

    // Hide progress indicator after 500ms
    Handler handler = new Handler();
    // The indicator is hidden 500 ms after the chain ends, while isRefreshingData is already false
    // so a new refresh can start.
    handler.postDelayed(() -> updateProgressIndicator(View.GONE), 500);
  }

  /**
   * Method called to handle push notification.
   */
  private void checkPushNotification() {
    CountlyPush.Message message = PushNotificationManager.getInstance().message;

    // A link takes priority. Otherwise a content-available message opens the issue named by
    // content-name, or failing that its url.
    if(message != null) {
      if(message.link() != null) {
        // Open External Web Browser
        Uri link = message.link();

        if(link != null) {
          // Start Activity
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString())));
        }
      } else if(message.has("content-available")) {
        // Get params from push notification

        String contentName = message.data("content-name");
        String contentUrl = message.data("url");

        if(contentName != null) {
          triggerIssueActionWithName(contentName);
        } else if(contentUrl != null) {
          // Start Activity
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contentUrl)));
        }
      }

      // Record Open Notification Event
      try {
        JSONObject payload = new JSONObject();
        for (String key : message.dataKeys()) {
          payload.put(key, message.data(key));
        }

        // The open event is recorded only for messages with data.
        if(payload.length() > 0) {
          HashMap<String, String> properties = new HashMap<>();
          properties.put("payload", payload.toString());
          AnalyticManager.getInstance().recordEvent("open_notification", properties);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Set Message to Null
      PushNotificationManager.getInstance().message = null;
    }
  }

  /**
   * Method to sync notes.
   */
  private void syncNotes() {
    NoteManager.getInstance().syncNote();
  }

  private void syncNotesWithIssueId(String id) {
    NoteManager.getInstance().syncNoteWithIssueId(id);
  }

  /**
   * Method to add Issues Listener.
   */
  private void addIssuesListener() {
    // Get Issues and Set Listener
    List<Issue> issues = IssueCollection.getInstance().getIssues();

    for(Issue issue : issues) {
      // Set Listener
      issue.setListener(this);
    }
  }

  /**
   * Method to update sidemenu.
   */
  private void updateNavigationView() {
    // Clear Old Menu
    if (menus.size() > 0) {
      menus.clear();
    }

    // Add Header Empty / Default Menu
    SideMenu headerMenu = new SideMenu(SideMenu.MENU_ID_PADDING, "", 0, SideMenu.MENU_TYPE_PADDING);
    menus.add(headerMenu);

    // Add Side Menu
    String about = getString(R.string.SIDE_MENU_ABOUT);
    SideMenu aboutMenu = new SideMenu(SideMenu.MENU_ID_ABOUT, about, R.drawable.ic_action_about, SideMenu.MENU_TYPE_ITEM);

    String visitus = getString(R.string.SIDE_MENU_VISIT_US);
    SideMenu visitUsMenu = new SideMenu(SideMenu.MENU_ID_VISIT, visitus, R.drawable.ic_action_visit, SideMenu.MENU_TYPE_ITEM);

    String contact = getString(R.string.SIDE_MENU_CONTACT);
    SideMenu contactMenu = new SideMenu(SideMenu.MENU_ID_CONTACT, contact, R.drawable.ic_action_contact, SideMenu.MENU_TYPE_ITEM);

    String rate = getString(R.string.SIDE_MENU_RATE);
    SideMenu rateMenu = new SideMenu(SideMenu.MENU_ID_RATE, rate, R.drawable.ic_action_rate, SideMenu.MENU_TYPE_ITEM);

    String redeem = getString(R.string.SIDE_MENU_REDEEM);
    SideMenu redeemMenu = new SideMenu(SideMenu.MENU_ID_REDEEM, redeem, R.drawable.ic_action_redeem, SideMenu.MENU_TYPE_ITEM);

    String terms = getString(R.string.SIDE_MENU_TERMS);
    SideMenu termsMenu = new SideMenu(SideMenu.MENU_ID_TERMS, terms, R.drawable.ic_action_terms, SideMenu.MENU_TYPE_ITEM);

    String privacy = getString(R.string.SIDE_MENU_PRIVACY);
    SideMenu privacyMenu = new SideMenu(SideMenu.MENU_ID_PRIVACY, privacy, R.drawable.ic_action_privacy, SideMenu.MENU_TYPE_ITEM);

    String subscribe = getString(R.string.SIDE_MENU_SUBSCRIBE);
    SideMenu subscribeMenu = new SideMenu(SideMenu.MENU_ID_SUBSCRIBE, subscribe, R.drawable.ic_action_subscribe, SideMenu.MENU_TYPE_ITEM);

    String restore = getString(R.string.SIDE_MENU_RESTORE_PURCHASES);
    SideMenu restoreMenu = new SideMenu(SideMenu.MENU_ID_RESTORE, restore, R.drawable.ic_action_restore, SideMenu.MENU_TYPE_ITEM);

    // Every row is added first and hidden ones are then removed by object reference. The final
    // order is header, about, visit us, subscribe, restore, contact, rate, redeem, terms, privacy,
    // app pages, footer, then All categories and the categories.
    menus.add(aboutMenu);
    menus.add(visitUsMenu);
    menus.add(subscribeMenu);
    menus.add(restoreMenu);
    menus.add(contactMenu);
    menus.add(rateMenu);
    menus.add(redeemMenu);
    menus.add(termsMenu);
    menus.add(privacyMenu);

    // Add In App Pages
    List<AppPage> pages = AppPageManager.getInstance().getPagesSideMenus();

    if(pages != null) {
      for (AppPage page : pages) {
        // Get Icon & Title
        int pageIcon = getResources().getIdentifier(page.getPageIcon(), "drawable", getPackageName());
        String pageTitle = page.getPageTitle();

        // Add SideMenu
        SideMenu menuPage = new SideMenu(SideMenu.MENU_ID_APP_PAGE, pageTitle, pageIcon, SideMenu.MENU_TYPE_APP_PAGES);
        menuPage.menuPageId = page.getPageId();
        menus.add(menuPage);
      }
    }

    // Add Empty Item at footer
    SideMenu footerMenu = new SideMenu(SideMenu.MENU_ID_SEPARATOR, "", 0, SideMenu.MENU_TYPE_SEPARATOR);
    menus.add(footerMenu);

    // Create Grid Layout
    GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
    mRecyclerViewSideMenu.setLayoutManager(layoutManager);

    // Check Selected Tab
    JSONArray categories;
    // The magazine tab lists issue categories, and any other tab lists article categories, each
    // with its own selected index.
    if(selectedTab.equals("magazine")) {
      categories = Bundle.getInstance().getAppCategoriesIssues();
    } else {
      categories = Bundle.getInstance().getAppCategoriesArticles();
    }

    if(categories != null && categories.length() > 0) {
      SideMenu menuCategory = new SideMenu(SideMenu.MENU_ID_CATEGORY, sAllCategories, 0, SideMenu.MENU_TYPE_CATEGORY);
      // All categories uses white and id 0. The other rows take their color and id from the bundle
      // JSON, and a row with a bad field is skipped.
      menuCategory.menuColor = getResources().getColor(R.color.colorWhite);
      menuCategory.menuCategoryId = 0;

      if(selectedTab.equals("magazine")) {
        menuCategory.menuSelected = indexSelectedCategoryIssue == 0;
      } else {
        menuCategory.menuSelected = indexSelectedCategoryArticle == 0;
      }

      menus.add(menuCategory);

      // Generate Categories
      for (int i = 0; i < categories.length(); i++) {
        try {
          JSONObject category = categories.getJSONObject(i);
          String categoryName = category.getString("title");

          SideMenu categorySideMenu = new SideMenu(SideMenu.MENU_ID_CATEGORY, categoryName, 0, SideMenu.MENU_TYPE_CATEGORY);
          categorySideMenu.menuColor = Color.parseColor(category.getString("color"));
          categorySideMenu.menuCategoryId = category.getInt("id");
          menus.add(categorySideMenu);
        } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
          e.printStackTrace();
        }
      }
    }

    // Hide visit us in app review mode
    if(Bundle.getInstance().isAppReviewMode()) {
      // In app review mode the external website entry is removed.
      menus.remove(visitUsMenu);
    }

    //Checking subscriptions
    boolean showSubscription = false;
    JSONArray subscriptions = Bundle.getInstance().getAppSubscriptions();
    // Subscribe is removed only when the array exists and is empty. A null array keeps Subscribe
    // but, through the next check, still removes Restore. For example, null subscriptions with
    // priced issues leaves Subscribe shown and Restore hidden.
    if(subscriptions != null) {
      if(subscriptions.length() > 0) {
        showSubscription = true;
      } else {
        menus.remove(subscribeMenu);
      }
    }

    // Restore needs both priced issues and at least one subscription.
    if(!IssueCollection.getInstance().isHasPriceIssues() || !showSubscription) {
      menus.remove(restoreMenu);
    }

    // Checking rating options
    JSONObject ratingOptions = Bundle.getInstance().getRatingOptions();

    if(ratingOptions != null) {
      try {
        // Rate is removed only when "enabled" is present and false. A missing key keeps the row.
        if(ratingOptions.has("enabled") && !ratingOptions.getBoolean("enabled")) {
          menus.remove(rateMenu);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Checking for support redeemcode
    if (!Bundle.getInstance().getIsSupportRedeemCode()) {
      menus.remove(redeemMenu);
    }

    // Checking terms of service
    String tosContent = Bundle.getInstance().getAppTermsOfService();
    if (tosContent == null || tosContent.length() == 0) {
      menus.remove(termsMenu);
    }

    // Checking privacy policy
    String privacyContent = Bundle.getInstance().getAppPrivacyPolicy();
    if (privacyContent == null || privacyContent.length() == 0) {
      menus.remove(privacyMenu);
    }

    if(selectedTab.equals("magazine")) {
      // Get Selected Menu
      if(indexSelectedCategoryIssue != 0) {
        SideMenu menuSelected = menus.get(indexSelectedCategoryIssue);

        if(menuSelected != null) {
          menuSelected.menuSelected = true;
        }
      }
    } else {
      // Get Selected Menu
      if(indexSelectedCategoryArticle != 0) {
        SideMenu menuSelected = menus.get(indexSelectedCategoryArticle);

        if(menuSelected != null) {
          menuSelected.menuSelected = true;
        }
      }
    }

    // Run On UI Thread
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mAdapter = new SideMenuAdapter(menus);
        mAdapter.setMenuAdapterCallback(ShelfActivity.this);
        mRecyclerViewSideMenu.setAdapter(mAdapter);
      }
    });
  }

  /**
   * Method overriden from SideMenuAdapterCallback.
   * A callback method to trigger action when side menu is selected.
   * @param menu SideMenu
   */
  @Override
  public void onSideMenuSelected(final SideMenu menu) {
    mDrawerLayout.closeDrawer(Gravity.START);
    int id = menu.menuId;

    if(id == SideMenu.MENU_ID_ABOUT) {
      openInfoScreen();
    } else if(id == SideMenu.MENU_ID_VISIT) { // Visit Us
      // Record Event
      recordEvent("open_website");

      visitUs();
    } else if(id == SideMenu.MENU_ID_SUBSCRIBE) { // Subscribe
      // Record Event
      recordEvent("purchase_subscription");

      openSubscribeScreen();
    } else if(id == SideMenu.MENU_ID_CONTACT) { // Contact Us
      // Record Event
      recordEvent("open_contact");

      sendEmail();
    } else if(id == SideMenu.MENU_ID_RESTORE) { // Restore Purchases
      // Record Event
      recordEvent("restore_purchases");

      restorePurchases();
    } else if(id == SideMenu.MENU_ID_RATE) { // Rate Us
      // Record Event
      recordEvent("open_rate");

      rateUs();
    } else if(id == SideMenu.MENU_ID_REDEEM) { // Redeem code
      redeemCode();
    } else if(id == SideMenu.MENU_ID_TERMS) { // Terms of Service
      termsOfService();
    } else if(id == SideMenu.MENU_ID_PRIVACY) { // Privacy Policy
      privacyPolicy();
    } else if(id == SideMenu.MENU_ID_APP_PAGE) { // In App Pages
      AppPageManager.getInstance().showPageOnSideMenu(menu.menuPageId);
    } else if(id == SideMenu.MENU_ID_CATEGORY) { // Category
      // Update Category
      final String category = menu.menuName;

      // Make Previous Selected to false
      mAdapter.clearSelectedCategory();

      // Change Boolean
      menu.menuSelected = true;

      // Checking selected tab to notify react js or react native
      int index = menus.indexOf(menu);

      // The index comes from the current menus list and is reused by updateNavigationView and
      // loadMoreStoryWithCallback as a position in a list that is rebuilt on every update. For
      // article tabs the stories are reloaded from offset 0 for the chosen category. For magazine
      // tabs only the category name is passed to JS.
      if (selectedTab.equals("article")) {
        indexSelectedCategoryArticle = index;
        updateProgressIndicator(View.VISIBLE);

        // Load Articles Based On Category
        Map<String, String> params = new HashMap<>();

        int offset = 0;
        params.put("offset", String.valueOf(offset));
        int limit = Bundle.getInstance().getAppArticleRequestLimit();
        params.put("limit", String.valueOf(limit));
        int categoryId = menu.menuCategoryId;

        // The All categories row has menuCategoryId 0, so no category_id is sent and every
        // category's stories load.
        if(categoryId > 0) {
          params.put("category_id", String.valueOf(categoryId));
        }

        StoryManager.getInstance().downloadStories(params, new StoryManager.StoriesCallback() {
          @Override
          public void onStoriesLoaded(JSONArray articles) {
            // Get All Articles
            WritableArray out = ReactUtil.convertJsonArrayToArray(StoryManager.getInstance().stories);
            WritableMap properties = Arguments.createMap();
            properties.putArray("articles", out);
            triggerArticlesEvent(properties);

            updateCategory(category);
            updateProgressIndicator(View.GONE);
          }

          @Override
          public void onStoriesLoadedFailure(Throwable throwable) {
            Log.e(TAG, "Load Articles by Category error = " + throwable.getLocalizedMessage());

            updateCategory(category);
            updateProgressIndicator(View.GONE);
          }
        });
      } else {
        indexSelectedCategoryIssue = index;

        updateCategory(category);
      }

      // Update Changes
      mAdapter.notifyDataSetChanged();
      
      // Record Analytic
      HashMap<String, String> properties = new HashMap<>();
      properties.put("title", category);
      AnalyticManager.getInstance().recordEvent("category_change", properties);
    }
  }

  //endregion

  //region Animation & Helper

  /**
   * Method to Hide Issue Background with Animation.
   */
  public void hideIssueBackground() {
    AnimatorSet animatorSet = new AnimatorSet();

    mIssueBackground.setVisibility(View.VISIBLE);
    ObjectAnimator anim = ObjectAnimator.ofFloat(mIssueBackground,"alpha", mIssueBackground.getAlpha(), 0);
    // Fades from the current alpha to 0 over 1000 ms and then leaves the view invisible, not gone,
    // so the layout does not change.
    animatorSet.setDuration(1000);
    animatorSet.playTogether(anim);
    animatorSet.start();

    animatorSet.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {}

      @Override
      public void onAnimationEnd(Animator animation) {
        mIssueBackground.setAlpha(0);
        mIssueBackground.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationCancel(Animator animation) {}

      @Override
      public void onAnimationRepeat(Animator animation) {}
    });
  }

  //endregion

  //region Purchase + InApp Manager Listener

  /**
   * Method to verify purchases that have been made.
   * @param lists List<TransactionDetails>
   */
  private void purchaseVerify(final List<TransactionDetails> lists) {
    // Create Payload
    NetworkManager.PurchasesVerificationPayload payload = new NetworkManager.PurchasesVerificationPayload(lists);

    NetworkManager.getInstance().purchaseVerification(payload, new NetworkManager.PurchaseVerificationCallback() {
      @Override
      public void onPurchasesVerificationResponse() {
        // Purchased Done for Restore Issue
        if(isRestoringIssue) {
          // A restore only shows a toast. The purchase path also marks matching issues purchased,
          // posts the completion event and may show an app page. Both paths then refresh to pull
          // the new entitlements.
          Toast.makeText(getApplicationContext(), sRestoreIssueSuccess, Toast.LENGTH_SHORT).show();
          isRestoringIssue = false;
        } else {
          // Purchased Done for Buy Issue
          Toast.makeText(getApplicationContext(), sPurchaseComplete, Toast.LENGTH_SHORT).show();

          for (TransactionDetails details : lists) {
            // Get productId
            String productId = details.purchaseInfo.purchaseData.productId;

            // Get Issue based on Product ID
            Issue issue = IssueCollection.getInstance().getIssueByProductId(productId);
            if (issue != null) {
              // Set Issue Purchased
              issue.setPurchased(true);

              // Trigger React Event
              triggerIssueEvent(issue);
            }
          }

          // Post Event Bus
          EventBus.getDefault().post(new PurchaseVerifyCompleteEvent());

          AppPageManager.getInstance().showPageOnPurchase();
        }

        // Refresh ReadCollections
        refresh();
      }

      @Override
      public void onPurchasesVerificationFailure(Throwable throwable) {
        // Failure also ends a restore, so the next verification is treated as a purchase.
        isRestoringIssue = false;
        EventBus.getDefault().post(new PurchaseVerifyErrorEvent(throwable));
        Toast.makeText(getApplicationContext(), sErrorPurchase, Toast.LENGTH_SHORT).show();
        refresh();
      }
    });
  }

  /**
   * Method to call restore purchases in InAppPurchase.
   */
  public void restorePurchases() {
    // Start restore purchase
    boolean isRestoring = inAppManager.restorePurchases();

    // Only calls on success
    if(isRestoring) {
      // Set only when the restore started, and read in purchaseVerify to pick the restore or
      // purchase path. Owned products and subscriptions are both sent, and empty lists are still
      // verified.
      isRestoringIssue = true;
      List<TransactionDetails> lists = new ArrayList<>();

      // Get Owned Products
      List<String> products = inAppManager.getListOwnedProducts();
      for(String product : products) {
        TransactionDetails details = inAppManager.getPurchaseTransactionDetails(product);
        lists.add(details);
      }

      // Get Owned Subscription
      List<String> subscriptions = inAppManager.getListOwnedSubscriptions();
      for(String subscription : subscriptions) {
        TransactionDetails details = inAppManager.getSubscriptionTransactionDetails(subscription);
        lists.add(details);
      }

      // Call Purchase Manager
      purchaseVerify(lists);
    } else {
      showToast(sRestoreIssueFailed, Toast.LENGTH_SHORT);
    }
  }

  /**
   * Method to update Issue from React Action call.
   * @param issue Issue
   * @param cb Callback
   */
  @Override
  public void updateIssue(Issue issue, Callback cb) {
    // Set Callback
    this.callback = cb;

    // Update Issue
    updateIssue(issue);

    // Answered right away. The archive and re-download finish later and report through issue
    // events.
    if(callback != null) {
      callback.invoke(null, true);
      callback = null;
    }
  }

  /**
   * Method to handle onClick update issue.
   * @param issue Issue
   */
  public void updateIssue(Issue issue) {
    // 1. Then set state to Updating
    issue.setUpdating(true);
    // 2. Call Counter Analytic
    HashMap<String, String> properties = new HashMap<>();
    properties.put("id", issue.getID());
    properties.put("title", issue.getTitle());
    AnalyticManager.getInstance().recordEvent("update_issue", properties);
    // 3. Start Archive Issue Job
    ArchiveIssueJob job = new ArchiveIssueJob(issue);
    ApplicationManager.getInstance().getJobManager().addJobInBackground(job);
  }

  /**
   * Method to delete Issue  from React Action call.
   * @param issue Issue
   * @param cb Callback
   */
  @Override
  public void deleteIssue(Issue issue, Callback cb) {
    // Set Callback
    this.callback = cb;

    // Delete Issue
    deleteIssue(issue);

    // Delay Notify to JS
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (callback != null) {
          callback.invoke(null, true);
          callback = null;
        }
      }
    }, 500);
  }

  /**
   * Method to handle onClick delete issue.
   * @param issue Issue
   */
  public void deleteIssue(final Issue issue) {
    new AlertDialog.Builder(this)
        .setTitle(sConfirmation)
        .setMessage(sConfirmationDelete)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setNegativeButton(sNo, null)
        .setPositiveButton(sDelete, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // 1. Call Counter Analytic
            HashMap<String, String> properties = new HashMap<>();
            properties.put("id", issue.getID());
            properties.put("title", issue.getTitle());
            AnalyticManager.getInstance().recordEvent("archive_issue", properties);

            // 2. Start Archive Issue Job
            ArchiveIssueJob job = new ArchiveIssueJob(issue);
            ApplicationManager.getInstance().getJobManager().addJobInBackground(job);
          }
        })
        .show();
  }

  /**
   * Method to call Analytic Counter.
   * @param issue Issue
   */
  public void readIssue(Issue issue) {
    // Call Counter Analytic
    HashMap<String, String> properties = new HashMap<>();
    properties.put("id", issue.getID());
    properties.put("title", issue.getTitle());
    AnalyticManager.getInstance().recordEvent("read_issue", properties);

    //Update UI to show it's in Opening status
    issue.setStatus("opening");
    triggerIssueEvent(issue);

    // Parse Issue
    parseIssue(issue);
  }

  /**
   * Method to parse issue to get book json.
   * @param issue Issue
   */
  public void parseIssue(Issue issue) {
    // Start Job
    ParseBookJsonJob job = new ParseBookJsonJob(issue);
    ApplicationManager.getInstance().getJobManager().addJobInBackground(job);
  }

  /**
   * Method to view Issue.
   * @param book Book
   * @param issue Issue
   */
  public void viewIssue(Book book, Issue issue) {
    // Reset from opening before IssueActivity starts, so the shelf is correct when the user
    // returns.
    issue.setStatus("downloaded");

    // Trigger React Event
    triggerIssueEvent(issue);

    Intent intent = new Intent(ShelfActivity.this, IssueActivity.class);
    try {
      intent.putExtra("com.zenvalin.magazine.BOOK_JSON_KEY", book.toJSON().toString());
      intent.putExtra("com.zenvalin.magazine.BOOK_NAME", book.getMagazineName());
      intent.putExtra("com.zenvalin.magazine.ISSUE_ID", issue.getID());

      startActivity(intent);
    } catch (JSONException e) {
      showToast(getResources().getString(R.string.ISSUE_OPENING_FAILED_MESSAGE), Toast.LENGTH_LONG);
    }
  }

  /**
   * Method to purchase InApp Payment.
   * @param productId String
   */
  public void purchase(String productId) {
    // Purchases need an initialized billing client. A null product id is ignored silently.
    if (!inAppManager.isInitialized()) {
      showToast("Billing not initialized.", Toast.LENGTH_SHORT);
      return;
    }

    if(productId != null) {
      inAppManager.purchase(productId);
    }
  }

  /**
   * Method to subscribe issue, based on productId / IssueId.
   * @param productId String
   */
  public void subscribe(String productId) {
    if (!inAppManager.isInitialized()) {
      showToast("Billing not initialized.", Toast.LENGTH_SHORT);
      return;
    }

    if(productId != null) {
      inAppManager.subscribe(productId);
    }
  }

  //endregion

  //region Activity Result

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Hide Issue Background after back from browser with animation
    hideIssueBackground();

    // InAppManager sees every result first. The request codes below are handled only when it
    // declines.
    if (inAppManager.handleActivityResult(requestCode, resultCode, data)) {
      // Activity Result is being handled by InAppManager
    } else {
      switch (requestCode) {
        case SHELF_CHECKOUT_REQUEST_CODE:
          // Response Result
          if(resultCode != Activity.RESULT_OK) {
            showToast(sErrorPurchase, Toast.LENGTH_SHORT);
          }

          // Refresh Data
          refresh();
          break;
        case INFO_ACTIVITY_REQUEST_CODE:
          if(data != null) {
            android.os.Bundle bundle = data.getExtras();
            if(bundle != null) {
              String action = bundle.getString("action");
              if(action != null) {
                if(action.equals("reload_shelf")) {
                  // Show Info Toast
                  showToast(sInfoPurchaseUnlocked, Toast.LENGTH_SHORT);
                  // Refresh Data
                  refresh();
                }
              }
            }
          }
          break;
        case PIN_ACTIVITY_REQUEST_CODE:
          // Reset Article
          ArticleStreamingContentManager.getInstance().deleteArticles();

          // Reset is Preview Mode
          isPreviewMode = true;

          // Enforce to check remote bundle
          Bundle.getInstance().setBundleUpdatedListener(this);

          if (resultCode == Activity.RESULT_OK) {
            // Show progress indicator
            updateProgressIndicator(View.VISIBLE);

            // Call Bundle Already Downloaded
            onBundleDownloaded();
          }
          break;
        case PREVIEW_ACTIVITY_REQUEST_CODE:
          if (resultCode == Activity.RESULT_OK) {
            // data is read only on RESULT_OK, and the issue id returned by PreviewActivity runs
            // the same status-based action as a shelf tap.
            String issueId = data.getStringExtra("issueId");

            if(issueId != null) {
              triggerIssueAction(issueId);
            }
          }
          break;
      }
    }
  }

  //endregion

  //region Event Bus

  /**
   * Method override Event Bus for DownloadIssueErrorEvent.
   * @param event DownloadIssueErrorEvent
   */
  public void onEventMainThread(DownloadIssueErrorEvent event) {
    // Refresh ReadCollections
    refresh();
    // The refresh resets issue statuses from the server before the error message is shown.
    showToast(event.getThrowable().getMessage(), Toast.LENGTH_SHORT);
  }

  /**
   * Method override Event Bus for ParseBookJsonCompleteEvent.
   * @param event ParseBookJsonCompleteEvent
   */
  public void onEventMainThread(ParseBookJsonCompleteEvent event) {
    viewIssue(event.getBook(), event.getIssue());
  }

  /**
   * Method override Event Bus for ParseBookJsonErrorEvent.
   * @param event ParseBookJsonErrorEvent
   */
  public void onEventMainThread(ParseBookJsonErrorEvent event) {
    // Update issue status
    Issue issue = event.getIssue();
    // Parse failed but the files are still on disk, so the issue goes back to downloaded rather
    // than being recomputed.
    issue.setStatus("downloaded");

    // Trigger React Event
    triggerIssueEvent(issue);

    // Show Toast Error
    showToast(getResources().getString(R.string.ISSUE_OPENING_FAILED_MESSAGE), Toast.LENGTH_SHORT);
  }

  /**
   * Method override Event Bus for UserSessionChangedEvent.
   * @param event UserSessionChangedEvent
   */
  public void onEventMainThread(UserSessionChangedEvent event) {
    // Setup Account
    setupViewAccount();

    Handler handler = new Handler();
    // The 500 ms delay gives the new session time to settle before the shelf reloads and reader
    // data is requested again.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Refresh ReadCollections
        refresh();
        // Request ReaderData
        requestReaderCustomData();
      }
    }, 500);
  }

  /**
   * Method override Event Bus for PushNotificationEvent.
   * @param event PushNotificationEvent
   */
  public void onEventMainThread(PushNotificationEvent event) {
    checkPushNotification();
  }

  //endregion

  //region IssueCollection Listener

  /**
   * Method override from IssueCollection, when load issue is succeed.
   * To load articles.
   */
  @Override
  public void onIssueCollectionLoaded() {
    loadStory();
  }

  /**
   * Method override from IssueCollection, when load issue is failed.
   * @param throwable Throwable
   */
  @Override
  public void onIssueCollectionError(Throwable throwable) {
    // Call Error Callback Then Reset
    if(callback != null) {
      callback.invoke(throwable.getLocalizedMessage(), false);
      callback = null;
    }

    // A manifest failure still continues to stories, so presentIssues runs and ends the refresh.
    showViewErrorInfo(REQUEST_ERROR_CODE_MANIFEST);

    // Continue to load articles
    loadStory();
  }

  /**
   * Method override from IssueCollection, when fetch purchase error.
   * @param throwable Throwable
   */
  @Override
  public void onFetchPurchasesError(Throwable throwable) {
    showViewErrorInfo(REQUEST_ERROR_CODE_PURCHASES);
  }

  /**
   * Method override from IssueCollection, pending transaction.
   */
  @Override
  public void onPendingTransactions() {
    // A pending transaction triggers a restore unless a PIN preview session is active.
    if(!isPreviewMode) {
      restorePurchases();
    }
  }

  //endregion

  //region OnBundleUpdated Listener

  /**
   * Method override from Bundle, when bundle downloaded.
   */
  @Override
  public void onBundleDownloaded() {
    // Load Initial Data
    if(isCacheDataAvailable()) {
      loadInitialData();
    }

    // Then update bundle
    getRemoteBundleLoader().update();

    // Then start downloading manifest
    IssueCollection.getInstance().downloadManifest();
  }

  /**
   * Method override from Bundle, when bundle download failed.
   */
  @Override
  public void onBundleDownloadFailed(Throwable throwable) {
    // Call Error Callback Then Reset
    if(callback != null) {
      // The error goes to the waiting JS callback, which is then cleared. The chain still
      // continues on cached data, so presentIssues finds callback null and does not answer a
      // second time.
      callback.invoke(throwable.getLocalizedMessage(), false);
      callback = null;
    }

    showViewErrorInfo(REQUEST_ERROR_CODE_BUNDLE);

    // Load Initial Data
    if(isCacheDataAvailable()) {
      loadInitialData();
    }

    // Then update bundle, beside update failed, we can still using local bundle
    getRemoteBundleLoader().update();

    // Then start downloading manifest
    IssueCollection.getInstance().downloadManifest();

    // Log Error
    Log.e(TAG, "Bundle download failed = " + throwable.getMessage());
    LogManager.getInstance().addLog("error", "ShelfActivity - Bundle download failed = " + throwable.getLocalizedMessage());
  }

  @Override
  public void onBundlePropertiesUpdated(JSONObject properties) {
  }

  //endregion

  //region InAppPurchase Listener

  /**
   * Method override from InAppManager, when product purchased.
   */
  @Override
  public void onProductPurchased(String productId, TransactionDetails details) {
    String type = inAppManager.getProductType(productId);
    double price = inAppManager.getProductPrice(productId);
    String currency = inAppManager.getCurrencyCode(productId);

    // Save Into Shared Preference
    String sharedPreferenceKey = type.equals("subscription") ? "com.zenvalin.magazine.USER_SUBSCRIBED" : "com.zenvalin.magazine.PURCHASED";
    SharedPreferenceManager.getInstance().saveBooleanWithKey(sharedPreferenceKey, true);

    // Record Purchase Using Counter
    HashMap<String, String> properties = new HashMap<>();
    properties.put("id", productId);
    properties.put("type", type);
    properties.put("currency", currency);
    AnalyticManager.getInstance().recordEvent("in_app_purchase", properties, price);

    if (type.equals("subscription")) {
      String orderId = details.purchaseInfo.purchaseData.orderId;
      SkuDetails subscriptionSkuDetails = inAppManager.getSubscriptionSkuDetails(productId);

      // StartTrial is logged only for a subscription with a trial period. Subscribe is logged for
      // every subscription.
      if(subscriptionSkuDetails != null && subscriptionSkuDetails.haveTrialPeriod) {
        logStartTrialEvent(orderId, currency, price);
      }

      logSubscribeEvent(orderId, currency, price);
    } else {
      if(appEventsLogger != null) {
        // Currency.getInstance needs a valid ISO 4217 code and throws IllegalArgumentException
        // otherwise. An empty or null value skips the Facebook purchase log.
        if(currency != null && currency.length() > 0) {
          BigDecimal priceDec = BigDecimal.valueOf(price);
          Currency priceCurrency = Currency.getInstance(currency);

          // Log Product
          android.os.Bundle parameters = new android.os.Bundle();
          parameters.putString("id", productId);
          parameters.putString("type", type);
          parameters.putString("currency", currency);

          appEventsLogger.logPurchase(priceDec, priceCurrency, parameters);
        }
      }
    }

    // Validate Purchase
    List<TransactionDetails> lists = new ArrayList<>();
    lists.add(details);

    purchaseVerify(lists);
  }

  /**
   * Method override from InAppManager, when billing error occured.
   * @param errorCode int
   * @param throwable Throwable
   */
  @Override
  public void onBillingError(String productId, int errorCode, Throwable throwable) {
    if (productId != null) {
      Issue issue = IssueCollection.getInstance().getIssueByProductId(productId);
      if (issue != null) {
        // Set Issue State to None (Again) then refresh it to get it's status
        issue.setStatus("none");
        issue.setStatus(issue.getIssueStatus());

        // Trigger React Event
        triggerIssueEvent(issue);
      }
    }
  }

  @Override
  public void onPurchaseHistoryRestored() {
  }

  //endregion

  //region Issue Download Manager

  @Override
  public void onIssueDownloadStarted(Issue issue, android.os.Bundle data) {
    // Change Issue State
    issue.setStatus("downloading");

    // Trigger React Event
    triggerIssueEvent(issue);
  }

  @Override
  public void onIssueDownloadProgressing(Issue issue, android.os.Bundle data) {
    // Trigger React Event
    triggerIssueProgressEvent(issue);
  }

  @Override
  public void onIssueDownloadFinished(Issue issue, android.os.Bundle data) {
    // Check if is update available
    if(issue.isUpdateAvailable()) {
      // A finished download is the newest version, so the update prompt in triggerIssueReadAction
      // stops appearing.
      issue.setUpdateAvailable(false);
    }

    // Trigger React Event
    triggerIssueEvent(issue);
  }

  @Override
  public void onIssueDownloadError(Issue issue, Throwable throwable) {
    // Set Issue Status
    issue.setStatus("none");
    issue.setStatus(issue.getIssueStatus());
    // Trigger React Event
    triggerIssueEvent(issue);
  }

  //endregion

  //region Issue Unzip Manager

  @Override
  public void onIssueUnzipStarted(Issue issue, android.os.Bundle data) {
    // Change Issue State
    issue.setStatus("extracting");

    // Trigger React Event
    triggerIssueEvent(issue);
  }

  @Override
  public void onIssueUnzipProgressing(Issue issue, android.os.Bundle data) {
    // Trigger React Event
    triggerIssueProgressEvent(issue);
  }

  @Override
  public void onIssueUnzipFinished(Issue issue, android.os.Bundle data) {
    // Set Status to issue
    issue.setStatus("downloaded");
    // Trigger React Event
    triggerIssueEvent(issue);

    // Extract Issue Content / Files
    issue.extractIssueContent();

    // Sync Notes
    syncNotesWithIssueId(issue.getID());
  }

  @Override
  public void onIssueUnzipError(Issue issue, Throwable throwable) {
    // Set Status to Issue
    issue.setStatus(issue.getIssueStatus());
    // Trigger React Event
    triggerIssueEvent(issue);
  }

  //endregion

  //region Issue Delete Manager

  /**
   * Method override from IssueDeleteManager, when delete issue finished.
   * @param issue Issue
   */
  @Override
  public void onIssueDeleteFinished(Issue issue, android.os.Bundle data) {
    // Set Status "None" to issue, and then it will be changed to its real status
    issue.setStatus("none");
    issue.setStatus(issue.getIssueStatus());
    // Trigger React Event
    triggerIssueEvent(issue);

    // Delete Issue Content / Files
    issue.deleteIssueContent();

    // Check whether if the job triggered from button update
    if(issue.isUpdating()) {
      // The flag is cleared before the download starts, so a later delete of this issue is not
      // treated as an update.
      issue.setUpdating(false);

      // Start Download Issue as Updating Process
      triggerIssueDownloadAction(issue);
    }
  }

  //endregion

  //region IssueProgressManager

  /**
   * Method override from IssueProgressManager, when data changed.
   * @param issue Issue
   */
  @Override
  public void onIssueDataChanged(Issue issue, android.os.Bundle data) {
    // Trigger React Event
    triggerIssueEvent(issue);
  }

  //endregion

  //region FB Events

  /**
   * Method to track the first trial purchase.
   * @param orderId String
   * @param currency String
   * @param price double
   */
  public void logStartTrialEvent(String orderId, String currency, double price) {
    if(appEventsLogger != null) {
      if(currency != null && currency.length() > 0) {
        android.os.Bundle parameters = new android.os.Bundle();
        parameters.putString("fb_order_id", orderId);
        parameters.putString("fb_currency", currency);

        appEventsLogger.logEvent("StartTrial", price, parameters);
      }
    }
  }

  /**
   * Method to track Subscribe event.
   * @param orderId String
   * @param currency String
   * @param price double
   */
  public void logSubscribeEvent(String orderId, String currency, double price) {
    if(appEventsLogger != null) {
      if(currency != null && currency.length() > 0) {
        android.os.Bundle parameters = new android.os.Bundle();
        parameters.putString("fb_order_id", orderId);
        parameters.putString("fb_currency", currency);

        appEventsLogger.logEvent("Subscribe", price, parameters);
      }
    }
  }

  //endregion
}
