/*
 * Shows a popup that lists the subscription products from the app bundle's subscription JSON, with
 * a non-clickable header above and a footer below holding sign-in, restore, terms and policy
 * controls. onCreate binds views, styles the action bar, adds tablet tap-to-close, then builds the
 * header and footer in setup before loadData fills the list. Tapping a product looks up its Play
 * SKU through InAppManager and hands the product id to the shelf screen, which is reached through
 * ActivityManager's weak reference. Purchase verification events call loadData again to refresh
 * the footer. On destroy, a pending callback on the shelf screen is fired once and then cleared.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.anjlab.android.iab.v3.SkuDetails;
import com.bumptech.glide.Glide;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.InAppManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.models.IssueCollection;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.events.PurchaseVerifyCompleteEvent;
import com.zenvalin.magazine.utils.events.PurchaseVerifyErrorEvent;
import com.zenvalin.magazine.utils.helper.ToolbarHelper;
import com.zenvalin.magazine.utils.settings.AppConfiguration;
import com.zenvalin.magazine.views.adapters.SubscribeAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeActivity extends BasePopupActivity {
    private static final String TAG = "SubscribeActivity";

    // BIND LAYOUT
    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;
    @BindView(R.id.listView)
    ListView mListView;
    @BindView(R.id.imageView)
    ImageView mImageView;

    /**
     * Shown when a product is tapped while the reader is already subscribed.
     */
    @BindString(R.string.SUBSCRIBE_SUBSCRIBED)
    String sSubscribeSubscribed;
    /**
     * Shown when the tapped product has no SKU details or has empty price text.
     */
    @BindString(R.string.SUBSCRIBE_INVALID)
    String sSubscribeProductInvalid;
    @BindString(R.string.SUBSCRIBE_BUTTON_SUBSCRIBED_TEXT)
    String sSubscribed;

    // FOOOTER
    private LinearLayout mLayoutContainerLogin;
    /**
     * Footer views are looked up by hand in setup because the footer is inflated apart from the
     * layout ButterKnife binds, so they stay null until setup has run.
     */
    private TextView mTextSubscriptionStatus;
    private Button mButtonLogin;
    private Button mButtonRestore;
    private Button mButtonTerms;
    private Button mButtonPolicy;

    // DATA AND WRAPPER
    private SubscribeAdapter subscribeAdapter;
    /**
     * Shelf screen that performs sign-in, restore and purchase. It is read once from the weak
     * reference in setup and is null if that screen is gone, so every use checks it first.
     */
    private ShelfActivity shelfActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        screenTitle = "screen_subscribe";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        ButterKnife.bind(this);

        // Order matters here. setup assigns the footer views and adds the header and footer before
        // loadData sets the adapter and changes those views.
        setupActionBar();
        setupAction();
        setup();
        loadData();
    }

    /**
     * Fires the shelf screen's pending callback with (null, true) and then clears it, so it runs
     * at most once. Nothing happens if the shelf screen was collected or has no callback.
     */
    protected void onDestroy() {
        super.onDestroy();
        WeakReference<ShelfActivity> shelfActivityReference = ActivityManager.getInstance().getShelflActivityInstance();
        if(shelfActivityReference != null && shelfActivityReference.get() != null) {
            if (shelfActivityReference.get().callback != null) {
                shelfActivityReference.get().callback.invoke(null, true);
                shelfActivityReference.get().callback = null;
            }
        }
    }

    /* SETUP */

    private void setup() {
        WeakReference<ShelfActivity> shelfActivityReference = ActivityManager.getInstance().getShelflActivityInstance();
        if (shelfActivityReference != null) {
            shelfActivity = shelfActivityReference.get();
        }

        // LIST HEADER
        View headerView = getLayoutInflater().inflate(R.layout.view_header_subscription, null);
        // Passing false for isSelectable keeps the header out of item clicks, but it still takes
        // list position 0.
        mListView.addHeaderView(headerView, null, false);

        // LIST FOOTER
        View footerView = getLayoutInflater().inflate(R.layout.view_footer_subscription, null);
        mLayoutContainerLogin = (LinearLayout) footerView.findViewById(R.id.layout_container_login);
        mTextSubscriptionStatus = (TextView) footerView.findViewById(R.id.label_subscription_status);
        mButtonLogin = (Button) footerView.findViewById(R.id.button_login);
        mButtonRestore = (Button) footerView.findViewById(R.id.button_restore);
        mButtonTerms = (Button) footerView.findViewById(R.id.button_terms);
        mButtonPolicy = (Button) footerView.findViewById(R.id.button_policy);

        mListView.addFooterView(footerView, null, false);

        // FOOTER CLICK
        mButtonLogin.setOnClickListener((View v) -> {
            // The popup finishes first, and only then is the shelf screen asked to open sign-in
            // with false.
            SubscribeActivity.this.finish();

            if (shelfActivity != null) {
                shelfActivity.openSigninScreen(false);
            }
        });
        // Restore is delegated to the shelf screen. loadData disables this button while
        // subscribed.
        mButtonRestore.setOnClickListener((View v) -> {
            if (shelfActivity != null) {
                shelfActivity.restorePurchases();
            }
        });
        mButtonTerms.setOnClickListener((View v) -> {
            Intent intent = new Intent(SubscribeActivity.this, TermsAndPrivacyActivity.class);
            startActivity(intent);
        });
        mButtonPolicy.setOnClickListener((View v) -> {
            Intent intent = new Intent(SubscribeActivity.this, PrivacyAndPolicyActivity.class);
            startActivity(intent);
        });

        // SHOW AND HIDE BY SETTING
        String termsString = com.zenvalin.magazine.models.Bundle.getInstance().getAppTermsOfService();
        // Each link button is shown only when its bundle text is non-null and non-empty. An empty
        // string hides it just as null does.
        int termVisibility = (termsString != null && termsString.length() > 0) ? View.VISIBLE : View.GONE;
        mButtonTerms.setVisibility(termVisibility);

        String policyString = com.zenvalin.magazine.models.Bundle.getInstance().getAppPrivacyPolicy();
        int policyVisibility = (policyString != null && policyString.length() > 0) ? View.VISIBLE : View.GONE;
        mButtonPolicy.setVisibility(policyVisibility);
    }

    /* LOAD DATA */

    private void loadData() {
        // Subscription state is read on every call, so a reload after a purchase event refreshes
        // the footer. The adapter and click listener are built only on the first call.
        boolean isSubscribed = IssueCollection.getInstance().getIsSubscribed();

        // GET IN APP BILLING
        if (subscribeAdapter == null) { // LOAD ONCE
            List<JSONObject> subscriptionsDetail = generateSubscriptionDetailProducts();

            if (subscriptionsDetail != null) {
                subscribeAdapter = new SubscribeAdapter(this, getLayoutInflater(), subscriptionsDetail);
                mListView.setAdapter(subscribeAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Example: with one header row, tapping the first product gives position 1,
                    // which maps to index 0 of subscriptionsDetail. The footer is non-selectable,
                    // so its position never reaches this handler.
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // position is offset by the list header
                        JSONObject subscriptionDetail = subscriptionsDetail.get(position - 1);
                        try {
                            // The Play product id comes from the "google" key. If the key is
                            // missing, a JSONException is printed and the tap does nothing.
                            String productId = subscriptionDetail.getString("google");

                            // A null result means InAppManager has no details for that id, and the
                            // product is treated as invalid.
                            SkuDetails skuDetails = InAppManager.getInstance().getSubscriptionSkuDetails(productId);

                            if (skuDetails != null) {
                                if (isSubscribed) { // TOAST ALREADY PURCHASED!
                                    showToast(sSubscribeSubscribed, Toast.LENGTH_LONG);

                                } else {
                                    // A product whose price text is empty is treated as
                                    // unavailable and is not purchased.
                                    boolean isValid = (skuDetails.priceText.length() != 0); // TOAST INVALID PRODUCT!
                                    if (isValid) {
                                        if(shelfActivity != null) {
                                            // The purchase flow is handed to the shelf screen. If
                                            // that screen is gone, the tap does nothing.
                                            shelfActivity.subscribe(productId);
                                        }
                                    } else {
                                        showToast(sSubscribeProductInvalid, Toast.LENGTH_LONG);
                                    }
                                }
                            } else { // TOAST INVALID PRODUCT!
                                showToast(sSubscribeProductInvalid, Toast.LENGTH_LONG);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        if (isSubscribed) {
            mTextSubscriptionStatus.setVisibility(View.VISIBLE);
            // While subscribed, restore is disabled and the sign-in row is hidden, whatever the
            // bundle flags say.
            mButtonRestore.setEnabled(false);

            // HIDE FOOOTER REGISTRATION
            mLayoutContainerLogin.setVisibility(View.GONE);

        } else {
            mTextSubscriptionStatus.setVisibility(View.GONE);
            mButtonRestore.setEnabled(true);

            // SHOW FOOOTER REGISTRATION
            boolean isLogin = com.zenvalin.magazine.models.Bundle.getInstance().getIsAppShowLogin() && com.zenvalin.magazine.models.Bundle.getInstance().getIsShowAccount() && !Reader.getInstance().isUserSession();
            // The sign-in row appears only when the bundle allows both the login and account
            // screens and no reader session exists.
            mLayoutContainerLogin.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        }

        // RELOAD SUBSCRIPTIONS
        subscribeAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each JSON object from the bundle's subscription array into a list, keeping their
     * order. Entries that are not objects are printed and skipped, and a null array gives an empty
     * list, so the result is never null.
     */
    private List<JSONObject> generateSubscriptionDetailProducts() {
        List<JSONObject> dataArray = new ArrayList<JSONObject>();

        // ALL APP SUBSCRIPTIONS
        JSONArray appSubscriptionsDetailJSON = com.zenvalin.magazine.models.Bundle.getInstance().getAppSubscriptionsDetail();

        if (appSubscriptionsDetailJSON != null) {
            for (int i = 0; i < appSubscriptionsDetailJSON.length(); i++) {
                try {
                    JSONObject subscriptionDetailJSON = appSubscriptionsDetailJSON.getJSONObject(i);
                    dataArray.add(subscriptionDetailJSON);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return dataArray;
    }

    /**
     * Replaces the title with a custom view and colours the bar and its buttons from the bundle's
     * navigation colours. All of this is skipped when there is no support action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // SET BACKGROUND AND COLOR
            actionBar.setCustomView(R.layout.custom_action_bar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setBackgroundDrawable(new ColorDrawable(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavBackgroundColor()));
            ToolbarHelper.colorizeActionbar(actionBar, com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), this);
        }

    }

    private void setupAction() {
        // CLOSE BUTTON ACTION
        if (AppConfiguration.getDeviceType().equals("tablet")) {
            // On tablets, a tap on the popup container finishes the activity with a fade
            // transition.
            mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscribeActivity.this.finish();
                    SubscribeActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                }
            });
        }
    }

    private void setupImageBackground() {
        String imagePath = com.zenvalin.magazine.models.Bundle.getInstance().getAppModalBackgroundImage();

        if (imagePath != null) {
            String imageURL = "http://cdn.publisher.example/" + imagePath;
            Glide.with(this).load(imageURL).into(mImageView);
        }
    }

    @Optional
    @OnClick(R.id.button_close)
    public void closeButtonPressed(final View button) {
        finish();
    }

    /*
    *
    *  PURCHASES RESPONSE
    *
    * */

    public void onEventMainThread(PurchaseVerifyCompleteEvent event) {
        // RELOAD BUY BUTTONS
        loadData();
        // loadData has already switched the footer to the subscribed state. The page manager then
        // shows its page for a new subscription.
        AppPageManager.getInstance().showPageOnSubscribe();
    }

    /**
     * A failed verification refreshes the footer the same way, then logs the error and adds it as
     * a warning breadcrumb. The event is expected to carry a non-null throwable.
     */
    public void onEventMainThread(PurchaseVerifyErrorEvent event) {
        // RELOAD BUY BUTTONS
        loadData();

        Log.e(TAG, "Subscribe failed = " + event.getThrowable().getMessage());

        // BREADCRUMB
        LogManager.getInstance().addLog("warning", TAG + " - Subscribe failed = " + event.getThrowable().getLocalizedMessage());
    }

}
