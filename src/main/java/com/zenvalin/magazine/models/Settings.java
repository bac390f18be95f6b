/*
 * Reads the app configuration once from the settings.json asset into an eagerly built singleton
 * and exposes each value through a getter. The constructor reads the keys in a fixed order, ending
 * with the plugins list. The first key that is missing or has the wrong type stops parsing, so
 * that field and all later ones keep Java defaults (null or false). The plugins list stays null
 * when that happens. Nothing is reloaded after construction.
 */
package com.zenvalin.magazine.models;

import com.zenvalin.magazine.utils.helper.FileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

    private static final String TAG = "Settings";

    /**
     * Built when the class loads, so the asset is read on the first use of Settings.
     */
    private static final Settings ourInstance = new Settings();

    /**
     * Asset path passed to FileHelper. The file must hold a single JSON object with every key read
     * below.
     */
    private final String PATH_SETTINGS = "settings.json";

    private String appId;
    private String appName;
    private String baseUrl;
    private List<String> plugins;
    private String googlePlayLicenseKey;
    private String newsStandManifestUrl;
    private String purchaseConfirmationUrl;
    private String purchasesUrl;
    private String bundleAuthUrl;
    private String bundleUrl;
    private String readerSignInUrl;
    private String readerSignOutUrl;
    private String readerSignUpUrl;
    private String readerResendConfirmUrl;
    private String readerForgotPasswordUrl;
    private String readerUpdateProfileUrl;
    private String readerProfileUrl;
    private String readerRedeemCodeUrl;
    private String zenvalinAccessToken;
    private boolean isRTL;
    private String appLanguage;
    private String countlyHostUrl;
    private String reactBundleUrl;
    private String appLaunchType;
    private String noteListUrl;
    private String noteUpdateUrl;

    public static Settings getInstance() {
        return ourInstance;
    }

    /**
     * Precondition: the asset must produce a JSON object. On null, the first getString throws
     * NullPointerException, which leaves this constructor because only JSONException is caught.
     */
    public Settings() {
        JSONObject jsonObject = loadSettings();
        try {
            this.appId = jsonObject.getString("app_id");
            this.appName = jsonObject.getString("app_name");
            this.baseUrl = jsonObject.getString("base_url");
            this.googlePlayLicenseKey = jsonObject.getString("google_play_license_key");
            this.newsStandManifestUrl = jsonObject.getString("news_stand_manifest_url");
            this.purchaseConfirmationUrl = jsonObject.getString("purchase_confirmation_url");
            this.purchasesUrl = jsonObject.getString("purchases_url");
            // JSON keys are case-sensitive, so the asset must spell this key with the capital A,
            // and appRtlLayout and the other camelCase keys exactly as written.
            this.bundleAuthUrl = jsonObject.getString("bundle_Auth_url");
            this.bundleUrl = jsonObject.getString("bundle_url");
            this.readerSignInUrl = jsonObject.getString("reader_sign_in_url");
            this.readerSignOutUrl = jsonObject.getString("reader_sign_out_url");
            this.readerSignUpUrl = jsonObject.getString("reader_sign_up_url");
            this.readerResendConfirmUrl = jsonObject.getString("reader_resend_confirm_url");
            this.readerForgotPasswordUrl = jsonObject.getString("reader_forgot_password_url");
            this.readerUpdateProfileUrl = jsonObject.getString("reader_update_profile_url");
            this.readerProfileUrl = jsonObject.getString("reader_profile_url");
            this.readerRedeemCodeUrl = jsonObject.getString("reader_redeem_code_url");
            this.zenvalinAccessToken = jsonObject.getString("zenvalinAccessToken");
            // org.json's getBoolean accepts a JSON boolean or the string true or false. Any other
            // value throws and stops the parsing of all later fields.
            this.isRTL = jsonObject.getBoolean("appRtlLayout");
            this.appLanguage = jsonObject.getString("appLanguage");
            this.countlyHostUrl = jsonObject.getString("countly_host_url");
            this.reactBundleUrl = jsonObject.getString("reactBundleUrl");
            this.appLaunchType = jsonObject.getString("appLaunchType");
            this.noteListUrl = jsonObject.getString("noteListUrl");
            this.noteUpdateUrl = jsonObject.getString("noteUpdateUrl");

            // Filled last, so any earlier failure leaves the list null. Order and duplicates from
            // the array are kept, and an empty array gives an empty list.
            this.plugins = new ArrayList<>();
            JSONArray jsonArrayPlugin = jsonObject.getJSONArray("plugins");
            for (int i = 0; i < jsonArrayPlugin.length(); i++) {
                String plugin = jsonArrayPlugin.getString(i);
                this.plugins.add(plugin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject loadSettings() {
        return FileHelper.getJsonObjectFromAsset(PATH_SETTINGS);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by every user of the
     * singleton.
     */
    public List<String> getPlugins() {
        return plugins;
    }

    public String getGooglePlayLicenseKey() {
        return googlePlayLicenseKey;
    }

    public String getNewsStandManifestUrl() {
        return newsStandManifestUrl;
    }

    public String getPurchaseConfirmationUrl() {
        return purchaseConfirmationUrl;
    }

    public String getPurchasesUrl() {
        return purchasesUrl;
    }

    public String getBundleAuthUrl() {
        return bundleAuthUrl;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public String getReaderSignInUrl() {
        return readerSignInUrl;
    }

    public String getReaderSignOutUrl() {
        return readerSignOutUrl;
    }

    public String getReaderSignUpUrl() {
        return readerSignUpUrl;
    }

    public String getReaderResendConfirmUrl() {
        return readerResendConfirmUrl;
    }

    public String getReaderForgotPasswordUrl() {
        return readerForgotPasswordUrl;
    }

    public String getReaderUpdateProfileUrl() {
        return readerUpdateProfileUrl;
    }

    public String getReaderProfileUrl() {
        return readerProfileUrl;
    }

    public String getReaderRedeemCodeUrl() {
        return readerRedeemCodeUrl;
    }

    public String getZenvalinAccessToken() {
        return zenvalinAccessToken;
    }

    public boolean isRTL() {
        return isRTL;
    }

    public String getAppLanguage() {
        return appLanguage;
    }

    public String getCountlyHostUrl() {
        return countlyHostUrl;
    }

    public String getReactBundleUrl() {
        return reactBundleUrl;
    }

    public String getAppLaunchType(){
        return appLaunchType;
    }

    public String getNoteListUrl() {
        return noteListUrl;
    }

    public String getNoteUpdateUrl() {
        return noteUpdateUrl;
    }

}
