/*
 * Performs ButterKnife's binding for SubscribeAdapter, reached from ButterKnife.bind(this, view)
 * in getView through the Target_ViewBinding naming convention. The constructor looks up each
 * required view in the source by id, casting it to the field's type, and loads the two strings
 * from resources. A new instance is made on every bind, so the strings are reloaded for each row.
 * unbind detaches the target and nulls the view fields.
 */
package com.zenvalin.magazine.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class SubscribeAdapter_ViewBinding implements Unbinder {

  private SubscribeAdapter target;

  public SubscribeAdapter_ViewBinding(SubscribeAdapter target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or has the wrong type, and the quoted
    // text names the field in that error.
    target.mSubscribeDiscountLayout = Utils.findRequiredViewAsType(source, R.id.layout_discount, "field 'mSubscribeDiscountLayout'", LinearLayout.class);
    target.mSubscribeDiscount = Utils.findRequiredViewAsType(source, R.id.subscribe_discount, "field 'mSubscribeDiscount'", TextView.class);
    target.mSubscribeTitle = Utils.findRequiredViewAsType(source, R.id.subscribe_title, "field 'mSubscribeTitle'", TextView.class);
    target.mSubscribeDescription = Utils.findRequiredViewAsType(source, R.id.subscribe_description, "field 'mSubscribeDescription'", TextView.class);
    target.mSubscribeThen = Utils.findRequiredViewAsType(source, R.id.subscribe_then, "field 'mSubscribeThen'", TextView.class);
    target.mSubscribePrice = Utils.findRequiredViewAsType(source, R.id.subscribe_price, "field 'mSubscribePrice'", TextView.class);
    target.mSubscribeDuration = Utils.findRequiredViewAsType(source, R.id.subscribe_duration, "field 'mSubscribeDuration'", TextView.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // Strings come from the source view's context resources, so they follow that context's
    // configuration.
    target.sSubscribed = res.getString(R.string.SUBSCRIBE_BUTTON_SUBSCRIBED_TEXT);
    target.sSubscribeFreeTrial = res.getString(R.string.SUBSCRIBE_DISCOUNT_FREETRIALS);
  }

  @Override
  public void unbind() {
    SubscribeAdapter target = this.target;
    // A second unbind on the same instance throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the view fields are cleared, and the two strings stay set.
    target.mSubscribeDiscountLayout = null;
    target.mSubscribeDiscount = null;
    target.mSubscribeTitle = null;
    target.mSubscribeDescription = null;
    target.mSubscribeThen = null;
    target.mSubscribePrice = null;
    target.mSubscribeDuration = null;
  }
}
