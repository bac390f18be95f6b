// Stand-in for Google Play's in-app billing service (com.android.vending.billing.IInAppBillingService, API 3),
// which the served anjlab billing library binds to. It answers as a store where nothing is paid: billing is
// supported, product details come from the catalogue stubs/billing/catalogue.json (read from the working directory,
// else from the class path), nothing is owned, and every purchase and subscription is refused (the buy flow ends
// with USER_CANCELED). Only test code may call setPaid/setOwned; then a purchase of a catalogue product is recorded
// as owned and its buy intent carries the result Play returns (RESPONSE_CODE, INAPP_PURCHASE_DATA and an empty
// INAPP_DATA_SIGNATURE), which the test delivers as the activity result of BillingProcessor's request code.
package com.android.vending.billing.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final String CATALOGUE = "stubs/billing/catalogue.json";
    private static final String TAG = "BillingServiceStandIn";

    private final Context context;
    // product id -> purchase data, in the order bought
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private boolean paid;
    private int orders;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: from now on purchases go through and are owned; false forgets what was owned. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
        if (!paid) {
            owned.clear();
        }
    }

    /** For tests only: the catalogue product is owned, as if bought earlier. */
    public synchronized void setOwned(String productId) throws JSONException {
        JSONObject product = findProduct(productId);
        if (product == null) {
            throw new IllegalArgumentException("not in the catalogue: " + productId);
        }
        owned.put(productId, purchaseData(context.getPackageName(), product, ""));
    }

    private JSONArray readCatalogue() throws IOException, JSONException {
        File file = new File(CATALOGUE);
        try (InputStream in = file.isFile() ? new FileInputStream(file) : getClass().getClassLoader().getResourceAsStream(CATALOGUE)) {
            if (in == null) {
                throw new IOException(CATALOGUE + " not found");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        }
    }

    private JSONObject findProduct(String productId) {
        try {
            JSONArray catalogue = readCatalogue();
            for (int i = 0; i < catalogue.length(); i++) {
                if (catalogue.getJSONObject(i).getString("productId").equals(productId)) {
                    return catalogue.getJSONObject(i);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "catalogue unreadable", e);
        }
        return null;
    }

    private JSONObject purchaseData(String packageName, JSONObject product, String developerPayload) throws JSONException {
        int order = ++orders;
        JSONObject data = new JSONObject();
        data.put("orderId", String.format("GPA.0000-0000-0000-%05d", order));
        data.put("packageName", packageName);
        data.put("productId", product.getString("productId"));
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseState", 0);
        data.put("developerPayload", developerPayload);
        data.put("purchaseToken", "token." + order + "." + product.getString("productId"));
        if (Constants.PRODUCT_TYPE_SUBSCRIPTION.equals(product.getString("type"))) {
            data.put("autoRenewing", true);
        }
        return data;
    }

    private String typeOf(String productId) {
        JSONObject product = findProduct(productId);
        return product == null ? null : product.optString("type");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean known = Constants.PRODUCT_TYPE_MANAGED.equals(type) || Constants.PRODUCT_TYPE_SUBSCRIPTION.equals(type);
        return apiVersion >= 3 && known ? Constants.BILLING_RESPONSE_RESULT_OK : Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        List<String> asked = skusBundle.getStringArrayList(Constants.PRODUCTS_LIST);
        ArrayList<String> details = new ArrayList<>();
        try {
            JSONArray catalogue = readCatalogue();
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject product = catalogue.getJSONObject(i);
                if (asked != null && asked.contains(product.getString("productId")) && type.equals(product.getString("type"))) {
                    details.add(product.toString());
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "catalogue unreadable", e);
            result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_ERROR);
            return result;
        }
        result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(Constants.DETAILS_LIST, details);
        return result;
    }

    private synchronized Bundle buyIntent(String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!paid) {
            result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_USER_CANCELED);
            return result;
        }
        JSONObject product = findProduct(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        if (owned.containsKey(sku)) {
            result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
            return result;
        }
        try {
            JSONObject data = purchaseData(packageName, product, developerPayload);
            owned.put(sku, data);
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            purchase.putExtra(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_OK);
            purchase.putExtra(Constants.INAPP_PURCHASE_DATA, data.toString());
            purchase.putExtra(Constants.RESPONSE_INAPP_SIGNATURE, "");
            result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_OK);
            result.putParcelable(Constants.BUY_INTENT, PendingIntent.getActivity(context, orders, purchase, PendingIntent.FLAG_IMMUTABLE));
        } catch (JSONException e) {
            result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_ERROR);
        }
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return buyIntent(packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String developerPayload) {
        return buyIntent(packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return buyIntent(packageName, sku, type, developerPayload);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (type.equals(typeOf(purchase.getKey()))) {
                items.add(purchase.getKey());
                data.add(purchase.getValue().toString());
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList(Constants.INAPP_PURCHASE_DATA_LIST, data);
        result.putStringArrayList(Constants.INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)
                    && Constants.PRODUCT_TYPE_MANAGED.equals(typeOf(purchase.getKey()))) {
                owned.remove(purchase.getKey());
                return Constants.BILLING_RESPONSE_RESULT_OK;
            }
        }
        return Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    // a placeholder slot of the interface; nothing calls it
    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return Constants.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
    }
}
