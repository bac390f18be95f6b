/*
 * Connects InfoActivity's views, optional close button and version label string, and undoes those
 * links in unbind. Views are found under the given root, which defaults to the window's decor
 * view, and the close click is forwarded through a debouncing listener. unbind can run once; a
 * second call throws.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class InfoActivity_ViewBinding extends BaseActivity_ViewBinding {
  private InfoActivity target;

  private View viewButtonClose;

  public InfoActivity_ViewBinding(InfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public InfoActivity_ViewBinding(final InfoActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // These four lookups are required and throw when a view is missing; the container is required
    // here, unlike on the forgot-password screen.
    target.mLayoutContainer = Utils.findRequiredViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.infoWebView, "field 'mWebView'", WebView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
    target.mTextVersion = Utils.findRequiredViewAsType(source, R.id.text_version, "field 'mTextVersion'", TextView.class);
    // The close button is optional: it gets a listener only when the layout contains it, and it is
    // remembered for unbind.
    view = source.findViewById(R.id.button_close);
    if (view != null) {
      viewButtonClose = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.closeButtonPressed(clicked);
        }
      });
    }

    Context context = source.getContext();
    Resources res = context.getResources();
    // The label is read once at bind time from the view's context resources.
    target.sVersion = res.getString(R.string.SIDE_MENU_VERSION);
  }

  @Override
  public void unbind() {
    InfoActivity target = this.target;
    // The target is cleared first, so any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutContainer = null;
    target.mWebView = null;
    target.mImageView = null;
    target.mTextVersion = null;

    if (viewButtonClose != null) {
      viewButtonClose.setOnClickListener(null);
      viewButtonClose = null;
    }

    super.unbind();
  }
}
