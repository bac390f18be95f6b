// Stand-in for Google Play's in-app billing service (com.android.vending.billing.IInAppBillingService, API 3),
// which the served anjlab billing library binds to. It answers as a store where nothing is paid: billing is
// supported, product details come from the catalogue stubs/billing/catalogue.json (read from the working directory,
// else from the class path), nothing is owned, and every purchase and subscription is refused (the buy flow ends
// with USER_CANCELED).
package com.android.vending.billing.standin;

import android.content.Context;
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

    protected final Context context;
    // product id -> purchase data, in the order bought: nothing, for a store where nothing is paid
    protected final Map<String, JSONObject> owned = new LinkedHashMap<>();

    public BillingServiceStandIn(Context context) {
        this.context = context;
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

    protected JSONObject findProduct(String productId) {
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

    protected synchronized Bundle buyIntent(String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_USER_CANCELED);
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
                // Each purchase gets an empty signature, whereas Google Play signs the purchase
                // data. The continuationToken is ignored and none is returned, so all matching
                // purchases come in one page.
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
        // Returns only what is owned now, unlike Google Play, whose purchase history also lists
        // consumed, expired and cancelled purchases.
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
