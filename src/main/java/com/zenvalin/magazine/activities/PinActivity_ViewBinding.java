/*
 * Connects PinActivity's annotated fields and its close-button handler to the layout's views when
 * ButterKnife.bind(this) is called, and disconnects them in unbind. The constructor looks up each
 * required view by ID, stores it in the matching PinActivity field and attaches a debounced click
 * listener that calls closeButtonPressed. unbind clears the same fields and the listener and may
 * be called only once.
 */
package com.zenvalin.magazine.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class PinActivity_ViewBinding implements Unbinder {
  private PinActivity target;

  private View buttonCloseView;

  /**
   * Uses the window's decor view as the root, so every ID is searched in the whole activity
   * layout; it must run after setContentView.
   */
  public PinActivity_ViewBinding(PinActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PinActivity_ViewBinding(final PinActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws, naming the field in the message, when the ID is absent or the
    // view has another type.
    target.mLayoutContainer = Utils.findRequiredViewAsType(source, R.id.layoutContainer, "field 'mLayoutContainer'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.button_close, "field 'mButtonClose' and method 'closeButtonPressed'");
    target.mButtonClose = Utils.castView(view, R.id.button_close, "field 'mButtonClose'", Button.class);
    // Kept so unbind can remove the listener after the field itself has been cleared.
    buttonCloseView = view;
    // The debouncing listener drops a second click posted before the first has been handled, so a
    // quick double tap closes only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeButtonPressed(p0);
      }
    });
    target.mPin0 = Utils.findRequiredViewAsType(source, R.id.tPin0, "field 'mPin0'", TextView.class);
    target.mPin1 = Utils.findRequiredViewAsType(source, R.id.tPin1, "field 'mPin1'", TextView.class);
    target.mPin2 = Utils.findRequiredViewAsType(source, R.id.tPin2, "field 'mPin2'", TextView.class);
    target.mPin3 = Utils.findRequiredViewAsType(source, R.id.tPin3, "field 'mPin3'", TextView.class);
    target.mPin4 = Utils.findRequiredViewAsType(source, R.id.tPin4, "field 'mPin4'", TextView.class);
    target.mErrorLabel = Utils.findRequiredViewAsType(source, R.id.tErrorLabel, "field 'mErrorLabel'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mHiddenField = Utils.findRequiredViewAsType(source, R.id.tHiddenField, "field 'mHiddenField'", EditText.class);
  }

  @Override
  public void unbind() {
    PinActivity target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutContainer = null;
    target.mButtonClose = null;
    target.mPin0 = null;
    target.mPin1 = null;
    target.mPin2 = null;
    target.mPin3 = null;
    target.mPin4 = null;
    target.mErrorLabel = null;
    target.mProgressBar = null;
    target.mHiddenField = null;

    // Removing the listener drops the button's reference to the handler, which holds the activity.
    buttonCloseView.setOnClickListener(null);
    buttonCloseView = null;
  }
}
