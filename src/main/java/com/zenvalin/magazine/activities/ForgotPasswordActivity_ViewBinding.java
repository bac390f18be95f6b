/*
 * Connects ForgotPasswordActivity's annotated fields and click handlers to views and string
 * resources, and undoes that in unbind. The constructor looks up views under the given root, which
 * is the window's decor view by default. It attaches debouncing listeners that forward clicks to
 * the activity's handlers and copies three strings from resources. unbind can run once; a second
 * call throws.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class ForgotPasswordActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ForgotPasswordActivity target;

  private View viewButtonClose;

  private View viewButtonForgot;

  public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ForgotPasswordActivity_ViewBinding(final ForgotPasswordActivity target, View source) {
    // The base binding runs first, so fields declared higher in the activity hierarchy are bound
    // too.
    super(target, source);

    this.target = target;

    View view;
    // The container lookup is optional and may leave the field null, while the required lookups
    // below throw when the view is missing.
    target.mLayoutContainer = Utils.findOptionalViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'mEmail'", EditText.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    // The close button is optional: it is looked up directly and gets a listener only when found;
    // the field remembers it so unbind can detach it.
    view = source.findViewById(R.id.button_close);
    if (view != null) {
      viewButtonClose = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.backButtonPressed(clicked);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.button_forgot, "method 'forgotButtonPressed'");
    viewButtonForgot = view;
    // The debouncing listener drops extra clicks that arrive in quick succession, so one tap sends
    // at most one reset request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.forgotButtonPressed(clicked);
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    target.sForgotPasswordMessage = res.getString(R.string.FORGOT_PASSWORD_MESSAGE);
    target.sInformationTitle = res.getString(R.string.ALERT_MESSAGE_TITLE);
    target.sTitleOk = res.getString(R.string.TITLE_OK);
  }

  @Override
  public void unbind() {
    ForgotPasswordActivity target = this.target;
    // The target is cleared first, so any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutContainer = null;
    target.mEmail = null;
    target.mProgressBar = null;

    // The null check matches the optional lookup of the close button in the constructor.
    if (viewButtonClose != null) {
      viewButtonClose.setOnClickListener(null);
      viewButtonClose = null;
    }
    viewButtonForgot.setOnClickListener(null);
    viewButtonForgot = null;

    super.unbind();
  }
}
