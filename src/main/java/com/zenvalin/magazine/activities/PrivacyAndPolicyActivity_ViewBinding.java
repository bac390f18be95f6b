/*
 * Binds PrivacyAndPolicyActivity's container and WebView as required views. A click listener
 * forwarding to closeButtonPressed is attached only when the layout has a close button. unbind
 * clears both fields and that listener, guarding for a missing button, then clears the base
 * binding; calling unbind twice throws.
 */
package com.zenvalin.magazine.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class PrivacyAndPolicyActivity_ViewBinding extends BaseActivity_ViewBinding {
  private PrivacyAndPolicyActivity target;

  private View buttonCloseView;

  public PrivacyAndPolicyActivity_ViewBinding(PrivacyAndPolicyActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PrivacyAndPolicyActivity_ViewBinding(final PrivacyAndPolicyActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mLayoutContainer = Utils.findRequiredViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    View view;
    // Plain findViewById returns null when the button is absent, so this view is not required.
    view = source.findViewById(R.id.button_close);
    if (view != null) {
      buttonCloseView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.closeButtonPressed(p0);
        }
      });
    }
  }

  @Override
  public void unbind() {
    PrivacyAndPolicyActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutContainer = null;
    target.mWebView = null;

    // Null when no close button was found during binding.
    if (buttonCloseView != null) {
      buttonCloseView.setOnClickListener(null);
      buttonCloseView = null;
    }

    super.unbind();
  }
}
