/*
 * Wires SubscribeActivity to its window. The constructor looks up three required views, attaches a
 * debounced close click when button_close exists and copies three strings from resources. unbind
 * undoes the view and click wiring.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class SubscribeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SubscribeActivity target;

  private View buttonCloseView;

  public SubscribeActivity_ViewBinding(SubscribeActivity target) {
    // Binds against the activity's decor view, so it only works after setContentView has added the
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public SubscribeActivity_ViewBinding(final SubscribeActivity target, View source) {
    super(target, source);
    this.target = target;

    View view;
    // Each required lookup throws if the view is missing or of the wrong type, and the message
    // names the field.
    target.mLayoutContainer = Utils.findRequiredViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'mImageView'", ImageView.class);
    view = source.findViewById(R.id.button_close);
    if (view != null) {
      buttonCloseView = view;
      // The debouncing listener ignores clicks that arrive right after one it just handled, so a
      // double tap calls closeButtonPressed only once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.closeButtonPressed(p0);
        }
      });
    }
    Context context = source.getContext();
    Resources res = context.getResources();
    // The strings are read from the source view's context resources, so they follow that context's
    // configuration.
    target.sSubscribed = res.getString(R.string.SUBSCRIBE_BUTTON_SUBSCRIBED_TEXT);
    target.sSubscribeProductInvalid = res.getString(R.string.SUBSCRIBE_INVALID);
    target.sSubscribeSubscribed = res.getString(R.string.SUBSCRIBE_SUBSCRIBED);
  }

  @Override
  public void unbind() {
    SubscribeActivity target = this.target;
    // target is cleared at once, so a second unbind fails here instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutContainer = null;
    target.mListView = null;
    target.mImageView = null;

    if (buttonCloseView != null) {
      buttonCloseView.setOnClickListener(null);
      buttonCloseView = null;
    }

    super.unbind();
  }
}
