/*
 * Keeps one shared in-memory set of magazine issues built from a JSON manifest, plus the
 * subscription, opt-in and purchase state that goes with them. downloadManifest fetches the
 * manifest, saves it encrypted in app-private storage and parses it through processJson.
 * restorePurchases then gets purchase status from the in-app manager and the server, and
 * updatePrices applies update flags, SKUs, prices and purchases to the issues. updatePrices always
 * ends by calling the listener with either an error or a loaded signal. When offline, or when the
 * download fails, the cached manifest and the status saved in ShelfStatus are used instead, and
 * errorDownloadManifest carries the failure through to that final callback.
 */
package com.zenvalin.magazine.models;

import android.content.Context;
import android.util.Log;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.EncryptManager;
import com.zenvalin.magazine.managers.InAppManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class holding the collection of issues for this app.
 * Public interface to initialize and access the information of all
 * available issues through a manifest request.
 */
public class IssueCollection {
    private static final String TAG = "IssueCollection";

    //Static property
    private static final IssueCollection ourInstance = new IssueCollection();

    /**
     * Read from a string resource when the class is first loaded, so ApplicationManager must
     * already be able to serve resources at that moment.
     */
    public static final String ALL_CATEGORIES_STRING = ApplicationManager.getInstance().getString(R.string.ALL_CATEGORIES_TITLE);

    //Instance properties
    private final String LOCAL_DATA_MANIFEST_FILE = "m2B0sr0ir8nxI4BN313Ruw";
    /**
     * Keyed by issue name. processJson builds a new map and swaps it in rather than editing this
     * one, so issues missing from a newer manifest drop out.
     */
    private ConcurrentHashMap<String, Issue> issueMap = new ConcurrentHashMap<>();
    /**
     * Set by processJson as soon as any manifest issue has a product ID.
     */
    private boolean isHasPriceIssues = false;
    /**
     * Set by updatePrices when any issue reports the status "downloaded"; nothing in this class
     * sets it back to false.
     */
    boolean isIssueDownloaded = false;
    /**
     * Set by updatePrices once any issue is marked purchased. On a later run it decides whether an
     * empty server purchase list triggers onPendingTransactions.
     */
    boolean isIssuePurchased = false;

    /**
     * Rebuilt on each processJson: every product ID found in the manifest.
     */
    private ArrayList<String> purchaseProductIds;
    /**
     * The subset of purchaseProductIds whose issue unlock type is "paid". It stays null until
     * processJson first runs, which updatePrices checks for.
     */
    private ArrayList<String> issuePaidProductIds;
    private List<String> categories;
    /**
     * Carries a download failure from downloadManifest to the end of updatePrices, which reports
     * it and then clears it.
     */
    private Throwable errorDownloadManifest;
    /**
     * Rebuilt on every updatePrices; null until that first runs.
     */
    private List<SkuDetails> subscriptionSkus;
    /**
     * This and the two opt-in flags mirror the values in ShelfStatus. They are filled from the
     * server when it answers and from ShelfStatus otherwise.
     */
    private boolean isSubscribed;
    private boolean isOptinRegistered;
    private boolean isOptinValidated;

    private InAppManager inAppManager;
    private ShelfStatus shelfStatus;

    /**
     * onFetchPurchasesError is not final: updatePrices still runs afterwards and sends
     * onIssueCollectionError or onIssueCollectionLoaded.
     */
    public interface OnIssueCollectioListener {
        void onFetchPurchasesError(Throwable error);

        void onIssueCollectionError(Throwable error);

        void onIssueCollectionLoaded();

        void onPendingTransactions();
    }

    /**
     * Only one listener is held; setListener replaces it. Callbacks sent while it is null are
     * dropped.
     */
    private OnIssueCollectioListener mListener;

    //Static methods
    public static IssueCollection getInstance() {
        return ourInstance;
    }


    //Initialization
    public IssueCollection() {
        inAppManager = ApplicationManager.getInstance().getInAppManager();
        shelfStatus = ApplicationManager.getInstance().getShelfStatus();
    }

    public void setListener(OnIssueCollectioListener listener) {
        mListener = listener;
    }

    /**
     * Overwrites the cache file with the encrypted JSON text. If the file cannot be opened, the
     * error is only printed and the old cache stays as it was.
     */
    private void encryptManifestData(JSONArray data) {
        try {
            FileOutputStream fos = ApplicationManager.getInstance().getApplicationContext().openFileOutput(LOCAL_DATA_MANIFEST_FILE, Context.MODE_PRIVATE);
            EncryptManager.secureEncryptionWithFileOutput(data.toString(), fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing, when decryption yields null, or when the text is not
     * valid JSON. Callers treat all three cases as "no cache".
     */
    private JSONArray decryptManifestData() {
        try {
            FileInputStream fis = ApplicationManager.getInstance().getApplicationContext().openFileInput(LOCAL_DATA_MANIFEST_FILE);
            String data = EncryptManager.secureDecryptionWithFileInput(fis);
            if (data != null) {
                try {
                    return new JSONArray(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Entry point for a full refresh. Every path ends in one listener call: through updatePrices,
     * or at once when there is neither a network nor a cache.
     */
    public void downloadManifest() {
        if (ApplicationManager.getInstance().isNetworkConnected()) {
            String device_type = AppConfiguration.getDeviceType();
            String accessToken = AppConfiguration.accessToken();
            // Empty strings mean "no reader session". The checks below leave such values out of
            // the request.
            String reader_email = "";
            String reader_token = "";

            boolean userSession = Reader.getInstance().isUserSession();
            if (userSession) {
                reader_email = Reader.getInstance().email;
                reader_token = Reader.getInstance().token;
            }

            // prepare the request
            Map<String, String> params = new HashMap<>();
            params.put("devicetype", device_type);
            // Only non-empty credentials are sent, so an anonymous request carries only device
            // type, store and platform.
            if (accessToken.length() > 0) params.put("token", accessToken);
            if (reader_email.length() > 0) params.put("reader_email", reader_email);
            if (reader_token.length() > 0) params.put("reader_token", reader_token);
            params.put("store", "google");
            params.put("platform", "android");

            // perform the request
            NetworkManager.getInstance().appManifest(params, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void onNetworkManagerResponse(Object response) {
                    try {
                        JSONArray manifest = (JSONArray) response;

                        // Saving before processJson means the cache holds the latest server
                        // manifest even if parsing it throws afterwards.
                        saveManifest(manifest);
                        processJson(manifest);

                        //update the issue collection object with all required information
                        restorePurchases();
                    } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (mListener != null) {
                            mListener.onIssueCollectionError(e);
                        }
                    }
                }

                @Override
                public void onNetworkManagerFailure(Throwable error) {
                    Log.e(TAG, "DownloadManifestError = " + error.getMessage());
                    
                    // Kept until updatePrices reports it through onIssueCollectionError. Without a
                    // cache, updatePrices does not run here, so the failure is reported at once.
                    errorDownloadManifest = error;
                    // With a cache, the flow goes on as if the download had worked. updatePrices
                    // then reports errorDownloadManifest rather than a loaded signal.
                    if (isCacheAvailable()) {
                        //Process cache data if available
                        loadSubscribeStatus();
                        processManifestFile();
                        restorePurchases();
                    } else {
                        if (mListener != null) {
                            mListener.onIssueCollectionError(error);
                        }
                        // Cleared here because updatePrices is not reached on this path to clear
                        // it.
                        errorDownloadManifest = null;
                    }

                    LogManager.getInstance().addLog("error", TAG + " - DownloadManifestError = " + error.getLocalizedMessage());
                }
            });
        } else {
            /* No Internet connection. Fall back to the cached manifest file
             * and the stored subscription status, if a cache is available.
             */
            errorDownloadManifest = new Throwable("No Internet Connection");
            // Offline, purchases are not queried at all. updatePrices gets null, so no server
            // purchase marking and no pending-transaction check happen.
            if (isCacheAvailable()) {
                loadSubscribeStatus();
                processManifestFile();

                // errorDownloadManifest was set just above, so this run ends with
                // onIssueCollectionError, not onIssueCollectionLoaded.
                updatePrices(null);
            } else {
                if (mListener != null) {
                    mListener.onIssueCollectionError(errorDownloadManifest);
                }
                errorDownloadManifest = null;
            }
        }
    }

    /**
     * Reloads ShelfStatus and copies its three stored flags into the fields used by the getters.
     */
    private void loadSubscribeStatus() {
        shelfStatus.load();
        boolean isSubscribed = shelfStatus.getSubscribeStatus();
        setIsSubscribed(isSubscribed);

        boolean isOptinRegistered = shelfStatus.getOptinRegisteredStatus();
        setIsOptinRegistered(isOptinRegistered);

        boolean isOptinValidated = shelfStatus.getOptinValidatedStatus();
        setIsOptinValidated(isOptinValidated);
    }

    private void saveManifest(JSONArray manifest) {
        encryptManifestData(manifest);
    }

    /**
     * Online, the server's answer is written back to ShelfStatus and saved, so later offline runs
     * can restore it through loadSubscribeStatus. Offline, the stored flags are used as they are.
     */
    private void restorePurchases() {
        if (ApplicationManager.getInstance().isNetworkConnected()) {
            inAppManager.restorePurchases();

            NetworkManager.getInstance().purchaseFetch(new NetworkManager.PurchasesCallback() {
                @Override
                public void onPurchasesFetchResponse(NetworkManager.FetchPurchasesResponse purchases) {
                    setIsSubscribed(purchases.subscribed);
                    setIsOptinRegistered(purchases.optinRegistered);
                    setIsOptinValidated(purchases.optinValidated);
                    shelfStatus.setSubscribeStatus(purchases.subscribed);
                    shelfStatus.setOptinRegisteredStatus(purchases.optinRegistered);
                    shelfStatus.setOptinValidatedStatus(purchases.optinValidated);
                    shelfStatus.save();

                    // Update issues and prices.
                    // purchases.issues are raw, need to be processed further.
                    updatePrices(purchases.issues);
                }

                @Override
                public void onPurchasesFetchFailure(Throwable error) {
                    // The listener hears about the failure first, and the stored status is then
                    // used so the collection still finishes loading.
                    if (mListener != null) {
                        mListener.onFetchPurchasesError(error);
                    }

                    loadSubscribeStatus();
                    updatePrices(null);

                    Log.e(TAG, "FetchPurchasesError = " + error.getMessage());
                    LogManager.getInstance().addLog("error", TAG + " - FetchPurchasesError = " + error.getLocalizedMessage());
                }
            });
        } else {
            loadSubscribeStatus();
            
            updatePrices(null);
        }
    }

    /**
     * Re-parses the cached manifest without any network call and without calling the listener.
     */
    public void consumeManifest() {
        processManifestFile();
    }

    /* Private methods */
    private void processManifestFile() {
        // Errors are only logged, never sent to the listener. A missing or unreadable cache leaves
        // issueMap as it was.
        try {
            JSONArray manifest = decryptManifestData();
            if (manifest != null){
                processJson(manifest);
            }
        } catch (JSONException e) {
            Log.e(TAG, "processing error (invalid json): " + e);
            LogManager.getInstance().addLog("warning", TAG + " - processing eror (invalid json) = " + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.e(TAG, "processing error (buffer error): " + e);
            LogManager.getInstance().addLog("warning", TAG + " - processing eror (buffer error) = " + e.getLocalizedMessage());
        } catch (ParseException e) {
            Log.e(TAG, "processing error (parse error): " + e);
            LogManager.getInstance().addLog("warning", TAG + " - processing eror (parse error) = " + e.getLocalizedMessage());
        }
    }

    /**
     * Turns each manifest entry into an Issue, fills its lists, merges it with the current map,
     * then swaps in the new map and rebuilds the category list.
     */
    private void processJson(JSONArray json) throws JSONException, ParseException, UnsupportedEncodingException {
        if (json == null) return;

        final ConcurrentHashMap<String, Issue> localIssues = new ConcurrentHashMap<>();
        final int counter = json.length();

        // Both lists start fresh on each parse, so product IDs from an older manifest do not carry
        // over.
        purchaseProductIds = new ArrayList<>();
        issuePaidProductIds = new ArrayList<>();

        for (int i = 0; i < counter; i++) {
            // Each element is read as a string and parsed again into its own JSONObject.
            JSONObject jsonObj = new JSONObject(json.getString(i));

            // create the new issue
            Issue issue = new Issue(jsonObj);
            String issueName = issue.getName();
            String pId = issue.getProductId();

            if (pId != null) {
                purchaseProductIds.add(pId);
                isHasPriceIssues = true;

                if (issue.getUnlockType().equals("paid")) {
                    issuePaidProductIds.add(pId);
                }
            }

            // add the issue's categories
            if (jsonObj.has("categories")) {
                JSONArray categoryJSONArray = jsonObj.getJSONArray("categories");

                // Issues without "categories" get an empty list. extractAllCategories and
                // issuesIdWithCategory iterate getCategories without null checks, so this list
                // must be set.
                List<String> categories = new ArrayList<>();
                for (int j = 0; j < categoryJSONArray.length(); j++) {
                    categories.add(categoryJSONArray.get(j).toString());
                }

                issue.setCategories(categories);
            } else {
                issue.setCategories(new ArrayList<String>());
            }

            //Add screen shots
            if (jsonObj.has("screenshots")) {
                JSONArray screenShotsArray = jsonObj.getJSONArray("screenshots");

                List<String> screenShots = new ArrayList<>();
                for (int j = 0; j < screenShotsArray.length(); j++) {
                    screenShots.add(screenShotsArray.get(j).toString());
                }

                issue.setScreenShots(screenShots);
            }

            //Add preview Urls
            if (jsonObj.has("preview_urls")) {
                JSONArray previewUrlsArray = jsonObj.getJSONArray("preview_urls");

                List<String> previewUrls = new ArrayList<>();
                for (int j = 0; j < previewUrlsArray.length(); j++) {
                    previewUrls.add(previewUrlsArray.get(j).toString());
                }

                issue.setPreviewUrls(previewUrls);
            }

            // See if we need to merge the issue into an existing one
            Issue existingIssue = issueMap.get(issueName);
            if (existingIssue == null) {
                // Issue does not exist yet
                localIssues.put(issueName, issue);
            } else if (existingIssue.isIssueDownloading()) {
                // Make sure we don't reset the issue while it is downloading
                localIssues.put(issueName, existingIssue);
            } else {
                // Replace issue by new one from manifest
                localIssues.put(issueName, issue);
            }
        }
        
        // Update current collection
        issueMap = localIssues;

        // All categories string
        categories = extractAllCategories();
    }

    //Locates the cached manifest file
    private File getCachedFile() {
        // Builds the same app-private path that openFileOutput writes to, from the parent
        // directory of getFileStreamPath.
        String parentPath = ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(LOCAL_DATA_MANIFEST_FILE).getParent();
        return new File(parentPath, LOCAL_DATA_MANIFEST_FILE);
    }

    public boolean isCacheAvailable() {
        return getCachedFile().exists() && getCachedFile().isFile();
    }

    public ShelfStatus getShelfStatus() {
        return shelfStatus;
    }

    /**
     * Last step of every load. It flags updates and statuses, applies local SKUs and prices to
     * paid issues, and builds subscriptionSkus. It then marks server-reported purchases and ends
     * with exactly one of the error or loaded callbacks. A null argument skips the server purchase
     * marking.
     */
    private void updatePrices(List<String> purchases) {
        //updates if issues have update
        for (Issue issue : getIssues()) {
            long lastupdate = shelfStatus.lastUpdatedForIssue(issue.getName());
            // A stored time of 0 means none was recorded and is ignored. Example: stored 100 and
            // manifest 200 sets updateAvailable, while a stored 0 does not.
            if ((lastupdate != 0) && (lastupdate != issue.getLastUpdated())) {
                issue.setUpdateAvailable(true);
            }
            String status = issue.getIssueStatus();
            issue.setStatus(status);
            if (status.equals("downloaded")) {
                isIssueDownloaded = true;
            }
        }

        // Handle local issues and prices.
        // Purchased products are processed below in the code. These should
        //  - Update issue object that belongs to the product ID
        //  - Emit 're-enable' event to reload UI
        if (issuePaidProductIds != null && issuePaidProductIds.size() > 0) {
            // Only "paid" product IDs are checked against local purchase records here; other
            // priced issues get no SKU at this step.
            for (String pId : issuePaidProductIds) {
                // issue's SKU is fetched through the purchased product ID
                SkuDetails localSku = inAppManager.getPurchaseSkuDetails(pId);
                if (localSku != null && localSku.productId != null) {
                    List<Issue> assignedIssues = getIssuesByProductId(localSku.productId);
                    // Several issues can share one product ID, so every match receives the SKU,
                    // the price and the update event.
                    for (Issue issue : assignedIssues) {
                        if (issue != null) {
                            if (inAppManager.isPurchased(localSku.productId)) {
                                issue.setPurchased(true);
                                isIssuePurchased = true;
                            }
                            issue.setSku(localSku);
                            issue.setPrice(localSku.priceText);
                            //emit 're-enable' event to reload UI
                            issue.sendUpdateEvent();
                        }
                    }
                }
            }
        }

        // Subscriptions
        ArrayList<String> subscriptionsPIds = new ArrayList<>();
        try {
            // Subscription product IDs come from the app bundle. A JSON error there leaves the
            // list empty, which skips the subscription lookup below.
            JSONArray subscriptionsArray = Bundle.getInstance().getAppSubscriptions();
            if (subscriptionsArray != null) {
                for (int i = 0; i < subscriptionsArray.length(); i++) {
                    subscriptionsPIds.add(subscriptionsArray.getString(i));
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        // Reset on every call, so a failed SKU lookup leaves an empty list, not SKUs from an
        // earlier run.
        subscriptionSkus = new ArrayList<>();
        if (subscriptionsPIds.size() > 0) {
            List<SkuDetails> subscriptions = inAppManager.getSubscriptionsSkuDetails(subscriptionsPIds);
            if (subscriptions != null) {
                // Product IDs with no subscription SKU are looked up as purchase SKUs instead.
                // Example: configured [A, B] but only A returned, so B's purchase SKU is added
                // first and A afterwards.
                if (subscriptionsPIds.size() != subscriptions.size()) {
                    // Some/all subscription product IDs didn't fetch skuDetails.
                    //  - Then fetch available purchase SKUs and use those as subscription SKUs
                    for (String productId : subscriptionsPIds) {
                        // Set to true when any fetched SKU matches; the inner loop keeps going
                        // after a match.
                        Boolean skuFound = false;
                        for (SkuDetails wholeSku : subscriptions) {
                            if (wholeSku.productId.equals(productId))
                                skuFound = true;
                        }
                        if (!skuFound) {
                            SkuDetails purchaseSku = inAppManager.getPurchaseSkuDetails(productId);
                            if (purchaseSku != null && purchaseSku.productId != null) {
                                subscriptionSkus.add(purchaseSku);
                            }
                        }
                    }
                }
                for (SkuDetails wholeSku : subscriptions) {
                    if (wholeSku != null) {
                        subscriptionSkus.add(wholeSku);
                    }
                }
            }
        }

        // Mark issues that are purchased in caller function
        if (purchases != null) {
            // Server-reported product IDs mark their issues purchased even without a local
            // purchase record.
            if (purchases.size() > 0) {
                for (String pId : purchases) {
                    List<Issue> issues = getIssuesByProductId(pId);
                    for (Issue issue : issues) {
                        if (issue != null) {
                            issue.setPurchased(true);
                            issue.setStatus(issue.getIssueStatus());
                            isIssuePurchased = true;

                            // .. and emit 're-enable' event to reload UI
                            issue.sendUpdateEvent();
                        }
                    }
                }
            } else {
                // An empty server list while isIssuePurchased is already true (from the local
                // check above or an earlier run) is reported as pending transactions.
                if (isIssuePurchased) {
                    // No purchases reported although an issue is purchased: notify pending transactions
                    if (mListener != null) {
                        mListener.onPendingTransactions();
                    }
                }
            }
        }
        
        //reset error
        if (errorDownloadManifest != null) {
            //notify error
            if (mListener != null) {
                mListener.onIssueCollectionError(errorDownloadManifest);
            }

            // Cleared after reporting, so the next successful load sends onIssueCollectionLoaded.
            errorDownloadManifest = null;
        } else {
            // No error, indicate that the issue collecion has been loaded
            if (mListener != null) {
                mListener.onIssueCollectionLoaded();
            }
        }
    }

    /**
     * Unique categories across all issues, sorted. Example: ["b","a"] and ["a","c"] give
     * ["a","b","c"]. Duplicates are found with a linear contains check.
     */
    private List<String> extractAllCategories() {
        List<String> categories = new ArrayList<>();

        for (Issue issue : issueMap.values()) {
            for (String category : issue.getCategories()) {
                if (!categories.contains(category)) {
                    categories.add(category);
                }
            }
        }

        Collections.sort(categories);
        return categories;
    }

    public List<Issue> getDownloadingIssues() {
        List<Issue> issues = new ArrayList<>();
        for (Issue i : issueMap.values()) {
            if (i.isDownloading()) {
                issues.add(i);
            }
        }
        
        return issues;
    }
    
    /**
     * Cancels only the issues in the given list that are still downloading when this is called;
     * others are skipped.
     */
    public void cancelDownloadingIssues(List<Issue> issues) {
        // Stop download processes
        for (Issue issue : issues) {
            if (issue.isDownloading()) {
                issue.cancelDownloadJob();
            }
        }
    }

    //Public methods
    public List<String> getCategories() {
        // Null until processJson has run once.
        return categories;
    }
    
    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return inAppManager.getPurchaseTransactionDetails(productId);
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return inAppManager.getSubscriptionTransactionDetails(productId);
    }

    private void setIsSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    private void setIsOptinRegistered(boolean isOptinRegistered) {
        this.isOptinRegistered = isOptinRegistered;
    }

    private void setIsOptinValidated(boolean isOptinValidated) {
        this.isOptinValidated = isOptinValidated;
    }

    public boolean getIsSubscribed() {
        return this.isSubscribed;
    }

    public boolean getIsOptinRegistered() {
        return this.isOptinRegistered;
    }

    public boolean getIsOptinValidated() {
        return this.isOptinValidated;
    }

    public List<SkuDetails> getSubscriptionSkus() {
        return subscriptionSkus;
    }

    /**
     * Issues with a null or empty product ID are skipped; shared IDs appear once per issue.
     */
    public List<String> getIssueProductIds() {
        List<String> productIds = new ArrayList<>();
        for (Issue i : getIssues()) {
            if (i.getProductId() != null && !i.getProductId().equals("")) {
                productIds.add(i.getProductId());
            }
        }
        
        return productIds;
    }

    public List<Issue> getIssues() {
        // Returns a new list of the current map's values, so callers can iterate it while
        // processJson swaps in a new map.
        return new ArrayList<>(issueMap.values());
    }

    public Issue getIssueBySku(SkuDetails sku) {
        return getIssueByProductId(sku.productId);
    }

    /**
     * Returns the first match. Map iteration order is not defined, so when several issues share an
     * ID, which one comes back is not fixed.
     */
    public Issue getIssueByProductId(String productId) {
        for (Issue i : getIssues()) {
            if (i.getProductId() != null && i.getProductId().equals(productId)) return i;
        }
        return null;
    }

    /**
     * Unlike getIssueByProductId, this returns every issue with the ID, which the purchase marking
     * in updatePrices relies on.
     */
    private List<Issue> getIssuesByProductId(String productId) {
        List<Issue> issues = new ArrayList<>();
        for (Issue i : getIssues()) {
            if (i.getProductId() != null && i.getProductId().equals(productId)) {
                issues.add(i);
            }
        }
        return issues;
    }

    /**
     * Exact lookup by the name key that processJson used.
     */
    public Issue getIssueByName(String name) {
        return issueMap.get(name);
    }

    public Issue getIssueById(String id) {
        for (Issue i : getIssues()) {
            if (i.getID().equals(id)) return i;
        }
        return null;
    }

    /**
     * Exact match on category text, with no special case for ALL_CATEGORIES_STRING. Returns an
     * empty array when nothing matches.
     */
    public JSONArray issuesIdWithCategory(String categoryString) {
        JSONArray IDs = new JSONArray();
        if (getIssues().size() > 0) {
            for (Issue i : getIssues()) {
                if (i.getCategories().contains(categoryString))
                    IDs.put(i.getID());
            }
        }
        return IDs;
    }

    public boolean isHasPriceIssues() {
        return isHasPriceIssues;
    }

    public boolean isIssueDownloaded() {
        return isIssueDownloaded;
    }

    public boolean isIssuePurchased() {
        return isIssuePurchased;
    }
}
