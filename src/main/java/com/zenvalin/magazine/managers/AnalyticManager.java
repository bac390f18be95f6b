package com.zenvalin.magazine.managers;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.DeviceId;

/**
 * Wraps Countly. Every recording and profile method first checks isInitialized, so all of them do
 * nothing when initialize found no Countly app key.
 */
public class AnalyticManager {

    private static final String TAG = "AnalyticManager";

    //Events
    public static final String ANALYTICS_SCREEN_LOGIN = "screen_login";
    public static final String ANALYTICS_SCREEN_SIGNUP = "screen_signup";
    public static final String ANALYTICS_SCREEN_PROFILE = "screen_profile";
    public static final String ANALYTICS_SCREEN_FORGOT = "screen_forgot";
    public static final String ANALYTICS_SCREEN_TERMS = "screen_terms";
    public static final String ANALYTICS_SCREEN_PRIVACY = "screen_privacy";
    public static final String ANALYTICS_SCREEN_SHELF = "screen_shelf";
    public static final String ANALYTICS_SCREEN_ISSUE_LIST = "screen_issue_list";
    public static final String ANALYTICS_SCREEN_READING = "screen_issue";
    public static final String ANALYTICS_SCREEN_ISSUE_PREVIEW_CONTENT= "screen_issue_preview_content";
    public static final String ANALYTICS_SCREEN_NOTES = "screen_notes";
    public static final String ANALYTICS_SCREEN_SUBSCRIBE = "screen_subscribe";
    public static final String ANALYTICS_SCREEN_MODAL_WEBVIEW = "screen_modal_webview";
    public static final String ANALYTICS_SCREEN_MESSAGE = "screen_message";
    public static final String ANALYTICS_SCREEN_INFO = "screen_info";
    public static final String ANALYTICS_SCREEN_ARTICLE= "screen_article";
    public static final String ANALYTICS_SCREEN_PREVIEW= "screen_preview";
    public static final String ANALYTICS_SCREEN_PIN = "screen_pin";
    public static final String ANALYTICS_SCREEN_REDEEM = "screen_redeem";

    public static final String ANALYTICS_ISSUE_ARCHIVE = "archive_issue";
    public static final String ANALYTICS_ISSUE_PREVIEW = "preview_issue";
    public static final String ANALYTICS_MODAL_WEBVIEW_URL = "open_modal_webview_url";
    public static final String ANALYTICS_MENU_VISIT = "open_website";
    public static final String ANALYTICS_MENU_CONTACT = "open_contact";
    public static final String ANALYTICS_MENU_RATE = "open_rate";
    public static final String ANALYTICS_MENU_SUBSCRIBE = "purchase_subscription";
    public static final String ANALYTICS_MENU_RESTORE = "restore_purchases";
    public static final String ANALYTICS_MENU_CATEGORY = "category_change";
    public static final String ANALYTICS_PAGE_LAUNCH = "open_app_page";
    public static final String ANALYTICS_PAGE_ACTION = "open_app_page_action";
    public static final String ANALYTICS_APP_URL = "open_app_url";
    public static final String ANALYTICS_APP_NOTIFICATION = "open_notification";
    public static final String ANALYTICS_APP_PREVIEW= "open_preview_mode";
    public static final String ANALYTICS_IN_APP_PURCHASE= "in_app_purchase";
    public static final String ANALYTICS_REDEEM_CODE= "redeem_code";

    //Reader Events
    public static final String ANALYTICS_READER_LOGIN = "login_reader";
    public static final String ANALYTICS_READER_LOGOUT = "logout_reader";
    public static final String ANALYTICS_READER_SIGNUP = "signup_reader";
    public static final String ANALYTICS_READER_CONFIRM = "confirm_reader";
    public static final String ANALYTICS_READER_UPDATE= "update_reader";

    //Purchase Issue Segmentation
    public static final String ANALYTICS_ISSUE_PURCHASE = "purchase_issue";

    //Read Issue Segmentation
    public static final String ANALYTICS_ISSUE_READ = "read_issue";
    public static final String ANALYTICS_ISSUE_DOWNLOAD = "download_issue";
    public static final String ANALYTICS_ISSUE_UPDATE = "update_issue";


    //Read Issue Page Segmentation
    public static final String ANALYTICS_ISSUE_PREVIEW_CONTENT = "read_issue_preview";
    public static final String ANALYTICS_ARTICLE_READ = "read_article";
    public static final String ANALYTICS_SHARE_ARTICLE = "share_article";
    public static final String ANALYTICS_ACTION_READ = "read_page";
    public static final String ANALYTICS_ACTION_ANNOTATION = "click_issue_annotation";
    public static final String ANALYTICS_ACTION_NOTE= "click_issue_note";
    public static final String ANALYTICS_ACTION_BOOKMARK= "click_issue_bookmark";
    public static final String ANALYTICS_ACTION_SHARE= "share_page";
    public static final String ANALYTICS_ACTION_SEARCH= "click_issue_search";
    public static final String ANALYTICS_ACTION_LINK= "click_link";
    public static final String ANALYTICS_ACTION_BANNER= "click_banner";

    //User profile keys, used in `getUserData` and `sendUserProfileWithData`
    private static final String ANALYTICS_USER_PROFILE_NAME = "name";
    private static final String ANALYTICS_USER_PROFILE_EMAIL = "email";
    private static final String ANALYTICS_USER_PROFILE_NEWSLETTER = "newsletter";
    private static final String ANALYTICS_USER_PROFILE_CUSTOM_DATA = "custom_data";
    private static final String ANALYTICS_USER_PROFILE_ID = "reader_id";

    private static final AnalyticManager ourInstance = new AnalyticManager();

    public static AnalyticManager getInstance() {
        return ourInstance;
    }

    private AnalyticManager() {
    }

    /** -------------------------------------------------------------------------------------------
     * INITIALIZATION METHODS
     * -------------------------------------------------------------------------------------------
     */

    /**
     * Initializes the Countly SDK if a Countly app key is configured.
     */
    public void initialize(Context context) {

        // Without an app key Countly is never initialized, which turns every method below into a
        // no-op.
        if (com.zenvalin.magazine.models.Bundle.getInstance().getCountlyAppKey()!=null) {

            Countly.sharedInstance().init(
                    context,
                    Settings.getInstance().getCountlyHostUrl(),
                    com.zenvalin.magazine.models.Bundle.getInstance().getCountlyAppKey(),
                    null,
                    DeviceId.Type.OPEN_UDID);
        }
    }

    /**
     * Initializes event recording for the countly sdk instance. This has to be called in
     * the onCreate method of every activity.
     *
     * @param activity current activity reference.
     */
    public void onCreate(@NonNull Activity activity) {
        if (this.isInitialized())
            Countly.onCreate(activity);
    }

    /** -------------------------------------------------------------------------------------------
     * TRACKING METHODS
     * -------------------------------------------------------------------------------------------
     */

    /**
     * Starts tracking the current sessions duration. this method has to be called in the onStart
     * method of the activity.
     *
     * @param activity current activity reference.
     */
    public void onStart(@NonNull Activity activity) {
        if (this.isInitialized())
            Countly.sharedInstance().onStart(activity);
    }

    /**
     * Ends tracking the current session duration.
     * this method has to be called in the onStop method of the activity.
     */
    public void onStop() {
        if (this.isInitialized())
            Countly.sharedInstance().onStop();
    }

    /**
     * Validates segments for validity
     *
     * @param segments segmentation values as map of string keys and the values.
     * @return true if all values are valid and not null
     */
    private boolean validParams(HashMap<String, String> segments) {
        // A single null value drops the whole event. An empty map passes.
        return segments != null && !segments.containsValue(null);
    }


    /**
     * Method used to send a single event to Countly.
     *
     * @param key event name.
     */
    public void recordEvent(String key) {

        // A fresh map is passed because buildProperties writes into the map it is given.
        recordEvent(key, new HashMap<>());

    }

    /**
     * Method used to send a single event to Countly.
     *
     * @param key event name.
     * @param segmentation segmentation values as map of string keys and the values.
     */
    public void recordEvent(String key, HashMap<String, String> segmentation) {

        if (this.isInitialized() && validParams(segmentation)) {

            HashMap<String, String> segments = buildProperties(segmentation);

            // The count is always 1. The other overloads pass the same count.
            Countly.sharedInstance().recordEvent(key, segments, 1);
        }
    }

    /**
     * Method used to send a single event to Countly.
     *
     * @param key event name.
     * @param segmentation segmentation values as map of string keys and the values.
     * @param duration Duration of the event in seconds
     */
    public void recordEvent(String key, HashMap<String, String> segmentation, double sum, double duration) {

        if (this.isInitialized() && validParams(segmentation)) {

            HashMap<String, String> segments = buildProperties(segmentation);

            // Sum and duration are forwarded unchanged. WebViewFragment passes a sum of 0 and the
            // elapsed timer value as duration.
            Countly.sharedInstance().recordEvent(key,segments, 1, sum, duration);
        }

    }

    /**
     * Method used to send a single event to Countly.
     *
     * @param key event name.
     * @param segmentation segmentation values as map of string keys and the values.
     * @param sum Numeric value to be associated with this event. It can be used to calculate result of
     *            all event sums with the same key. For example how much in total all purchases of the
     *            event "buy" were worth.
     */
    public void recordEvent(String key, HashMap<String, String> segmentation, double sum) {

        if (this.isInitialized() && validParams(segmentation)) {

            HashMap<String, String> segments = buildProperties(segmentation);

            Countly.sharedInstance().recordEvent(key, segments, 1, sum);

        }
    }

    /**
     * Adds the app and user keys to the caller's map and returns that same map. Caller values
     * under "app_id", "app_version" or "user_id" are overwritten. This runs after validParams, so
     * the added values are not checked for null.
     */
    private HashMap<String, String> buildProperties(HashMap<String, String> segmentation) {

        segmentation.put("app_id", AppConfiguration.appID());
        segmentation.put("app_version", AppConfiguration.appVersion());
        segmentation.put("user_id", AppConfiguration.getUserId());
        return segmentation;
    }

    /**
     * Method to update the user profile data. If the reader is not logged in, or all needed params
     * are not valid, it will not be updated.
     */
    public void sendUserProfile() {

        // Null when there is no reader session, in which case nothing is sent.
        Map<String, String> userData = getUserData();

        if (userData != null) {
            sendUserProfileWithData(userData);
        }
    }

    /**
     * Method to update the user profile data. If the reader is not logged in, or all needed params
     * are not valid, it will not be updated.
     */
    public void sendUserProfileWithData(Map<String, String> userData) {

        if (this.isInitialized() && validateData(userData)) {

            //User data that will have the UserData.set()
            Map<String, String> dataSet = new HashMap<>();

            // Populate the user data.
            String userName = userData.get(ANALYTICS_USER_PROFILE_NAME);

            // validateData requires the name and email keys but not non-null values. Only non-null
            // values are sent.
            if(userName != null){
                dataSet.put(ANALYTICS_USER_PROFILE_NAME, userName);
            }

            String userEmail = userData.get(ANALYTICS_USER_PROFILE_EMAIL);

            if(userEmail != null){
                dataSet.put(ANALYTICS_USER_PROFILE_EMAIL, userEmail);
            }

            //Segment values
            Map<String, String> customData = new HashMap<>();

            // A key present with a null value makes requireNonNull throw NullPointerException.
            // getUserData never stores null under these three keys.
            if(userData.containsKey(ANALYTICS_USER_PROFILE_ID))
                customData.put(ANALYTICS_USER_PROFILE_ID, Objects.requireNonNull(userData.get(ANALYTICS_USER_PROFILE_ID)));

            if( userData.containsKey(ANALYTICS_USER_PROFILE_NEWSLETTER))
                customData.put(ANALYTICS_USER_PROFILE_NEWSLETTER, Objects.requireNonNull(userData.get(ANALYTICS_USER_PROFILE_NEWSLETTER)));

            if(userData.containsKey(ANALYTICS_USER_PROFILE_CUSTOM_DATA))
                customData.put(ANALYTICS_USER_PROFILE_CUSTOM_DATA, Objects.requireNonNull(userData.get(ANALYTICS_USER_PROFILE_CUSTOM_DATA)));


            //Set the user profile and the segment values
            Countly.userData.setUserData(dataSet,customData);

            // Send the user profile to Countly.
            Countly.userData.save();
        }
    }

    /**
     * Returns true if {@link Countly} has been successfully initialized.
     *
     * @return true if {@link Countly} has been initialized.
     */
    public Boolean isInitialized() {

        return Countly.sharedInstance().isInitialized();

    }

    private Boolean validateData(Map<String, String> userData) {

        // Only the presence of the name and email keys is checked, not their values.
        if (userData == null)
            return false;

        // Validate if there is a name.
        if (!userData.containsKey(ANALYTICS_USER_PROFILE_NAME))
            return false;

        // Validate if there is an email.
        return userData.containsKey(ANALYTICS_USER_PROFILE_EMAIL);
    }

    private Boolean isUserSession() {

        return Reader.getInstance().isUserSession();
    }

    /**
     * Generates a {@link Map} of data from a user {@link Reader} instance.
     */
    private Map<String, String> getUserData() {

        if (this.isUserSession()) {

            Map<String, String> userData = new HashMap<>();

            //Name Custom Value (required)
            userData.put(ANALYTICS_USER_PROFILE_NAME, Reader.getInstance().firstName + " " +Reader.getInstance().lastName);

            //Email Custom Value (required)
            userData.put(ANALYTICS_USER_PROFILE_EMAIL, Reader.getInstance().email);

            //Reader newsletter status
            userData.put(ANALYTICS_USER_PROFILE_NEWSLETTER, String.valueOf(Reader.getInstance().isSubscribeNewsletter));

            //Reader extra attributes
            if(Reader.getInstance().customData.length() != 0)
                userData.put(ANALYTICS_USER_PROFILE_CUSTOM_DATA, Reader.getInstance().customData.toString());

            // IDs of zero or below are left out rather than sent.
            if (Reader.getInstance().ID > 0)
                userData.put(ANALYTICS_USER_PROFILE_ID, String.valueOf(Reader.getInstance().ID));

            return userData;

        } else {

            return null;
        }
    }

}
