/*
 * Wraps the Google Play billing library in one shared object that the rest of the app uses for
 * purchases, subscriptions and product queries. Callers must call setContext and setActivity, then
 * initialize, before any method that touches the billing processor. Purchases and subscriptions
 * are started here, and the library reports their outcomes back through the IBillingHandler
 * callbacks below. Those callbacks pass each outcome on to at most one registered listener. The id
 * of the last one-time purchase is kept so that a later billing error can be tied to a product.
 */
package com.zenvalin.magazine.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zenvalin.magazine.models.Settings;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class InAppManager implements BillingProcessor.IBillingHandler{

    private static final String TAG = "InAppManager";

    /**
     * Replaces any earlier listener, and passing null stops outcomes from being passed on.
     */
    public void setInAppPurchaseListener(InAppPurchaseListener inAppPurchaseListener) {
        this.inAppPurchaseListener = inAppPurchaseListener;
    }

    public interface InAppPurchaseListener {
        void onProductPurchased(String productId, TransactionDetails details);
        void onPurchaseHistoryRestored();
        void onBillingError(String productId, int errorCode, Throwable error);
    }

    /**
     * Created eagerly when the class loads, so every caller shares one billing processor, context
     * and activity.
     */
    private static final InAppManager ourInstance = new InAppManager();
    public static InAppManager getInstance() {
        return ourInstance;
    }

    private InAppPurchaseListener inAppPurchaseListener;
    private BillingProcessor billingProcessor;
    private Activity activity;
    private Context context;

    /**
     * Set only by purchase and cleared by onBillingError, so an error after subscribe reports the
     * last purchased id or null.
     */
    private String productId;

    private InAppManager() {
    }

    /**
     * Reads the context field, so setContext must come first. Each call builds a new processor.
     * Until the first call, every method that uses billingProcessor without a null check throws
     * NullPointerException.
     */
    public void initialize() {
        billingProcessor = new BillingProcessor(context, Settings.getInstance().getGooglePlayLicenseKey(), this);
    }

    public void setContext(Context contextIn) {
        context = contextIn;
    }

    public void setActivity(Activity activityIn) {
        activity = activityIn;
    }

    // in app payments
    public void purchase(String productId) {
        // Remembered before the flow starts because the library's error callback carries no
        // product id.
        this.productId = productId;
        String customerId = AppConfiguration.getUserId();
        // The activity hosts the Play purchase screen, and the app's user id goes in as the third
        // argument.
        billingProcessor.purchase(activity, productId, customerId);
    }

    public void subscribe(String productId) {
        String customerId = AppConfiguration.getUserId();
        billingProcessor.subscribe(activity, productId, customerId);
    }

    public void consumePurchase(String productId) {
        billingProcessor.consumePurchase(productId);
    }

    /**
     * Returns false only when the library cannot load owned purchases from Google Play, and then
     * logs the failure to logcat and LogManager.
     */
    public boolean restorePurchases() {
        boolean isSuccess = true;

        // load the owned products from google play into the billing processor
        if(!billingProcessor.loadOwnedPurchasesFromGoogle()){
            isSuccess = false;

            Log.e(TAG, "Restore Purchases failed");
            LogManager.getInstance().addLog(LogManager.LOG_FLAG_ERROR, "InAppManager - Restore Purchases failed");
        }
        return isSuccess;
    }

    public SkuDetails getPurchaseSkuDetails(String productId){
        return billingProcessor.getPurchaseListingDetails(productId);
    }

    public List<SkuDetails> getPurchasesSkuDetails(ArrayList<String> productIds){
        return billingProcessor.getPurchaseListingDetails(productIds);
    }

    public SkuDetails getSubscriptionSkuDetails(String productId){
        return billingProcessor.getSubscriptionListingDetails(productId);
    }

    public List<String> getListOwnedProducts(){
        return billingProcessor.listOwnedProducts();
    }

    public List<String> getListOwnedSubscriptions(){
        return billingProcessor.listOwnedSubscriptions();
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return billingProcessor.getPurchaseTransactionDetails(productId);
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return billingProcessor.getSubscriptionTransactionDetails(productId);
    }

    public List<SkuDetails> getSubscriptionsSkuDetails(ArrayList<String> productIds) {
        return billingProcessor.getSubscriptionListingDetails(productIds);
    }

    public boolean isPurchased(String productId){
        return billingProcessor.isPurchased(productId);
    }

    public boolean isSubscribed(String productId){
        return billingProcessor.isSubscribed(productId);
    }

    /**
     * A product counts as a subscription only if the library returns a subscription listing for
     * it. Any other id, including an unknown one, is reported as "product". Both strings must
     * match the comparisons in getProductPrice and getCurrencyCode.
     */
    public String getProductType(String productId) {

        // check type product
        if(getSubscriptionSkuDetails(productId) != null){
            return "subscription";
        }
        return "product";
    }

    // get price
    public double getProductPrice(String productId) {
        // Stays 0.0 when no listing is found for the id.
        double price = 0.0;

        String productType = getProductType(productId);

        if(productType.equals("product")){
            SkuDetails skuDetails = getPurchaseSkuDetails(productId);
            if(skuDetails != null){
                price = skuDetails.priceValue;
            }
        }
        else if(productType.equals("subscription")){
            SkuDetails skuDetails = getSubscriptionSkuDetails(productId);
            if(skuDetails != null){
                price = skuDetails.priceValue;
            }
        }

        return price;
    }

    public String getCurrencyCode(String productId) {

        // Get currency code
        String currency = Currency.getInstance(ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0)).getCurrencyCode();

        String productType = getProductType(productId);

        if(productType.equals("product")){
            SkuDetails skuDetails = getPurchaseSkuDetails(productId);
            if(skuDetails != null && skuDetails.currency != null){
                currency = skuDetails.currency;
            }
        }
        else if(productType.equals("subscription")){
            SkuDetails skuDetails = getSubscriptionSkuDetails(productId);
            if(skuDetails != null && skuDetails.currency != null){
                currency = skuDetails.currency;
            }
        }

        return currency;
    }

    /**
     * Null-checked, so this can run before initialize without throwing.
     */
    public void release(){
        if(billingProcessor != null){
            billingProcessor.release();
        }
    }

    public boolean isInitialized(){
        return billingProcessor.isInitialized();
    }

    /**
     * Static library check against the activity, so it does not need initialize, but it does need
     * setActivity.
     */
    public boolean isAvailable (){
        return BillingProcessor.isIabServiceAvailable(activity);
    }

    public boolean isOneTimePurchaseSupported(){
        return billingProcessor.isOneTimePurchaseSupported();
    }

    public boolean isSubscriptionUpdateSupported(){
        return billingProcessor.isSubscriptionUpdateSupported();
    }

    // forwarded from the activity's onActivityResult
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // Returns true when the billing library handled the result, so the caller can skip its own
        // handling.
        return billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if(inAppPurchaseListener != null)
            inAppPurchaseListener.onProductPurchased(productId, details);
    }

    /**
     * Nothing is passed on for initialization, so callers use isInitialized to check readiness.
     */
    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {
        if(inAppPurchaseListener != null)
            inAppPurchaseListener.onPurchaseHistoryRestored();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if(inAppPurchaseListener != null)
            inAppPurchaseListener.onBillingError(productId, errorCode, error);

        // Cleared so that a later error with no new purchase is reported with a null id.
        productId = null;

        Log.e(TAG, "BillingProcessor onBillingError, errorCode = " + errorCode +" , error = " + error);
        LogManager.getInstance().addLog(LogManager.LOG_FLAG_WARNING, "InAppManager - onBillingError, errorCode = " + errorCode +" , error = " + error);
    }

    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }
}
