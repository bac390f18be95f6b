/*
 * Holds the app's remote configuration as one data-binding observable. On construction it applies
 * the encrypted cached bundle when that file exists, otherwise the bundle.json asset;
 * downloadBundle fetches a fresh copy over the network, writes it encrypted to private storage and
 * then applies it. Every load path ends in updatePropertiesWithJSON, which reads the "properties"
 * object into typed fields, turns color strings into ARGB ints through intColor, fills defaults
 * for some absent keys and rebuilds the shelf gradient. Setters for bound fields call
 * notifyPropertyChanged so bound views refresh, and one registered listener hears about applied
 * properties, finished downloads and failures.
 */
package com.zenvalin.magazine.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.zenvalin.magazine.BR;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.EncryptManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.utils.helper.FileHelper;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normally reached through getInstance, but the public constructor also builds separate copies,
 * and each one reads the cache or asset as it is created.
 */
public class Bundle extends BaseObservable {

    /**
     * Name of the encrypted cache file in the app's private files directory; encryptBundleData,
     * decryptBundleData and getCachedFile all use this one constant, so they always point at the
     * same file.
     */
    private final String LOCAL_DATA_BUNDLE_FILE = "RidpaDDqJv5AcXzso7VYYg";

    /**
     * Charset name that jsonString uses both to encode and to decode.
     */
    final String JSON_ENCODING = "utf-8";
    private static final String TAG = "Bundle";

    //region Singleton
    private static final Bundle ourInstance = new Bundle();

    /**
     * Returns the instance created when the class is first loaded. Its constructor already reads
     * storage through ApplicationManager's context, so that context must be reachable before any
     * code touches this class.
     */
    public static Bundle getInstance() {
        return ourInstance;
    }

    /**
     * Runs initialize at once, before any listener can be registered, so the onBundleDownloaded
     * call inside loadDefaultBundle finds no listener during construction.
     */
    public Bundle() {
        initialize();
    }
    //endregion

    //region Listener

    private static final String KEY_APP_ID_PREVIEW_MODE = "com.zenvalin.magazine.APP_ID_PREVIEW";

    /**
     * Single listener slot: registering a new listener replaces the old one, and every callback
     * site checks it for null first.
     */
    private onBundleUpdatedListener mListener;

    /**
     * Same effect as setmListener; both names write the one shared slot.
     */
    public void setBundleUpdatedListener(onBundleUpdatedListener listener) {
        setmListener(listener);
    }

    public onBundleUpdatedListener getmListener() {
        return mListener;
    }

    public void setmListener(onBundleUpdatedListener mListener) {
        this.mListener = mListener;
    }

    //endregion

    //region Properties
    private String hash;
    /**
     * updatePropertiesWithJSON never writes accessToken or appId; they change only through their
     * public setters.
     */
    private String accessToken;
    private String appId;
    private JSONObject appProperties;
    /**
     * Color fields hold packed ARGB ints made by intColor. A field whose key never appeared stays
     * 0, which is fully transparent black.
     */
    private int appActionButtonBackgroundColor;
    private int appActionButtonTitleColor;
    private int appArchiveButtonBackgroundColor;
    private int appArchiveButtonTitleColor;
    private JSONArray appBanners;
    private int appIssueCellBackgroundColor;
    private String appIssueCellType;
    private int appIssueCoverBackgroundColor;
    private int appIssueInfoColor;
    private int appIssueTitleColor;
    private int appNavBackgroundColor;
    private int appNavButtonColor;
    private int appNavTitleColor;
    private int appPreviewBackgroundColor;
    private int appPreviewInfoColor;
    private int appPreviewTitleColor;
    private int appShelfColorBottom;
    private int appShelfColorTop;
    private int appBannerBackgroundColor;
    private String appBannerImageSize;
    private String appShelfImage;
    private String shelfImageRepeat;
    private String featureGraphic;
    private String appBannerImage;
    private String emailReplyTo;
    private String emailSenderName;
    private String appIcon;
    private JSONArray appSubscriptions;
    private JSONArray appSubscriptionsDetail;
    private JSONArray appPages;
    private boolean isSupportRedeemCode;
    private boolean isShowAccount;
    private String appModalBackgroundImage;
    private boolean isShowSignup;
    private boolean isEnableRelatedArticles;
    private boolean isEnableAppTutorials;
    private boolean isShowNewsletterSetting;
    private boolean isEnableShareIssue;
    private boolean isEnableShareArticle;
    private boolean isEnableEmailPhoneNumber;
    private boolean isEnableShareModalWebViewUrl;
    private String subsriptionInfo;
    private boolean appShowLogin;
    private boolean appShowBanner;
    private JSONObject ratingOptions;
    private String marketingUrl;
    private boolean isEnablePreviewMode;
    private String appInfoTabHtml;
    private boolean isEnableTokenParser;
    private String appPrivacyPolicy;
    private String appTermsOfService;
    private String appCustomSignupText;
    private boolean isAppReviewMode;
    private boolean isShowSocialLogin;
    private String appSeverityLog;
    private boolean isShowSearchFilter;
    private String countlyAppKey;
    private String countlyAppId;
    /**
     * Reset to 20 at the start of every update, then overridden by the bundle's value when
     * present.
     */
    private int appArticleRequestLimit;
    private int appSubscriptionTrialBackgroundColor;
    private int appSubscriptionTrialTextColor;

    /**
     * Filled from its key only when present; an update without the key keeps the previous value,
     * which is null before the first one.
     */
    public String getCountlyAppKey() {
        return countlyAppKey;
    }

    public void setCountlyAppKey(String countlyAppKey) {
        this.countlyAppKey = countlyAppKey;
    }

    public String getCountlyAppId() {
        return countlyAppId;
    }

    public void setCountlyAppId(String countlyAppId) {
        this.countlyAppId = countlyAppId;
    }

    /**
     * The three category arrays are replaced by new empty arrays at the start of each update, so
     * after any completed update they are non-null even when the bundle omits them.
     */
    private JSONArray appCategories;
    private JSONArray appCategoriesIssues;
    private JSONArray appCategoriesArticles;


    public JSONArray getAppCategories() {
        return appCategories;
    }

    public JSONArray getAppCategoriesIssues() {
        return appCategoriesIssues;
    }

    public JSONArray getAppCategoriesArticles() {
        return appCategoriesArticles;
    }

    public void setAppCategories(JSONArray appCategories) {
        this.appCategories = appCategories;
    }

    public void setAppCategoriesIssues(JSONArray appCategoriesIssues) {
        this.appCategoriesIssues = appCategoriesIssues;
    }

    public void setAppCategoriesArticles(JSONArray appCategoriesArticles) {
        this.appCategoriesArticles = appCategoriesArticles;
    }
    /**
     * Each update resets appBundleVersion to appBundleDefaultVersion and appBundleSpec to an empty
     * string, then overrides them from the bundle when the keys exist.
     */
    private String appBundleVersion;
    private String appBundleSpec;
    private String appBundleDefaultVersion;

    public String getAppBundleDefaultVersion() {
        return appBundleDefaultVersion;
    }

    public int getAppArticleRequestLimit() {
        return appArticleRequestLimit;
    }

    public void setAppArticleRequestLimit(int appArticleRequestLimit) {
        this.appArticleRequestLimit = appArticleRequestLimit;
    }

    public boolean isEnableAppTutorials() {
        return isEnableAppTutorials;
    }

    public void setEnableAppTutorials(boolean enableAppTutorials) {
        isEnableAppTutorials = enableAppTutorials;
    }

    public boolean isEnableRelatedArticles() {
        return isEnableRelatedArticles;
    }

    public void setEnableRelatedArticles(boolean enableRelatedArticles) {
        isEnableRelatedArticles = enableRelatedArticles;
    }

    /**
     * Empty rather than null after an update whose bundle has no app_subscription_detail key.
     */
    public JSONArray getAppSubscriptionsDetail() {

        return appSubscriptionsDetail;
    }

    public void setAppSubscriptionsDetail(JSONArray appSubscriptionsDetail) {
        this.appSubscriptionsDetail = appSubscriptionsDetail;
    }

    public boolean isEnableShareIssue() {
        return isEnableShareIssue;
    }

    public void setEnableShareIssue(boolean enableShareIssue) {
        isEnableShareIssue = enableShareIssue;
    }

    public boolean isEnableShareArticle() {
        return isEnableShareArticle;
    }

    public void setEnableShareArticle(boolean enableShareArticle) {
        isEnableShareArticle = enableShareArticle;
    }

    public boolean isEnableShareModalWebViewUrl() {
        return isEnableShareModalWebViewUrl;
    }

    public void setEnableShareModalWebViewUrl(boolean enableShareModalWebViewUrl) {
        isEnableShareModalWebViewUrl = enableShareModalWebViewUrl;
    }

    public int getAppSubscriptionTrialBackgroundColor() {
        return appSubscriptionTrialBackgroundColor;
    }

    /**
     * Parses through intColor like the bound color setters, but sends no change notification, so
     * views read it only when they next ask.
     */
    public void setAppSubscriptionTrialBackgroundColor(String colorString) {
        this.appSubscriptionTrialBackgroundColor = intColor(colorString);
    }

    public boolean isEnableEmailPhoneNumber() {
        return isEnableEmailPhoneNumber;
    }

    public void setEnableEmailPhoneNumber(boolean enableEmailPhoneNumber) {
        isEnableEmailPhoneNumber = enableEmailPhoneNumber;
    }

    public int getAppSubscriptionTrialTextColor() {
        return appSubscriptionTrialTextColor;
    }

    public void setAppSubscriptionTrialTextColor(String colorString) {
        this.appSubscriptionTrialTextColor = intColor(colorString);
    }

    //endregion
    private int appSubscribeButtonBackgroundColor;
    /**
     * Set only from app_subscribe_button_* keys and never reset, so an absent key keeps the
     * previous color.
     */
    private int appSubscribeButtonTitleColor;

    //region Initialize
    private void initialize() {

        // A cache file takes priority over the asset. If the file exists but cannot be decrypted
        // into JSON, processBundleFile itself falls back to the asset.
        if (isCacheAvailable()) {
            processBundleFile();
        } else {
            loadDefaultBundle();
        }
    }

    /**
     * Applies the asset bundle and then reports onBundleDownloaded, even though nothing came from
     * the network.
     */
    private void loadDefaultBundle() {

        // A JSON error, for example a missing "properties" object, is only printed. Fields set
        // before the failing key keep their new values, and the listener is not called.
        try {
            updatePropertiesWithJSON(getBundleFromAssset());
            if (getmListener() != null) {
                getmListener().onBundleDownloaded();
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private JSONObject getBundleFromAssset() {

        // The default bundle comes from FileHelper's reader for the bundle.json asset; a null
        // result makes updatePropertiesWithJSON throw, and that exception is not among the ones
        // caught above.
        return FileHelper.getJsonObjectFromAsset("bundle.json");
    }
    //endregion

    //region Bundle Content
    private void encryptBundleData(JSONObject jsonObject) {

        try {
            // MODE_PRIVATE creates the file or truncates it, so each save replaces the previous
            // bundle instead of appending to it.
            FileOutputStream out = ApplicationManager.getInstance().getApplicationContext().openFileOutput(LOCAL_DATA_BUNDLE_FILE, Context.MODE_PRIVATE);
            // EncryptManager writes the JSON text to the opened stream. If the file cannot be
            // opened, the error is printed and nothing is written.
            EncryptManager.secureEncryptionWithFileOutput(jsonObject.toString(), out);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null in three cases: no cache file, decryption yielding null, or text that is not a
     * JSON object. processBundleFile treats null as a signal to use the asset instead.
     */
    private JSONObject decryptBundleData() {

        try {
            FileInputStream fileInputStream = ApplicationManager.getInstance().getApplicationContext().openFileInput(LOCAL_DATA_BUNDLE_FILE);
            String readString = EncryptManager.secureDecryptionWithFileInput(fileInputStream);

            if (readString != null) {

                try {

                    return new JSONObject(readString);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;

    }
    //endregion

    //region Publuc
    public void downloadBundle(String userAccessToken) {

        // The connectivity check comes first so that an offline device reports failure at once
        // instead of starting a request.
        if (ApplicationManager.getInstance().isNetworkConnected()) {

            Map<String, String> params = new HashMap<>();
            // Both download variants send store=google as their only parameter.
            params.put("store", "google");

            // Authenticated variant: the user's token goes with the request.
            NetworkManager.getInstance().appBundleForAuth(userAccessToken, params, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void onNetworkManagerResponse(Object object) {
                    JSONObject jsonObject = (JSONObject) object;
                    // Saved before parsing, so even a bundle that later fails processJson becomes
                    // the cache for the next start.
                    saveBundle(jsonObject);


                    try {
                        // Records which app this authenticated bundle belongs to, for the
                        // anonymous downloadBundle to compare with AppConfiguration.appID(). If
                        // app_id is missing, getString throws and processJson is skipped as well,
                        // because both calls share this try.
                        SharedPreferenceManager.getInstance().saveStringWithKey(KEY_APP_ID_PREVIEW_MODE, jsonObject.getString("app_id"));
                        processJson(jsonObject);
                    } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Sits outside the try, so onBundleDownloaded is reported even when parsing
                    // failed.
                    if (getmListener() != null) {
                        getmListener().onBundleDownloaded();
                    }
                }

                @Override
                public void onNetworkManagerFailure(Throwable error) {

                    // Unlike the anonymous variant, a failure here reloads nothing; the values
                    // already in memory stay as they were.
                    Log.e(TAG, "DownloadBundleError = " + error.getMessage());

                    if (getmListener() != null) {
                        getmListener().onBundleDownloadFailed(error);
                    }
                    LogManager.getInstance().addLog("warning", "Bundle - DownloadBundlePinError = " + error.getLocalizedMessage());


                }
            });

        } else {
            // Offline, this variant only reports failure and leaves the current values untouched.
            if (getmListener() != null) {
                getmListener().onBundleDownloadFailed(new Throwable("No Internet Connection"));
            }
        }


    }

    /**
     * Anonymous download. Offline, it falls back to the cache or else the asset; after a network
     * failure it reloads only an existing cache.
     */
    public void downloadBundle() {

        if (ApplicationManager.getInstance().isNetworkConnected()) {

            Map<String, String> params = new HashMap<>();
            params.put("store", "google");

            NetworkManager.getInstance().appBundle(params, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void onNetworkManagerResponse(Object object) {
                    JSONObject jsonObject = (JSONObject) object;
                    saveBundle(jsonObject);


                    // leave preview mode when the stored preview app id belongs to another app
                    String appIdInPreviewMode = SharedPreferenceManager.getInstance().getStringWithKey(KEY_APP_ID_PREVIEW_MODE);
                    if (appIdInPreviewMode != null) {
                        if (!appIdInPreviewMode.equals(AppConfiguration.appID())) {

                            // A stored preview id that differs from this app's id ends any user
                            // session that Reader reports, passing false to
                            // logoutUserWithNotification.
                            if (Reader.getInstance().isUserSession()) {
                                Reader.getInstance().logoutUserWithNotification(false);
                            }


                            // Removing the key means this check acts only once after a preview
                            // switch; a matching or absent id changes nothing.
                            SharedPreferenceManager.getInstance().removeStringWithKey(KEY_APP_ID_PREVIEW_MODE);


                        }
                    }


                    try {
                        // Parse errors are only printed; the listener below is still told the
                        // download finished.
                        processJson(jsonObject);
                    } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (getmListener() != null) {
                        getmListener().onBundleDownloaded();
                    }
                }

                @Override
                public void onNetworkManagerFailure(Throwable error) {

                    Log.e(TAG, "DownloadBundleError = " + error.getMessage());

                    // With no cache file, the values already in memory, from construction or an
                    // earlier load, stay as they are.
                    if (isCacheAvailable()) {
                        processBundleFile();
                    }

                    if (getmListener() != null) {
                        getmListener().onBundleDownloadFailed(error);
                    }
                    // Logged at "error" level here, while the authenticated variant logs its
                    // failure as "warning".
                    LogManager.getInstance().addLog("error", "Bundle - DownloadBundleError = " + error.getLocalizedMessage());


                }
            });

        } else {

            // Same cache-then-asset order as initialize, so an offline start still has a bundle
            // applied.
            if (isCacheAvailable()) {
                processBundleFile();
            } else {

                loadDefaultBundle();
            }

            // Failure is still reported after local data has been applied, so listeners can tell
            // the data did not come from the network.
            if (getmListener() != null) {
                getmListener().onBundleDownloadFailed(new Throwable("No Internet Connection"));
            }
        }


    }

    /**
     * The single point where downloaded bundles reach disk; both download paths call it before
     * parsing.
     */
    private void saveBundle(JSONObject jsonObject) {

        encryptBundleData(jsonObject);

    }

    private void processBundleFile() {

        try {

            // Decrypting the cache is the only source here; a null result hands the job to the
            // asset and stops.
            JSONObject jsonObject = decryptBundleData();

            if (jsonObject == null) {
                loadDefaultBundle();
                return;
            }

            processJson(jsonObject);

        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "processing error (invalid json): " + e);
            LogManager.getInstance().addLog("warning", "Bundle - processing eror (invalid json) = " + e.getLocalizedMessage());

        } catch (IOException e) {
            Log.e(this.getClass().getName(), "processing error (buffer error): " + e);
            LogManager.getInstance().addLog("warning", "Bundle - processing eror (buffer error) = " + e.getLocalizedMessage());

        } catch (ParseException e) {
            Log.e(this.getClass().getName(), "processing error (parse error): " + e);
            LogManager.getInstance().addLog("warning", "Bundle - processing eror (parse error) = " + e.getLocalizedMessage());

        }

    }


    /**
     * A null bundle does nothing: no fields change and no listener fires.
     */
    private void processJson(JSONObject jsonObject) throws JSONException, ParseException, UnsupportedEncodingException {

        if (jsonObject == null) return;

        updatePropertiesWithJSON(jsonObject);

    }
    /**
     * Rebuilds the path that openFileOutput writes to: the parent directory of getFileStreamPath
     * joined with the same name, which is the app's private files directory.
     */
    private File getCachedFile() {
        return new File(ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(LOCAL_DATA_BUNDLE_FILE).getParent(), LOCAL_DATA_BUNDLE_FILE);
    }

    public boolean isCacheAvailable() {
        // Requires a regular file, so a directory with that name does not count as a cache.
        return getCachedFile().exists() && getCachedFile().isFile();
    }

    /**
     * Deletes only the file and ignores the result of delete; values already applied stay in
     * memory until the next load.
     */
    public void removeBundleFile() {

        if (isCacheAvailable()) {
            getCachedFile().delete();
        }
    }
    //endregion

    //region Helper
    public String jsonString(String string) throws UnsupportedEncodingException {

        // Encodes the string to UTF-8 bytes and decodes them with the same charset; null passes
        // through as null. The checked exception comes from getBytes taking a charset name.
        if (string == null) return null;
        return new String(string.getBytes(JSON_ENCODING), JSON_ENCODING);
    }
    //endregion

    //region Update Properties
    private void updatePropertiesWithJSON(JSONObject bundleJson) throws JSONException, UnsupportedEncodingException {

        // getJSONObject throws JSONException when "properties" is missing or is not an object, and
        // that aborts the update before any field changes.
        JSONObject propertiesJson = bundleJson.getJSONObject("properties");
        // The raw properties object is kept so callers can read keys that have no typed field.
        setAppProperties(propertiesJson);

        // hash is read from the top-level bundle object, not from "properties".
        if (bundleJson.has("hash"))
            setHash(jsonString(bundleJson.getString("hash")));

        // Keys checked with has() and no else branch keep their previous value when absent, so a
        // bundle that drops such a key does not clear it. Keys with an else branch are reset to
        // the given default on every update.
        if (propertiesJson.has("app_action_button_background_color"))
            setAppActionButtonBackgroundColor(jsonString(propertiesJson.getString("app_action_button_background_color")));

        if (propertiesJson.has("app_action_button_title_color"))
            setAppActionButtonTitleColor(jsonString(propertiesJson.getString("app_action_button_title_color")));

        if (propertiesJson.has("app_archive_button_background_color"))
            setAppArchiveButtonBackgroundColor(jsonString(propertiesJson.getString("app_archive_button_background_color")));

        if (propertiesJson.has("app_archive_button_title_color"))
            setAppArchiveButtonTitleColor(jsonString(propertiesJson.getString("app_archive_button_title_color")));

        // getJSONArray throws when the value is not an array, which aborts the rest of the update.
        if (propertiesJson.has("app_banners"))
            setAppBanners(propertiesJson.getJSONArray("app_banners"));

        if (propertiesJson.has("app_issue_cell_background_color"))
            setAppIssueCellBackgroundColor(jsonString(propertiesJson.getString("app_issue_cell_background_color")));

        if (propertiesJson.has("app_issue_cell_type"))
            setAppIssueCellType(jsonString(propertiesJson.getString("app_issue_cell_type")));

        if (propertiesJson.has("app_issue_cover_background_color"))
            setAppIssueCoverBackgroundColor(jsonString(propertiesJson.getString("app_issue_cover_background_color")));

        if (propertiesJson.has("app_issue_info_color"))
            setAppIssueInfoColor(jsonString(propertiesJson.getString("app_issue_info_color")));

        if (propertiesJson.has("app_issue_title_color"))
            setAppIssueTitleColor(jsonString(propertiesJson.getString("app_issue_title_color")));

        if (propertiesJson.has("app_nav_background_color"))
            setAppNavBackgroundColor(jsonString(propertiesJson.getString("app_nav_background_color")));

        if (propertiesJson.has("app_nav_button_color"))
            setAppNavButtonColor(jsonString(propertiesJson.getString("app_nav_button_color")));

        if (propertiesJson.has("app_nav_title_color"))
            setAppNavTitleColor(jsonString(propertiesJson.getString("app_nav_title_color")));

        if (propertiesJson.has("app_preview_background_color"))
            setAppPreviewBackgroundColor(jsonString(propertiesJson.getString("app_preview_background_color")));

        if (propertiesJson.has("app_preview_info_color"))
            setAppPreviewInfoColor(jsonString(propertiesJson.getString("app_preview_info_color")));

        if (propertiesJson.has("app_preview_title_color"))
            setAppPreviewTitleColor(jsonString(propertiesJson.getString("app_preview_title_color")));

        if (propertiesJson.has("app_shelf_color_bottom"))
            setAppShelfColorBottom(jsonString(propertiesJson.getString("app_shelf_color_bottom")));

        if (propertiesJson.has("app_shelf_color_top"))
            setAppShelfColorTop(jsonString(propertiesJson.getString("app_shelf_color_top")));

        if (propertiesJson.has("app_banner_background_color"))
            setAppBannerBackgroundColor(jsonString(propertiesJson.getString("app_banner_background_color")));

        if (propertiesJson.has("app_banner_image_size"))
            setAppBannerImageSize(jsonString(propertiesJson.getString("app_banner_image_size")));

        if (propertiesJson.has("shelf_image_repeat"))
            setShelfImageRepeat(jsonString(propertiesJson.getString("shelf_image_repeat")));

        if (propertiesJson.has("app_subscribe_button_background_color"))
            setAppSubscribeButtonBackgroundColor(jsonString(propertiesJson.getString("app_subscribe_button_background_color")));

        if (propertiesJson.has("app_subscribe_button_title_color"))
            setAppSubscribeButtonTitleColor(jsonString(propertiesJson.getString("app_subscribe_button_title_color")));

        if (propertiesJson.has("email_reply_to"))
            setEmailReplyTo(jsonString(propertiesJson.getString("email_reply_to")));

        if (propertiesJson.has("email_sender_name"))
            setEmailSenderName(jsonString(propertiesJson.getString("email_sender_name")));

        if (propertiesJson.has("app_banner_image"))
            setAppBannerImage(jsonString(propertiesJson.getString("app_banner_image")));

        // Reset to a new empty array before the optional set, so an absent key gives an empty list
        // rather than the previous bundle's. setAppSubscriptions would also ignore a null.
        appSubscriptions = new JSONArray();
        if (propertiesJson.has("app_subscriptions"))
            setAppSubscriptions(propertiesJson.getJSONArray("app_subscriptions"));

        appSubscriptionsDetail = new JSONArray();
        // The bundle key is the singular app_subscription_detail, even though the field name is
        // plural.
        if (propertiesJson.has("app_subscription_detail"))
            setAppSubscriptionsDetail(propertiesJson.getJSONArray("app_subscription_detail"));


        if (propertiesJson.has("feature_graphic"))
            setFeatureGraphic(jsonString(propertiesJson.getString("feature_graphic")));

        if (propertiesJson.has("app_icon"))
            setAppIcon(jsonString(propertiesJson.getString("app_icon")));

        // Unlike the other image strings, the shelf image is cleared to null when the key is
        // absent, so a removed shelf image really disappears.
        if (propertiesJson.has("app_shelf_image"))
            setAppShelfImage(jsonString(propertiesJson.getString("app_shelf_image")));
        else
            setAppShelfImage(null);

        // Defaults differ per flag: redeem code, signup, newsletter, login and banner default to
        // true, while account defaults to false.
        if (propertiesJson.has("app_show_redeem_coupon")) {
            setIsSupportRedeemCode(propertiesJson.getBoolean("app_show_redeem_coupon"));
        } else {
            setIsSupportRedeemCode(true);
        }

        if (propertiesJson.has("app_show_account")) {
            setIsShowAccount(propertiesJson.getBoolean("app_show_account"));
        } else {
            setIsShowAccount(false);
        }

        // Stored raw, without passing through jsonString, as are the other plain strings below.
        if (propertiesJson.has("app_modal_background_image")) {
            setAppModalBackgroundImage(propertiesJson.getString("app_modal_background_image"));
        }

        if (propertiesJson.has("app_enable_signup")) {
            setIsShowSignup(propertiesJson.getBoolean("app_enable_signup"));
        } else {
            setIsShowSignup(true);
        }

        if (propertiesJson.has("app_show_newsletter_setting")) {
            setIsShowNewsletterSetting(propertiesJson.getBoolean("app_show_newsletter_setting"));
        } else {
            setIsShowNewsletterSetting(true);
        }

        if (propertiesJson.has("subscription_info")) {
            setSubsriptionInfo(propertiesJson.getString("subscription_info"));
        }

        if (propertiesJson.has("app_show_login")) {
            setAppShowLogin(propertiesJson.getBoolean("app_show_login"));
        } else {
            setAppShowLogin(true);
        }

        if (propertiesJson.has("app_show_banner")) {
            setAppShowBanner(propertiesJson.getBoolean("app_show_banner"));
        } else {
            setAppShowBanner(true);
        }

        if (propertiesJson.has("app_rating_options")) {
            setRatingOptions(propertiesJson.getJSONObject("app_rating_options"));
        }

        // When absent, marketingUrl falls back to a fixed platform address instead of staying
        // null.
        if (propertiesJson.has("marketing_url")) {
            setMarketingUrl(propertiesJson.getString("marketing_url"));
        } else setMarketingUrl("https://www.magazine-platform.example/");

        // No else branch: once a bundle sets preview mode or the token parser to true, a later
        // bundle without the key leaves it true.
        if (propertiesJson.has("app_enable_preview_mode")) {
            setEnablePreviewMode(propertiesJson.getBoolean("app_enable_preview_mode"));
        }

        if (propertiesJson.has("app_info_tab_html")) {
            setAppInfoTabHtml(propertiesJson.getString("app_info_tab_html"));
        }

        if (propertiesJson.has("app_enable_token_parser")) {
            setEnableTokenParser(propertiesJson.getBoolean("app_enable_token_parser"));
        }

        if (propertiesJson.has("app_privacy_policy")) {
            setAppPrivacyPolicy(propertiesJson.getString("app_privacy_policy"));
        }

        if (propertiesJson.has("app_terms_of_service")) {
            setAppTermsOfService(propertiesJson.getString("app_terms_of_service"));
        }

        if (propertiesJson.has("app_custom_signup_text")) {
            setAppCustomSignupText(propertiesJson.getString("app_custom_signup_text"));
        }

        if (propertiesJson.has("app_review_mode")) {
            setAppReviewMode(propertiesJson.getBoolean("app_review_mode"));
        } else setAppReviewMode(false);

        if (propertiesJson.has("app_show_social_login")) {
            setShowSocialLogin(propertiesJson.getBoolean("app_show_social_login"));
        } else setShowSocialLogin(false);

        // Severity log level defaults to "automatic" when the bundle does not give one.
        if (propertiesJson.has("app_severity_log")) {
            setAppSeverityLog(propertiesJson.getString("app_severity_log"));
        } else setAppSeverityLog("automatic");

        if (propertiesJson.has("app_show_search_filter")) {
            setShowSearchFilter(propertiesJson.getBoolean("app_show_search_filter"));
        } else setShowSearchFilter(true);

        if (propertiesJson.has("app_ui_tutorials")) {
            setEnableAppTutorials(propertiesJson.getBoolean("app_ui_tutorials"));
        } else setEnableAppTutorials(false);

        if (propertiesJson.has("app_enable_related_articles")) {
            setEnableRelatedArticles(propertiesJson.getBoolean("app_enable_related_articles"));
        } else setEnableRelatedArticles(true);

        if (propertiesJson.has("countly_app_key")){
            setCountlyAppKey(propertiesJson.getString("countly_app_key"));
        }

        if (propertiesJson.has("countly_app_id")){
            setCountlyAppId(propertiesJson.getString("countly_app_id"));
        }

        // Never null after an update; empty when the bundle has no pages.
        appPages = new JSONArray();
        if (propertiesJson.has("app_pages"))
            setAppPages(propertiesJson.getJSONArray("app_pages"));

        // The default version is written to both fields, so getAppBundleVersion and
        // getAppBundleDefaultVersion agree unless the bundle overrides the version.
        appBundleDefaultVersion = "2.1.0";
        appBundleVersion = appBundleDefaultVersion;
        if (propertiesJson.has("app_bundle_version")) {
            setAppBundleVersion(propertiesJson.getString("app_bundle_version"));
        }

        appBundleSpec = "";
        if (propertiesJson.has("app_bundle_spec")) {
            setAppBundleSpec(propertiesJson.getString("app_bundle_spec"));
        }

        appArticleRequestLimit = 20;
        if (propertiesJson.has("app_article_request_limit")) {
            // getInt throws when the value cannot be read as a number, which aborts the update
            // after the limit was already reset to 20.
            setAppArticleRequestLimit(propertiesJson.getInt("app_article_request_limit"));
        }

        // Sidebar colors always get a value, either the bundle's string or a fixed default, so
        // their derived darker and lighter shades are recomputed on every update.
        if (propertiesJson.has("app_sidebar_background_color")) {
            setAppSideBarBackgroundColor(jsonString(propertiesJson.getString("app_sidebar_background_color")));
        } else {
            setAppSideBarBackgroundColor("#EAEAEA");
        }

        if (propertiesJson.has("app_sidebar_icon_color")) {
            setAppSideBarIconColor(jsonString(propertiesJson.getString("app_sidebar_icon_color")));
        } else {
            setAppSideBarIconColor("#696969");
        }

        if (propertiesJson.has("app_sidebar_text_color")) {
            setAppSideBarTextColor(jsonString(propertiesJson.getString("app_sidebar_text_color")));
        } else {
            setAppSideBarTextColor("#696969");
        }

        // Trial badge colors default to dark grey background with white text.
        if (propertiesJson.has("app_subscription_trial_background_color")) {
            setAppSubscriptionTrialBackgroundColor(jsonString(propertiesJson.getString("app_subscription_trial_background_color")));
        } else {
            setAppSubscriptionTrialBackgroundColor("#5C5C5C");
        }

        if (propertiesJson.has("app_subscription_trial_text_color")) {
            setAppSubscriptionTrialTextColor(jsonString(propertiesJson.getString("app_subscription_trial_text_color")));
        } else {
            setAppSubscriptionTrialTextColor("#FFFFFF");
        }

        appCategories = new JSONArray();
        if (propertiesJson.has("app_categories")) {

            setAppCategories(propertiesJson.getJSONArray("app_categories"));
        }

        appCategoriesIssues = new JSONArray();
        if (propertiesJson.has("app_categories_issues")) {

            setAppCategoriesIssues(propertiesJson.getJSONArray("app_categories_issues"));
        }

        appCategoriesArticles = new JSONArray();
        if (propertiesJson.has("app_categories_articles")) {

            setAppCategoriesArticles(propertiesJson.getJSONArray("app_categories_articles"));
        }


        // Sharing options default to enabled; the contact phone number option below defaults to
        // disabled.
        if (propertiesJson.has("app_enable_share_issue")) {
            setEnableShareIssue(propertiesJson.getBoolean("app_enable_share_issue"));
        } else setEnableShareIssue(true);

        if (propertiesJson.has("app_enable_share_article")) {
            setEnableShareArticle(propertiesJson.getBoolean("app_enable_share_article"));
        } else setEnableShareArticle(true);

        if (propertiesJson.has("app_enable_share_modal_webview_url")) {
            setEnableShareModalWebViewUrl(propertiesJson.getBoolean("app_enable_share_modal_webview_url"));
        } else setEnableShareModalWebViewUrl(true);

        if (propertiesJson.has("app_contact_enable_phone_number")) {
            setEnableEmailPhoneNumber(propertiesJson.getBoolean("app_contact_enable_phone_number"));
        } else setEnableEmailPhoneNumber(false);

        // shelf gradient from the top and bottom shelf colors
        setGradientDrawable(getAppShelfColorTop(), getAppShelfColorBottom());

        // The listener hears about the whole bundle only after every field, including the
        // gradient, has been set; an exception anywhere above skips this call.
        if (getmListener() != null) {
            getmListener().onBundlePropertiesUpdated(bundleJson);
        }


    }
    //endregion

    //region GETTER/SETTER (Property Access)

    @Bindable
    public GradientDrawable getGradientDrawable() {
        // Null until the first update reaches setGradientDrawable; each update replaces it with a
        // new drawable object.
        return gradientDrawable;
    }

    /**
     * Each bindable getter pairs with a setter that calls notifyPropertyChanged with the matching
     * BR id, which is how bound layouts learn of new values.
     */
    @Bindable
    public String getAccessToken() {
        return accessToken;
    }

    @Bindable
    public String getAppId() {
        return appId;
    }

    @Bindable
    public String getHash() {
        return hash;
    }

    @Bindable
    public int getAppActionButtonBackgroundColor() {
        return appActionButtonBackgroundColor;
    }

    @Bindable
    public int getAppActionButtonTitleColor() {
        return appActionButtonTitleColor;
    }

    @Bindable
    public int getAppArchiveButtonBackgroundColor() {
        return appArchiveButtonBackgroundColor;
    }

    @Bindable
    public int getAppArchiveButtonTitleColor() {
        return appArchiveButtonTitleColor;
    }

    @Bindable
    public JSONArray getAppBanners() {
        return appBanners;
    }

    @Bindable
    public int getAppIssueCellBackgroundColor() {
        // May be fully transparent white when the bundle's value was exactly "transparent".
        return appIssueCellBackgroundColor;
    }

    @Bindable
    public String getAppIssueCellType() {
        return appIssueCellType;
    }

    @Bindable
    public int getAppIssueCoverBackgroundColor() {
        return appIssueCoverBackgroundColor;
    }

    @Bindable
    public int getAppIssueInfoColor() {
        return appIssueInfoColor;
    }

    @Bindable
    public int getAppIssueTitleColor() {
        return appIssueTitleColor;
    }

    @Bindable
    public int getAppNavBackgroundColor() {
        return appNavBackgroundColor;
    }

    @Bindable
    public int getAppNavButtonColor() {
        return appNavButtonColor;
    }

    @Bindable
    public int getAppNavTitleColor() {
        return appNavTitleColor;
    }

    @Bindable
    public int getAppPreviewBackgroundColor() {
        return appPreviewBackgroundColor;
    }

    @Bindable
    public int getAppPreviewInfoColor() {
        return appPreviewInfoColor;
    }

    @Bindable
    public int getAppPreviewTitleColor() {
        return appPreviewTitleColor;
    }

    @Bindable
    public int getAppShelfColorBottom() {
        return appShelfColorBottom;
    }

    @Bindable
    public int getAppShelfColorTop() {
        return appShelfColorTop;
    }

    @Bindable
    public int getAppBannerBackgroundColor() {
        return appBannerBackgroundColor;
    }

    @Bindable
    public String getAppBannerImageSize() {
        return appBannerImageSize;
    }

    @Bindable
    public String getAppShelfImage() {
        return appShelfImage;
    }

    @Bindable
    public String getShelfImageRepeat() {
        return shelfImageRepeat;
    }

    @Bindable
    public int getAppSubscribeButtonBackgroundColor() {
        return appSubscribeButtonBackgroundColor;
    }

    @Bindable
    public int getAppSubscribeButtonTitleColor() {
        return appSubscribeButtonTitleColor;
    }

    @Bindable
    public String getFeatureGraphic() {
        return featureGraphic;
    }

    @Bindable
    public String getAppIcon() {
        return appIcon;
    }

    @Bindable
    public String getAppBannerImage() {
        return appBannerImage;
    }

    @Bindable
    public String getEmailReplyTo() {
        return emailReplyTo;
    }

    @Bindable
    public String getEmailSenderName() {
        return emailSenderName;
    }

    @Bindable
    public JSONArray getAppSubscriptions() {
        // Empty rather than null after any update, since the update starts from a new empty array.
        return appSubscriptions;
    }

    /**
     * The unannotated getters that follow belong to flags and strings whose setters send no
     * notification; read them when needed rather than binding to them.
     */
    public boolean getIsSupportRedeemCode() {
        return isSupportRedeemCode;
    }

    public boolean getIsShowAccount() {
        return isShowAccount;
    }

    public String getAppModalBackgroundImage() {
        return appModalBackgroundImage;
    }

    public boolean getIsShowSignup() {
        return isShowSignup;
    }

    public boolean getIsShowNewsletterSetting() {
        return isShowNewsletterSetting;
    }

    public String getSubsriptionInfo() {
        return subsriptionInfo;
    }

    public boolean getIsAppShowLogin() {

        return appShowLogin;
    }

    public boolean isAppShowBanner() {
        return appShowBanner;
    }

    /**
     * Keeps the previous options object when a later bundle omits the key; null if no bundle ever
     * had it.
     */
    public JSONObject getRatingOptions() {
        return ratingOptions;
    }

    public String getMarketingUrl() {
        return marketingUrl;
    }

    public boolean isEnablePreviewMode() {
        return isEnablePreviewMode;
    }

    public String getAppInfoTabHtml() {
        return appInfoTabHtml;
    }

    public String getAppCustomSignupText() {
        return appCustomSignupText;
    }

    public boolean isEnableTokenParser() {
        return isEnableTokenParser;
    }

    public String getAppPrivacyPolicy() {
        return appPrivacyPolicy;
    }

    public String getAppTermsOfService() {
        return appTermsOfService;
    }

    public boolean isAppReviewMode() {

        return isAppReviewMode;
    }

    public boolean isShowSocialLogin() {
        return isShowSocialLogin;
    }

    public String getAppSeverityLog() {

        return appSeverityLog;
    }

    public boolean isShowSearchFilter() {
        return isShowSearchFilter;
    }

    public JSONArray getAppPages() {
        // Empty rather than null after an update.
        return appPages;
    }

    public JSONObject getAppProperties() {
        // Returns the very object stored by the last update, so changing it also changes what
        // later callers see.
        return appProperties;
    }

    public String getAppBundleVersion() {
        return appBundleVersion;
    }

    @Bindable
    public int getAppSideBarBackgroundColor() {
        return appSideBarBackgroundColor;
    }

    @Bindable
    public int getAppSideBarBackgroundColorDarker() {
        // Derived from the sidebar background by darken, 5% per channel.
        return appSideBarBackgroundColorDarker;
    }

    @Bindable
    public int getAppSideBarIconColor() {
        return appSideBarIconColor;
    }

    @Bindable
    public int getAppSideBarTextColor() {
        return appSideBarTextColor;
    }

    @Bindable
    public int getAppSideBarTextColorLighten() {
        // Derived from the sidebar text color by lighten, 10% per channel.
        return appSideBarTextColorLighten;
    }

    public String getAppBundleSpec() {
        return appBundleSpec;
    }
    //endregion

    //region intColor
    private int intColor(String colorString) {
        // White is returned for any string containing neither "rgb" nor "#", and for an "rgb" or
        // "#" value that cannot be read.
        int actualColor = Color.WHITE;
        // Lowercasing lets "RGB(...)" and "#FFAABB" match the checks below. A null string throws
        // NullPointerException here, so callers must always pass a string.
        colorString = colorString.toLowerCase();

        if (colorString.contains("rgb")) {

            String rgbValues;
            // rgba is removed before rgb, because removing only "rgb" from "rgba(" would leave a
            // stray "a" that parseInt rejects.
            if (colorString.contains("rgba")) {
                rgbValues = colorString.replace("rgba", "");
            } else {
                rgbValues = colorString.replace("rgb", "");
            }

            rgbValues = rgbValues.replace("(", "");
            rgbValues = rgbValues.replace(")", "");
            rgbValues = rgbValues.replace(" ", "");


            // Example: "rgba(255, 128, 0, 0.5)" becomes "255,128,0,0.5" and splits into four
            // parts. Fewer than three parts, or a non-integer channel such as "12.5", keeps the
            // white default, as a "#" value that parseColor rejects does.
            String rgbArray[] = rgbValues.split(",");
            // NumberFormatException from parseInt and parseDouble is a subclass of
            // IllegalArgumentException, so the single catch below covers bad numbers as well as a
            // missing channel.
            try {
                Integer red = Integer.parseInt(rgbArray[0]);
                Integer green = Integer.parseInt(rgbArray[1]);
                Integer blue = Integer.parseInt(rgbArray[2]);
                // A three-part value is fully opaque.
                Integer alpha = 255;

                if (rgbArray.length == 4) {
                    // Alpha arrives as a 0 to 1 fraction, is scaled to 0 to 255 and then
                    // truncated: 0.5 becomes 127.5 and then 127.
                    Double scaledAlpha = Double.parseDouble(rgbArray[3]) * 255D;
                    alpha = scaledAlpha.intValue();
                }

                actualColor = Color.argb(alpha, red, green, blue);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                // Color was not defined correctly
            }

        } else if (colorString.contains("#")) {
            try {
                // parseColor is given the whole string, so any text before the "#" makes it throw,
                // and the result stays white.
                actualColor = Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                // Color was not defined correctly
            }
        }

        return actualColor;
    }

    /**
     * Keeps red, green and blue and replaces alpha: 0xFF336699 with alpha 128 becomes 0x80336699.
     */
    public int convertToTransparent(int colorInt, int alpha) {

        return Color.argb(alpha, Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt));

    }

    /**
     * Scales each channel up by its own size and keeps alpha, so black stays black, because growth
     * is proportional to the channel value.
     */
    private int lighten(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Scales each channel down by the fraction and keeps alpha; the result never drops below 0.
     */
    private int darken(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    private static int darkenColor(int color, double fraction) {
        // Truncates after subtracting: channel 234 with 0.05 gives 234 - 11.7 = 222.3, so 222.
        return (int) Math.max(color - (color * fraction), 0);
    }

    private static int lightenColor(int color, double fraction) {
        // Clamped at 255 and then truncated: 105 with 0.1 gives 115.5, so 115.
        return (int) Math.min(color + (color * fraction), 255);
    }
    //endregion

    //region Setter
    private int appSideBarBackgroundColor, appSideBarBackgroundColorDarker;
    private int appSideBarIconColor;
    private int appSideBarTextColor, appSideBarTextColorLighten;
    /**
     * Built from the shelf top and bottom colors at the end of each update; read through the
     * bindable getter.
     */
    private GradientDrawable gradientDrawable;

    /**
     * Each call allocates a new vertical gradient that runs from startColor at the top to endColor
     * at the bottom.
     */
    public void setGradientDrawable(int startColor, int endColor) {
        int colors[] = {startColor, endColor};
        this.gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // The BR id must match the bindable getter's property name, or bound views are not
        // refreshed.
        notifyPropertyChanged(BR.accessToken);
    }

    public void setAppId(String appId) {
        this.appId = appId;
        notifyPropertyChanged(BR.appId);
    }

    public void setHash(String hash) {
        this.hash = hash;
        notifyPropertyChanged(BR.hash);
    }

    public void setAppActionButtonBackgroundColor(String colorString) {
        appActionButtonBackgroundColor = intColor(colorString);
        notifyPropertyChanged(BR.appActionButtonBackgroundColor);
    }

    public void setAppActionButtonTitleColor(String colorString) {
        appActionButtonTitleColor = intColor(colorString);
        notifyPropertyChanged(BR.appActionButtonTitleColor);
    }

    public void setAppArchiveButtonBackgroundColor(String colorString) {
        appArchiveButtonBackgroundColor = intColor(colorString);
        notifyPropertyChanged(BR.appArchiveButtonBackgroundColor);
    }

    public void setAppArchiveButtonTitleColor(String colorString) {
        appArchiveButtonTitleColor = intColor(colorString);
        notifyPropertyChanged(BR.appArchiveButtonTitleColor);
    }

    public void setAppBanners(JSONArray appBanners) {
        this.appBanners = appBanners;
        notifyPropertyChanged(BR.appBanners);
    }

    public void setAppIssueCellBackgroundColor(String colorString) {
        // An exact, case-sensitive match, because it runs before intColor lowercases anything.
        // "Transparent" goes through intColor instead and becomes opaque white.
        if (colorString.equals("transparent")) {
            // fully transparent white
            appIssueCellBackgroundColor = 0x00FFFFFF;
        } else {
            appIssueCellBackgroundColor = intColor(colorString);
        }

        notifyPropertyChanged(BR.appIssueCellBackgroundColor);
    }

    public void setAppIssueCellType(String appIssueCellType) {
        this.appIssueCellType = appIssueCellType;
        notifyPropertyChanged(BR.appIssueCellType);
    }

    public void setAppIssueCoverBackgroundColor(String colorString) {
        appIssueCoverBackgroundColor = intColor(colorString);
        notifyPropertyChanged(BR.appIssueCoverBackgroundColor);
    }

    public void setAppIssueInfoColor(String colorString) {
        appIssueInfoColor = intColor(colorString);
        notifyPropertyChanged(BR.appIssueInfoColor);
    }

    public void setAppIssueTitleColor(String colorString) {
        appIssueTitleColor = intColor(colorString);
        notifyPropertyChanged(BR.appIssueTitleColor);
    }

    public void setAppNavBackgroundColor(String colorString) {
        appNavBackgroundColor = intColor(colorString);
        notifyPropertyChanged(BR.appNavBackgroundColor);
    }

    public void setAppNavButtonColor(String colorString) {
        appNavButtonColor = intColor(colorString);
        notifyPropertyChanged(BR.appNavButtonColor);
    }

    public void setAppNavTitleColor(String colorString) {
        appNavTitleColor = intColor(colorString);
        notifyPropertyChanged(BR.appNavTitleColor);
    }

    public void setAppPreviewBackgroundColor(String colorString) {
        appPreviewBackgroundColor = intColor(colorString);
        notifyPropertyChanged(BR.appPreviewBackgroundColor);
    }

    public void setAppPreviewInfoColor(String colorString) {
        appPreviewInfoColor = intColor(colorString);
        notifyPropertyChanged(BR.appPreviewInfoColor);
    }

    public void setAppPreviewTitleColor(String colorString) {
        appPreviewTitleColor = intColor(colorString);
        notifyPropertyChanged(BR.appPreviewTitleColor);
    }

    public void setAppShelfColorBottom(String colorString) {
        appShelfColorBottom = intColor(colorString);
        notifyPropertyChanged(BR.appShelfColorBottom);
    }

    public void setAppShelfColorTop(String colorString) {
        appShelfColorTop = intColor(colorString);
        notifyPropertyChanged(BR.appShelfColorTop);
    }

    public void setAppBannerBackgroundColor(String colorString) {
        appBannerBackgroundColor = intColor(colorString);
        notifyPropertyChanged(BR.appBannerBackgroundColor);
    }

    public void setAppBannerImageSize(String appBannerImageSize) {
        this.appBannerImageSize = appBannerImageSize;
        notifyPropertyChanged(BR.appBannerImageSize);
    }

    public void setAppShelfImage(String appShelfImage) {
        this.appShelfImage = appShelfImage;
        notifyPropertyChanged(BR.appShelfImage);
    }


    public void setShelfImageRepeat(String shelfImageRepeat) {
        this.shelfImageRepeat = shelfImageRepeat;
        notifyPropertyChanged(BR.shelfImageRepeat);
    }

    public void setAppSubscribeButtonBackgroundColor(String colorString) {
        appSubscribeButtonBackgroundColor = intColor(colorString);
        notifyPropertyChanged(BR.appSubscribeButtonBackgroundColor);
    }

    public void setAppSubscribeButtonTitleColor(String colorString) {
        appSubscribeButtonTitleColor = intColor(colorString);
        notifyPropertyChanged(BR.appSubscribeButtonTitleColor);
    }

    public void setFeatureGraphic(String featureGraphic) {
        this.featureGraphic = featureGraphic;
        notifyPropertyChanged(BR.featureGraphic);
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
        notifyPropertyChanged(BR.appIcon);
    }

    public void setAppBannerImage(String appBannerImage) {
        this.appBannerImage = appBannerImage;
        notifyPropertyChanged(BR.appBannerImage);
    }

    public void setEmailReplyTo(String emailReplyTo) {
        this.emailReplyTo = emailReplyTo;
        notifyPropertyChanged(BR.emailReplyTo);
    }

    public void setEmailSenderName(String emailSenderName) {
        this.emailSenderName = emailSenderName;
        notifyPropertyChanged(BR.emailSenderName);
    }

    public void setAppSubscriptions(JSONArray appSubscriptions) {

        // A null array is ignored, so the previous list and its observers stay unchanged.
        if (appSubscriptions != null) {

            this.appSubscriptions = appSubscriptions;
            notifyPropertyChanged(BR.appSubscriptions);

        }
    }

    /**
     * From here on, the flag and string setters assign fields without notifying observers.
     */
    public void setIsSupportRedeemCode(boolean isSupportRedeemCode) {
        this.isSupportRedeemCode = isSupportRedeemCode;
    }

    public void setIsShowAccount(boolean isShowAccount) {
        this.isShowAccount = isShowAccount;
    }

    public void setAppModalBackgroundImage(String appModalBackgroundImage) {
        this.appModalBackgroundImage = appModalBackgroundImage;
    }

    public void setIsShowSignup(boolean isShowSignup) {
        this.isShowSignup = isShowSignup;
    }

    public void setIsShowNewsletterSetting(boolean isShowNewsletterSetting) {
        this.isShowNewsletterSetting = isShowNewsletterSetting;
    }

    public void setSubsriptionInfo(String subsriptionInfo) {
        this.subsriptionInfo = subsriptionInfo;
    }

    public void setAppShowLogin(boolean appShowLogin) {

        this.appShowLogin = appShowLogin;
    }

    public void setAppShowBanner(boolean appShowBanner) {
        this.appShowBanner = appShowBanner;
    }

    public void setMarketingUrl(String marketingUrl) {
        this.marketingUrl = marketingUrl;
    }

    public void setRatingOptions(JSONObject ratingOptions) {
        this.ratingOptions = ratingOptions;
    }

    public void setEnablePreviewMode(boolean enablePreviewMode) {
        isEnablePreviewMode = enablePreviewMode;
    }

    public void setAppInfoTabHtml(String appInfoTabHtml) {
        this.appInfoTabHtml = appInfoTabHtml;
    }

    public void setEnableTokenParser(boolean enableTokenParser) {
        isEnableTokenParser = enableTokenParser;
    }

    public void setAppPrivacyPolicy(String appPrivacyPolicy) {
        this.appPrivacyPolicy = appPrivacyPolicy;
    }

    public void setAppTermsOfService(String appTermsOfService) {
        this.appTermsOfService = appTermsOfService;
    }

    public void setAppCustomSignupText(String appCustomSignupText) {

        this.appCustomSignupText = appCustomSignupText;
    }

    public void setAppReviewMode(boolean appReviewMode) {
        isAppReviewMode = appReviewMode;
    }

    public void setShowSocialLogin(boolean showSocialLogin) {
        isShowSocialLogin = showSocialLogin;
    }

    public void setAppSeverityLog(String appSeverityLog) {
        this.appSeverityLog = appSeverityLog;
    }

    public void setShowSearchFilter(boolean showSearchFilter) {
        isShowSearchFilter = showSearchFilter;
    }


    public void setAppPages(JSONArray appPages) {
        this.appPages = appPages;
    }

    /**
     * Stores the reference as given; updatePropertiesWithJSON passes the live "properties" object.
     */
    public void setAppProperties(JSONObject appProperties) {
        this.appProperties = appProperties;
    }

    public void setAppBundleVersion(String appBundleVersion) {
        this.appBundleVersion = appBundleVersion;
    }

    public void setAppSideBarBackgroundColor(String colorCode) {
        this.appSideBarBackgroundColor = intColor(colorCode);
        notifyPropertyChanged(BR.appSideBarBackgroundColor);

        // slightly darker shade of the sidebar background
        this.appSideBarBackgroundColorDarker = darken(appSideBarBackgroundColor, 0.05D);

        // The derived shade is stored before this notification: the default #EAEAEA, 234 per
        // channel, darkens to 222 per channel, #DEDEDE.
        notifyPropertyChanged(BR.appSideBarBackgroundColorDarker);
    }

    public void setAppSideBarIconColor(String colorCode) {
        this.appSideBarIconColor = intColor(colorCode);
        notifyPropertyChanged(BR.appSideBarIconColor);
    }

    public void setAppSideBarTextColor(String colorCode) {

        this.appSideBarTextColor = intColor(colorCode);
        notifyPropertyChanged(BR.appSideBarTextColor);

        // Recomputed whenever the text color changes: the default #696969, 105 per channel,
        // lightens to 115 per channel, #737373.
        this.appSideBarTextColorLighten = lighten(appSideBarTextColor, 0.1D);

        notifyPropertyChanged(BR.appSideBarTextColorLighten);

    }

    public void setAppBundleSpec(String appBundleSpec) {
        this.appBundleSpec = appBundleSpec;
    }

    //endregion

    //region Listener

    public interface onBundleUpdatedListener {
        /**
         * Fired at the end of every completed updatePropertiesWithJSON, whether the bundle came
         * from the asset, the cache or a download, and it receives the full bundle object.
         */
        void onBundlePropertiesUpdated(JSONObject bundleJson);

        /**
         * Fired after a network response has been handled, even if parsing it failed, and after
         * the asset is loaded; a cache load alone does not fire it.
         */
        void onBundleDownloaded();

        /**
         * Fired with the network error, or with a Throwable whose message is "No Internet
         * Connection" when the device is offline.
         */
        void onBundleDownloadFailed(Throwable error);
    }
    //endregion

}
