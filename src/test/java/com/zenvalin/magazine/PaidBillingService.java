/*
 * Answers the billing service's buy requests from the catalogue that BillingServiceStandIn keeps,
 * as a store where every purchase goes through at once. A buy request is checked against the
 * catalogue and the owned map, then recorded as owned, and the reply carries a PendingIntent whose
 * saved Intent holds the purchase data. setOwned puts a purchase into the same map directly. Both
 * paths number their records from one counter in purchaseData and are synchronized on the
 * instance, so the counter and the owned map change together.
 */
package com.zenvalin.magazine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.standin.BillingServiceStandIn;
import com.anjlab.android.iab.v3.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tests only: the billing stand-in as a store where the reader has paid. A purchase of a catalogue
 * product is owned, and its buy intent carries what Play returns (RESPONSE_CODE, INAPP_PURCHASE_DATA,
 * an empty INAPP_DATA_SIGNATURE); the test delivers it as the activity result of BillingProcessor's
 * request code (32459).
 */
public class PaidBillingService extends BillingServiceStandIn {
    public static final int PURCHASE_REQUEST_CODE = 32459;
    /**
     * Count of purchase records made by setOwned and buyIntent alike; purchaseData raises it
     * before use, so the first order is 1.
     */
    private int orders;

    public PaidBillingService(Context context) {
        super(context);
    }

    /** The catalogue product is owned, as if bought earlier. */
    public synchronized void setOwned(String productId) throws JSONException {
        // The product id must be in the catalogue, because purchaseData reads its productId and
        // type; the record gets the app's package name and an empty developer payload, and it uses
        // up one order number.
        owned.put(productId, purchaseData(context.getPackageName(), findProduct(productId), ""));
    }

    /**
     * The checks run in order: an unknown product or one of another type gets ITEM_UNAVAILABLE,
     * and an owned one gets ALREADY_OWNED. Ownership is recorded before the test delivers the buy
     * screen's result, so a second request for the same product is refused even if the first
     * result is never delivered.
     */
    @Override
    protected synchronized Bundle buyIntent(String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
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
            // The request code is the order number just taken. PendingIntent.getActivity matches
            // intents without looking at extras, so a repeated code would hand back the earlier
            // PendingIntent with the earlier purchase data.
            result.putParcelable(Constants.BUY_INTENT, PendingIntent.getActivity(context, orders, purchase, PendingIntent.FLAG_IMMUTABLE));
        } catch (JSONException e) {
            result.putInt(Constants.RESPONSE_CODE, Constants.BILLING_RESPONSE_RESULT_ERROR);
        }
        return result;
    }

    private JSONObject purchaseData(String packageName, JSONObject product, String developerPayload) throws JSONException {
        // Pre-increment: with orders at 6 this record is order 7, giving orderId
        // "GPA.0000-0000-0000-00007" and purchaseToken "token.7.<productId>".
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
}
