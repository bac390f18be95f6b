/*
 * Connects PreviewActivity to its layout. The constructor finds each required view by id and
 * stores it in the activity's field, attaches click listeners that forward to the close, action
 * and delete handlers, and loads seven label strings from resources. unbind reverses this: it
 * clears the view fields, detaches and drops the three listeners, then lets the base binding clean
 * up. Each instance serves one bind and one unbind; a second unbind throws.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.views.CirclePageIndicator;

public class PreviewActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PreviewActivity target;

  /**
   * Kept only so that unbind can remove their click listeners.
   */
  private View buttonCloseView;
  private View buttonActionView;
  private View buttonDeleteView;

  public PreviewActivity_ViewBinding(PreviewActivity target) {
    // With no explicit root, views are looked up under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public PreviewActivity_ViewBinding(final PreviewActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each required lookup fails with an error naming the field when the id is missing or has the
    // wrong type, so a layout without one of these views breaks the popup's creation.
    target.mLayoutContainer = Utils.findRequiredViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    View view;
    // The view is found once, cast into the field and kept in view, so the same instance gets the
    // listener; the description names both the field and the method that need it.
    target.mButtonClose = Utils.castView(view = Utils.findRequiredView(source, R.id.button_close, "field 'mButtonClose' and method 'closeButtonPressed'"), R.id.button_close, "field 'mButtonClose'", ImageButton.class);
    buttonCloseView = view;
    // The debouncing listener filters out rapid repeat clicks before calling closeButtonPressed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeButtonPressed(p0);
      }
    });
    target.mCoverViewPager = Utils.findRequiredViewAsType(source, R.id.coverViewPager, "field 'mCoverViewPager'", ViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'mIndicator'", CirclePageIndicator.class);
    target.mIssuePrice = Utils.findRequiredViewAsType(source, R.id.issuePrice, "field 'mIssuePrice'", TextView.class);
    target.mIssueDate = Utils.findRequiredViewAsType(source, R.id.issueDate, "field 'mIssueDate'", TextView.class);
    target.mIssueSize = Utils.findRequiredViewAsType(source, R.id.issueSize, "field 'mIssueSize'", TextView.class);
    target.mButtonAction = Utils.castView(view = Utils.findRequiredView(source, R.id.button_action, "field 'mButtonAction' and method 'actionButtonPressed'"), R.id.button_action, "field 'mButtonAction'", Button.class);
    buttonActionView = view;
    // Same debounced forwarding, here to actionButtonPressed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionButtonPressed(p0);
      }
    });
    target.mButtonDelete = Utils.castView(view = Utils.findRequiredView(source, R.id.button_delete, "field 'mButtonDelete' and method 'deleteButtonPressed'"), R.id.button_delete, "field 'mButtonDelete'", Button.class);
    buttonDeleteView = view;
    // Same debounced forwarding, here to deleteButtonPressed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteButtonPressed(p0);
      }
    });
    target.mLayoutIssueInfo = Utils.findRequiredViewAsType(source, R.id.layoutIssueInfo, "field 'mLayoutIssueInfo'", LinearLayout.class);
    target.mIssueTitle = Utils.findRequiredViewAsType(source, R.id.issueTitle, "field 'mIssueTitle'", TextView.class);
    target.mIssueCategory = Utils.findRequiredViewAsType(source, R.id.issueCategory, "field 'mIssueCategory'", TextView.class);
    target.mIssueDescription = Utils.findRequiredViewAsType(source, R.id.issueDescription, "field 'mIssueDescription'", TextView.class);

    // Strings are read through the source view's context, so they follow that context's resources,
    // such as its locale.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.sFree = res.getString(R.string.PURCHASE_PRODUCT_FREE);
    target.sPurchased = res.getString(R.string.PURCHASED_TEXT);
    target.sRetrievingPrice = res.getString(R.string.RETRIEVING_TEXT);
    target.sDownload = res.getString(R.string.ACTION_REMOTE_TEXT);
    target.sRead = res.getString(R.string.ACTION_DOWNLOADED_TEXT);
    target.sSubscribe = res.getString(R.string.SUBSCRIBE_BUTTON_TEXT);
    target.sUnlock = res.getString(R.string.ACTION_UNLOCK_TEXT);
  }

  @Override
  public void unbind() {
    PreviewActivity target = this.target;
    // A second unbind finds target already null and throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled so the activity no longer holds the views.
    target.mLayoutContainer = null;
    target.mButtonClose = null;
    target.mCoverViewPager = null;
    target.mIndicator = null;
    target.mIssuePrice = null;
    target.mIssueDate = null;
    target.mIssueSize = null;
    target.mButtonAction = null;
    target.mButtonDelete = null;
    target.mLayoutIssueInfo = null;
    target.mIssueTitle = null;
    target.mIssueCategory = null;
    target.mIssueDescription = null;

    // Listeners are removed before the references are dropped, so the views no longer call back
    // into the activity.
    buttonCloseView.setOnClickListener(null);
    buttonCloseView = null;
    buttonActionView.setOnClickListener(null);
    buttonActionView = null;
    buttonDeleteView.setOnClickListener(null);
    buttonDeleteView = null;

    // The base binding is cleared last, after this class's own fields.
    super.unbind();
  }
}
