package com.zenvalin.magazine.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

/**
 * Binds the web view, progress bar and load-failure placeholder into ModalActivity; there are no
 * click handlers, so unbind only nulls fields.
 */
public class ModalActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ModalActivity target;

  public ModalActivity_ViewBinding(ModalActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ModalActivity_ViewBinding(ModalActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.mPlaceholderLayout = Utils.findRequiredViewAsType(source, R.id.placeholder_layout, "field 'mPlaceholderLayout'", RelativeLayout.class);
    target.mPlaceholderImage = Utils.findRequiredViewAsType(source, R.id.placeholder_image, "field 'mPlaceholderImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    ModalActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.progressBar = null;
    target.mPlaceholderLayout = null;
    target.mPlaceholderImage = null;

    super.unbind();
  }
}
