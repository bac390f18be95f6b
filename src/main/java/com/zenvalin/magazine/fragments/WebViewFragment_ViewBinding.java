package com.zenvalin.magazine.fragments;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;
import com.zenvalin.webview.ZenvalinWebView;

/**
 * Binds WebViewFragment's views. The second web view and progress bar exist only in the landscape
 * layout, so they are looked up as optional and stay null in portrait.
 */
public class WebViewFragment_ViewBinding implements Unbinder {
  private WebViewFragment target;

  public WebViewFragment_ViewBinding(WebViewFragment target, View source) {
    this.target = target;

    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mProgressBar2 = Utils.findOptionalViewAsType(source, R.id.progressBar2, "field 'mProgressBar2'", ProgressBar.class);
    target.mWebview = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebview'", ZenvalinWebView.class);
    target.mWebview2 = Utils.findOptionalViewAsType(source, R.id.webview2, "field 'mWebview2'", ZenvalinWebView.class);
  }

  @Override
  public void unbind() {
    WebViewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mProgressBar2 = null;
    target.mWebview = null;
    target.mWebview2 = null;
  }
}
