/*
 * Connects ShelfActivity's view fields, four click listeners and a set of localized strings to a
 * root view, and undoes the view part in unbind. Most views are required and fail binding if
 * missing; skeletonFrame is looked up without that check. Two different views, b_account and
 * button_account, both route to onAccountClick. Strings are resolved once at bind time from the
 * root view's resources and are left in place by unbind.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.views.ViewTutorial;

public class ShelfActivity_ViewBinding extends BaseActivity_ViewBinding {

    private ShelfActivity target;

    /**
     * The four clickable views are held only so unbind can detach their listeners.
     */
    private View accountButtonView;
    private View closeButtonView;
    private View tryAgainButtonView;
    private View accountView;

    public ShelfActivity_ViewBinding(ShelfActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ShelfActivity_ViewBinding(final ShelfActivity target, View view) {
        super(target, view);
        this.target = target;

        // Plain findViewById: the field is null when the layout has no such view, with no error
        // raised.
        target.skeletonFrame = view.findViewById(R.id.skeletonFrame);


        target.imageFrame = Utils.findRequiredViewAsType(view, R.id.imageFrame, "field 'imageFrame'", LinearLayout.class);
        target.mDrawerLayout = Utils.findRequiredViewAsType(view, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
        target.mIssueBackground = Utils.findRequiredViewAsType(view, R.id.issue_background, "field 'mIssueBackground'", TextView.class);
        target.mShelfBackgroundView = Utils.findRequiredViewAsType(view, R.id.shelfBackgroundView, "field 'mShelfBackgroundView'", RelativeLayout.class);
        target.mLayoutProgressIndicator = Utils.findRequiredViewAsType(view, R.id.layout_view_progress_indicator, "field 'mLayoutProgressIndicator'", RelativeLayout.class);

        // One lookup serves both the field and the click handler; castView then fails with the
        // given description if the view is not a Button.
        View accountButton = Utils.findRequiredView(view, R.id.b_account, "field 'mButtonAccount' and method 'onAccountClick'");
        target.mButtonAccount = Utils.castView(accountButton, R.id.b_account, "field 'mButtonAccount'", Button.class);

        this.accountButtonView = accountButton;
        accountButton.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onAccountClick(p0);
            }
        });
        target.mRecyclerViewSideMenu = Utils.findRequiredViewAsType(view, R.id.recyler_view_side_menu, "field 'mRecyclerViewSideMenu'", RecyclerView.class);
        target.mLayoutContainerAccount = Utils.findRequiredViewAsType(view, R.id.layout_container_account, "field 'mLayoutContainerAccount'", RelativeLayout.class);
        target.mLayoutTutorial = Utils.findRequiredViewAsType(view, R.id.layoutTutorial, "field 'mLayoutTutorial'", ViewTutorial.class);
        target.mLayoutTabBar = Utils.findRequiredViewAsType(view, R.id.layoutTabBar, "field 'mLayoutTabBar'", LinearLayout.class);
        target.mLayoutViewErrorInfo = Utils.findRequiredViewAsType(view, R.id.layout_view_error_info, "field 'mLayoutViewErrorInfo'", LinearLayout.class);
        target.mLabelTitleErrorInfo = Utils.findRequiredViewAsType(view, R.id.label_title, "field 'mLabelTitleErrorInfo'", TextView.class);
        target.mLabelMessageErrorInfo = Utils.findRequiredViewAsType(view, R.id.label_message, "field 'mLabelMessageErrorInfo'", TextView.class);

        // Required lookup: binding throws, naming closeButtonPressed, if the layout has no close
        // button.
        this.closeButtonView = Utils.findRequiredView(view, R.id.button_close, "method 'closeButtonPressed'");

        this.closeButtonView.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.closeButtonPressed(p0);
            }
        });

        this.tryAgainButtonView = Utils.findRequiredView(view, R.id.button_try_again, "method 'tryAgainButtonPressed'");

        this.tryAgainButtonView.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.tryAgainButtonPressed(p0);
            }
        });

        // A second view bound to the same handler, so two controls trigger the same account
        // action.
        this.accountView = Utils.findRequiredView(view, R.id.button_account, "method 'onAccountClick'");

        this.accountView.setOnClickListener(new DebouncingOnClickListener() {

            public void doClick(View p0) {
                target.onAccountClick(p0);
            }
        });

        // Strings come from the root view's context, so they reflect that context's configuration
        // at bind time; later changes are not picked up unless binding runs again.
        Context context = view.getContext();
        Resources res = context.getResources();

        target.sDownloaded = res.getString(R.string.ACTION_DOWNLOADED_TEXT);
        target.sUpdate = res.getString(R.string.ACTION_UPDATE_TEXT);
        target.sUpdateAlertTitle = res.getString(R.string.UPDATE_ALERT_TITLE);
        target.sUpdateAlertMessage = res.getString(R.string.UPDATE_ALERT_MESSAGE);
        target.sConfirmation = res.getString(R.string.DELETE_ALERT_TITLE);
        target.sConfirmationDelete = res.getString(R.string.DELETE_ALERT_MESSAGE);
        target.sDelete = res.getString(R.string.DELETE_ALERT_BUTTON_OK);
        target.sNo = res.getString(R.string.TITLE_CANCEL);
        target.sClose = res.getString(R.string.TITLE_CLOSE);
        target.sPurchaseComplete = res.getString(R.string.ISSUE_PURCHASE_SUCCESSFUL_MESSAGE);
        target.sErrorPurchase = res.getString(R.string.ISSUE_PURCHASE_FAILED_TITLE);
        target.sInfoPurchaseUnlocked = res.getString(R.string.INFO_PURCHASES_UNLOCKED);
        target.sErrorDownload = res.getString(R.string.ERROR_DOWNLOAD_TASK_IO);
        target.sRestoreIssueSuccess = res.getString(R.string.RESTORE_ISSUE_SUCCESS);
        target.sRestoreIssueFailed = res.getString(R.string.RESTORE_FAILED_TITLE);
        target.sReedemCode = res.getString(R.string.SIDE_MENU_REDEEM);
        target.sMyAccount = res.getString(R.string.SIDE_MENU_MY_ACCOUNT);
        target.sLogin = res.getString(R.string.SIDE_MENU_SIGN_IN);
        target.sViewErrorTitle = res.getString(R.string.VIEW_ERROR_TITLE);
        target.sViewErrorMessage = res.getString(R.string.VIEW_ERROR_MESSAGE);
        target.sContactUs = res.getString(R.string.SIDE_MENU_CONTACT);
        target.sAllCategories = res.getString(R.string.ALL_CATEGORIES_TITLE);
        target.sFree = res.getString(R.string.PURCHASE_PRODUCT_FREE);

    }

    @Override
    public void unbind() {
        ShelfActivity target = this.target;
        // Same guard as other bindings: a repeated unbind throws because target is already null.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            // Views are nulled so the activity stops referencing them after unbind; the string
            // fields are deliberately left set.
            target.skeletonFrame = null;

            target.imageFrame = null;
            target.mDrawerLayout = null;
            target.mIssueBackground = null;
            target.mShelfBackgroundView = null;
            target.mLayoutProgressIndicator = null;
            target.mButtonAccount = null;
            target.mRecyclerViewSideMenu = null;
            target.mLayoutContainerAccount = null;
            target.mLayoutTutorial = null;
            target.mLayoutTabBar = null;
            target.mLayoutViewErrorInfo = null;
            target.mLabelTitleErrorInfo = null;
            target.mLabelMessageErrorInfo = null;

            // All four clickable views were required lookups, so none can be null here and no
            // checks are needed.
            this.accountButtonView.setOnClickListener(null);
            this.accountButtonView = null;


            this.closeButtonView.setOnClickListener(null);
            this.closeButtonView = null;

            this.tryAgainButtonView.setOnClickListener(null);
            this.tryAgainButtonView = null;

            this.accountView.setOnClickListener(null);
            this.accountView = null;

            // The base binding is cleared last, after this class's own fields and listeners.
            super.unbind();
        }
    }

}
