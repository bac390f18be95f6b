/*
 * Wires TermsAndPrivacyActivity to its window. It looks up the container and the WebView as
 * required views and attaches a debounced close click when button_close exists. unbind clears both
 * fields and the click listener.
 */
package com.zenvalin.magazine.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class TermsAndPrivacyActivity_ViewBinding extends BaseActivity_ViewBinding {
  private TermsAndPrivacyActivity target;

  private View buttonCloseView;

  public TermsAndPrivacyActivity_ViewBinding(TermsAndPrivacyActivity target) {
    // Binds against the decor view, so it must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public TermsAndPrivacyActivity_ViewBinding(final TermsAndPrivacyActivity target, View source) {
    super(target, source);
    this.target = target;

    View view;
    target.mLayoutContainer = Utils.findRequiredViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    // Binding throws if a required view is missing or has the wrong type.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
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
    TermsAndPrivacyActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutContainer = null;
    target.mWebView = null;

    if (buttonCloseView != null) {
      buttonCloseView.setOnClickListener(null);
      buttonCloseView = null;
    }

    super.unbind();
  }
}
