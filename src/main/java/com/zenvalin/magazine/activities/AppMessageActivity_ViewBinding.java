/*
 * Wires an AppMessageActivity to its layout. The constructor looks up each view by id and stores
 * it in the activity's fields, attaches debounced click listeners that forward to the activity's
 * handler methods, and copies five string resources into the activity. The button views are also
 * kept in this binding's own fields so unbind can detach their listeners later. Required views
 * fail at bind time if absent, while the close button is optional. unbind may run only once; it
 * clears the activity's view fields and the listeners, then the base class's bindings.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class AppMessageActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set in the constructor and nulled by unbind; a null value marks the bindings as already
   * cleared.
   */
  private AppMessageActivity target;

  private View mActionButtonView;

  private View mRefreshButtonView;

  private View mBackButtonView;

  private View mForwardButtonView;

  /**
   * Stays null when the layout has no button_close view, which is why unbind checks it before use.
   */
  private View mCloseButtonView;

  public AppMessageActivity_ViewBinding(AppMessageActivity target) {
    // Binds against the window's decor view, so views anywhere in the activity's content can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  public AppMessageActivity_ViewBinding(final AppMessageActivity target, View source) {
    // The superclass binds from the same source first; its bindings are released at the very end
    // of unbind.
    super(target, source);

    this.target = target;

    View view;
    target.mLayoutContainer = Utils.findRequiredViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.infoWebView, "field 'mWebView'", WebView.class);
    target.mImagePage = Utils.findRequiredViewAsType(source, R.id.image_page, "field 'mImagePage'", ImageView.class);
    target.mTextPage = Utils.findRequiredViewAsType(source, R.id.text_page_title, "field 'mTextPage'", TextView.class);
    // findRequiredView plus castView is used instead of findRequiredViewAsType because the raw
    // view is also kept for the click listener and for cleanup in unbind.
    view = Utils.findRequiredView(source, R.id.button_action, "field 'mButtonAction' and method 'actionButtonPressed'");
    target.mButtonAction = Utils.castView(view, R.id.button_action, "field 'mButtonAction'", Button.class);
    mActionButtonView = view;
    // DebouncingOnClickListener drops a click that arrives right after a handled one, so a quick
    // double tap calls actionButtonPressed once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionButtonPressed(p0);
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.button_refresh, "field 'mButtonRefresh' and method 'refreshButtonPressed'");
    target.mButtonRefresh = Utils.castView(view, R.id.button_refresh, "field 'mButtonRefresh'", ImageButton.class);
    mRefreshButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refreshButtonPressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_back, "field 'mButtonBack' and method 'backButtonPressed'");
    target.mButtonBack = Utils.castView(view, R.id.button_back, "field 'mButtonBack'", ImageButton.class);
    mBackButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backButtonPressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_forward, "field 'mButtonForward' and method 'forwardButtonPressed'");
    target.mButtonForward = Utils.castView(view, R.id.button_forward, "field 'mButtonForward'", ImageButton.class);
    mForwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forwardButtonPressed(p0);
      }
    });
    // Plain findViewById returns null instead of throwing, so layouts without a close button still
    // bind; no activity field is assigned for this view.
    view = source.findViewById(R.id.button_close);
    if (view != null) {
      mCloseButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.closeButtonPressed(p0);
        }
      });
    }
    // Strings are resolved through the source view's context, the same resources the bound layout
    // came from.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.sActionSubscrbe = res.getString(R.string.SUBSCRIBE_BUTTON_SUBSCRIBE);
    target.sActionBuy = res.getString(R.string.ACTION_BUY_TEXT);
    target.sActionSignUp = res.getString(R.string.SIGNUP_BUTTON_SIGNUP);
    target.sActionSignIn = res.getString(R.string.SIGNIN_BUTTON_SIGNIN);
    target.sActionContact = res.getString(R.string.SIDE_MENU_CONTACT);
  }

  @Override
  public void unbind() {
    AppMessageActivity target = this.target;
    // A second unbind call throws rather than running on already cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutContainer = null;
    target.mWebView = null;
    target.mImagePage = null;
    target.mTextPage = null;
    target.mButtonAction = null;
    target.mProgressBar = null;
    target.mButtonRefresh = null;
    target.mButtonBack = null;
    target.mButtonForward = null;

    // Listeners are removed so the views no longer hold the anonymous listeners, each of which
    // references target.
    mActionButtonView.setOnClickListener(null);
    mActionButtonView = null;
    mRefreshButtonView.setOnClickListener(null);
    mRefreshButtonView = null;
    mBackButtonView.setOnClickListener(null);
    mBackButtonView = null;
    mForwardButtonView.setOnClickListener(null);
    mForwardButtonView = null;
    if (mCloseButtonView != null) {
      mCloseButtonView.setOnClickListener(null);
      mCloseButtonView = null;
    }

    super.unbind();
  }
}
