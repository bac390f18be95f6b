/*
 * Renders subscription offers held as JSON objects, inflating a fresh cell for each row. Each row
 * reads the "google" product id, looks up the store SkuDetails through InAppManager, and shows the
 * store price text or falls back to the JSON "price". It then fills in duration, description and
 * title. Alpha dims the row when the store price is missing, or when the device is subscribed but
 * this product has no transaction record. A free-trial banner appears only when the SKU details
 * report a trial, with its text built by parsing an ISO 8601 period such as "P1W" into words.
 */
package com.zenvalin.magazine.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.anjlab.android.iab.v3.SkuDetails;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.InAppManager;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.models.IssueCollection;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeAdapter extends ArrayAdapter<JSONObject> {

    private static final String TAG = "SubscribeAdapter";

    /**
     * Read once in the constructor from IssueCollection and not refreshed per row.
     */
    private boolean isSubscribed;
    /**
     * isPurchased and isValid are overwritten on every getView call and only mean something within
     * that call.
     */
    private boolean isPurchased;
    private boolean isValid;

    private List<JSONObject> mSubscriptions;
    private LayoutInflater mInflater;

    /**
     * sSubscribeFreeTrial is used as a String.format pattern with the trial length as its single
     * argument.
     */
    @BindString(R.string.SUBSCRIBE_DISCOUNT_FREETRIALS) String sSubscribeFreeTrial;
    @BindString(R.string.SUBSCRIBE_BUTTON_SUBSCRIBED_TEXT) String sSubscribed;

    /**
     * As with the bound strings, these fields point at the cell inflated last, because getView
     * rebinds them for every row.
     */
    @BindView(R.id.layout_discount) LinearLayout mSubscribeDiscountLayout;
    @BindView(R.id.subscribe_discount) TextView mSubscribeDiscount;
    @BindView(R.id.subscribe_title) TextView mSubscribeTitle;
    @BindView(R.id.subscribe_description) TextView mSubscribeDescription;
    @BindView(R.id.subscribe_then) TextView mSubscribeThen;
    @BindView(R.id.subscribe_price) TextView mSubscribePrice;
    @BindView(R.id.subscribe_duration) TextView mSubscribeDuration;

    public SubscribeAdapter(Context context, LayoutInflater inflater, List<JSONObject> subscriptions) {
        // The same list goes to ArrayAdapter, so its count matches mSubscriptions.
        super(context, R.layout.view_subscribe_cell, subscriptions);
        this.mInflater = inflater;
        this.mSubscriptions = subscriptions;

        // check if device is already subscribed
        this.isSubscribed = IssueCollection.getInstance().getIsSubscribed();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign a new cell view to our table
        View view = mInflater.inflate(R.layout.view_subscribe_cell, parent, false);
        // convertView is ignored, so every row gets a new cell and the fields are rebound to it.
        ButterKnife.bind(this, view);

        // assign all elements
        JSONObject subscription = mSubscriptions.get(position);
        // getString throws JSONException for any missing key, which skips the rest of the fill and
        // returns the partly filled cell.
        try {

            String productId = subscription.getString("google");
            SkuDetails skuDetails = InAppManager.getInstance().getSubscriptionSkuDetails(productId);

            String priceText = null;
            if(skuDetails != null)
                priceText = skuDetails.priceText;

            // isValid holds only when the store gave a non-empty price. For example, with
            // skuDetails null, isValid is false, the JSON price is shown and the row is dimmed to
            // 0.5.
            this.isValid = priceText != null && priceText.length() != 0;
            if(priceText == null || priceText.length() == 0) {
                priceText = subscription.getString("price");
            }

            mSubscribePrice.setText(priceText);

            String duration = subscription.getString("duration");
            String formattedDuration = generateDuration(duration);
            mSubscribeDuration.setText(formattedDuration);

            String description = subscription.getString("additional_description");
            if(description.length() == 0) {
                description = subscription.getString("description");
            }

            mSubscribeDescription.setText(description);

            String title = subscription.getString("title");
            mSubscribeTitle.setText(title);

            // Each later setAlpha overrides the earlier one. Invalid gives 0.5. Valid and not
            // subscribed gives 1.0. Valid, subscribed and this product purchased gives 1.0. Valid,
            // subscribed but not purchased gives 0.5.
            view.setAlpha(this.isValid ? 1.0f : 0.5f);
            if(this.isValid) {
                view.setAlpha(this.isSubscribed ? 0.5f : 1.0f);
                if(this.isSubscribed) {
                    isPurchased = IssueCollection.getInstance().getSubscriptionTransactionDetails(productId) != null;
                    view.setAlpha(!isPurchased ? 0.5f : 1.0f);
                }
            }

            Bundle appBundle = Bundle.getInstance();
            mSubscribeDiscountLayout.setBackgroundColor(appBundle.getAppSubscriptionTrialBackgroundColor());
            mSubscribeDiscount.setTextColor(appBundle.getAppSubscriptionTrialTextColor());

            String discount = null;
            // If subscription product has free trial enabled
            if (skuDetails != null && skuDetails.haveTrialPeriod) {
                String subscriptionPeriod = skuDetails.subscriptionPeriod;
                // A trial period such as "P7D" becomes "7 Days" and is placed into the free-trial
                // format string.
                discount = generateTrial(skuDetails.subscriptionFreeTrialPeriod);
            }

            // show discount and period
            if(discount != null) {
                mSubscribeDiscount.setText(discount);
                mSubscribeDiscountLayout.setVisibility(View.VISIBLE);
                mSubscribeThen.setVisibility(View.VISIBLE);
            }
            // hide discount texts when there is no free trial
            else {
                mSubscribeDiscount.setText(null);
                mSubscribeDiscountLayout.setVisibility(View.GONE);
                mSubscribeThen.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // On a JSON error the stack trace is printed and the view is still returned.
            e.printStackTrace();
        }

        // return the view
        return view;
    }

    /**
     * Strips "P", then peels the Y, M, W and D components in that order, each a number followed by
     * its letter at the front of what remains, and joins them as words. For example, "P3M" with
     * price "4.99" gives "4.99/3 Months".
     */
    private String generateSubscriptionPrice(String duration, String price) {
        String res = duration.replace("P", "");

        String yearText = null;
        String monthText = null;
        String weekText = null;
        String dayText = null;

        // Each component is removed from res with replace, so the next component's number sits at
        // the front. The D block needs no removal because it is the last one read.
        if(res.contains("Y")) {
            Integer year = Integer.valueOf(
                    res.substring(0,res.indexOf("Y")));

            yearText = res.substring(0,res.indexOf("Y") + 1);
            res = res.replace(yearText, "");
            yearText = yearText.substring(0,yearText.indexOf("Y"));
            yearText = yearText + " " + (year > 1 ? "Years" : "Year");
        }

        if(res.contains("M")) {
            Integer month = Integer.valueOf(res.substring(0,res.indexOf("M")));
            monthText = res.substring(0,res.indexOf("M") + 1);
            res = res.replace(monthText, "");
            monthText = monthText.substring(0,monthText.indexOf("M"));
            monthText = monthText + " " + (month > 1 ? "Months" : "Month");

            if(yearText != null) {
                yearText = yearText + " " + monthText;
            }
            else {
                yearText = monthText;
            }
        }

        if(res.contains("W")) {
            Integer week = Integer.valueOf(res.substring(0,res.indexOf("W")));
            weekText = res.substring(0,res.indexOf("W") + 1);
            res = res.replace(weekText, "");
            weekText = weekText.substring(0,weekText.indexOf("W"));
            weekText = weekText + " " + (week > 1 ? "Weeks" : "Week");

            if(yearText != null) {
                yearText = yearText + " " + weekText;
            }
            else {
                yearText = weekText;
            }
        }

        if(res.contains("D")) {
            Integer day = Integer.valueOf(res.substring(0,res.indexOf("D")));
            dayText = res.substring(0,res.indexOf("D") + 1);
            dayText = dayText.substring(0,dayText.indexOf("D"));
            dayText = dayText + " " + (day > 1 ? "Days" : "Day");

            if(yearText != null) {
                yearText = yearText + " " + dayText;
            }
            else {
                yearText = dayText;
            }
        }

        // If the text contains "1", that digit and every space are removed. "P1M" gives "1 Month",
        // then "Month", so the result is price + "/Month".
        if(yearText.contains("1")) {
            yearText = yearText.replace("1", "");

            if(yearText.contains(" ")) {
                yearText = yearText.replace(" ", "");
            }
        }

        return price + "/" + yearText;
    }

    /**
     * Parses the period the same way as generateSubscriptionPrice but keeps the counts. "P1Y2M"
     * trims to "1Y2M", gives "1 Year", leaves "2M", then gives "2 Months", joined as "1 Year 2
     * Months".
     */
    private String generateTrial(String duration) {
        String res = duration.replace("P", "");

        String yearText = null;
        String monthText = null;
        String weekText = null;
        String dayText = null;

        if(res.contains("Y")) {
            Integer year = Integer.valueOf(res.substring(0,res.indexOf("Y")));
            yearText = res.substring(0,res.indexOf("Y") + 1);
            res = res.replace(yearText, "");
            yearText = yearText.substring(0,yearText.indexOf("Y"));
            yearText = yearText + " " + (year > 1 ? "Years" : "Year");
        }

        if(res.contains("M")) {
            Integer month = Integer.valueOf(res.substring(0,res.indexOf("M")));
            monthText = res.substring(0,res.indexOf("M") + 1);
            res = res.replace(monthText, "");
            monthText = monthText.substring(0,monthText.indexOf("M"));
            monthText = monthText + " " + (month > 1 ? "Months" : "Month");

            if(yearText != null) {
                yearText = yearText + " " + monthText;
            }
            else {
                yearText = monthText;
            }
        }

        if(res.contains("W")) {
            Integer week = Integer.valueOf(res.substring(0,res.indexOf("W")));
            weekText = res.substring(0,res.indexOf("W") + 1);
            res = res.replace(weekText, "");
            weekText = weekText.substring(0,weekText.indexOf("W"));
            weekText = weekText + " " + (week > 1 ? "Weeks" : "Week");

            if(yearText != null) {
                yearText = yearText + " " + weekText;
            }
            else {
                yearText = weekText;
            }
        }

        if(res.contains("D")) {
            Integer day = Integer.valueOf(res.substring(0,res.indexOf("D")));
            dayText = res.substring(0,res.indexOf("D") + 1);
            dayText = dayText.substring(0,dayText.indexOf("D"));
            dayText = dayText + " " + (day > 1 ? "Days" : "Day");

            if(yearText != null) {
                yearText = yearText + " " + dayText;
            }
            else {
                yearText = dayText;
            }
        }

        return String.format(sSubscribeFreeTrial, yearText);
    }

    /**
     * A count of 1 becomes "per", and anything else gets "per " in front: "1 month" gives "per
     * month", "12 months" gives "per 12 months".
     */
    private String generateDuration(String duration) {
        String durationText = "per ";

        if(duration.startsWith("1 ")) {
            // replaceFirst takes a regex, and "1" matches literally; because of the startsWith
            // check, the first match is the leading count.
            durationText = duration.replaceFirst("1", "per");
        }
        else
        {
            durationText += duration;
        }

        return durationText;
    }
}
