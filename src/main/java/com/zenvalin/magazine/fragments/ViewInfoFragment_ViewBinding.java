package com.zenvalin.magazine.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class ViewInfoFragment_ViewBinding implements Unbinder {
  private ViewInfoFragment target;

  private View view7f080071;

  public ViewInfoFragment_ViewBinding(final ViewInfoFragment target, View source) {
    this.target = target;

    View view;
    target.mInfo = Utils.findRequiredViewAsType(source, R.id.label_info, "field 'mInfo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_close, "method 'closeButtonPressed'");
    view7f080071 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.closeButtonPressed(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    ViewInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInfo = null;

    view7f080071.setOnClickListener(null);
    view7f080071 = null;
  }
}
