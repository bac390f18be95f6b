/*
 * Connects ProfileActivity's annotated fields and handlers to its layout. The constructor looks up
 * each view and assigns it to the activity, attaches click or checked-change listeners that call
 * the matching handler, and resolves two string resources. Views that carry listeners are also
 * kept in fields here so that unbind can detach them later. unbind may run only once: it nulls the
 * activity's view fields, removes each listener it added, and then lets the base binding clean up.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class ProfileActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Activity being bound; unbind sets it to null, and a second unbind detects this.
   */
  private ProfileActivity target;

  /**
   * Views with listeners are kept here as well, because unbind clears the activity's fields before
   * it removes the listeners.
   */
  private View viewResend;

  private View viewNewsletterSwitch;

  private View viewSave;

  private View viewEditFirstName;

  private View viewEditLastName;

  private View viewEditEmail;

  private View viewEditPassword;

  /**
   * Stays null when the layout has no close button, which unbind checks.
   */
  private View viewClose;

  private View viewConfirm;

  private View viewSignout;

  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // Uses the window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
    // super runs first, so the base class's bindings are in place before this class's.
    super(target, source);

    this.target = target;

    View view;
    // The container is an optional lookup and may be null, which matches the null check in
    // setupAction; the other views here are required lookups that fail with the quoted description
    // when the id is missing.
    target.mLayoutContainer = Utils.findOptionalViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    target.mLabelName = Utils.findRequiredViewAsType(source, R.id.label_name, "field 'mLabelName'", TextView.class);
    target.mLabelEmail = Utils.findRequiredViewAsType(source, R.id.label_email, "field 'mLabelEmail'", TextView.class);
    target.mLayoutConfirm = Utils.findRequiredViewAsType(source, R.id.layout_confirm, "field 'mLayoutConfirm'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.button_resend, "field 'mButtonResend' and method 'resendButtonPressed'");
    target.mButtonResend = Utils.castView(view, R.id.button_resend, "field 'mButtonResend'", Button.class);
    viewResend = view;
    // DebouncingOnClickListener filters out rapid repeat clicks before it calls the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resendButtonPressed(p0);
      }
    });
    target.mFirstName = Utils.findRequiredViewAsType(source, R.id.input_firstname, "field 'mFirstName'", EditText.class);
    target.mLastName = Utils.findRequiredViewAsType(source, R.id.input_lastname, "field 'mLastName'", EditText.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'mEmail'", EditText.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.input_password, "field 'mPassword'", EditText.class);
    target.mLabelNewsletter = Utils.findRequiredViewAsType(source, R.id.label_newsletter, "field 'mLabelNewsletter'", TextView.class);
    view = Utils.findRequiredView(source, R.id.switch_newsletter, "field 'mSwitchNewsletter' and method 'newsletterSwitchChanged'");
    target.mSwitchNewsletter = Utils.castView(view, R.id.switch_newsletter, "field 'mSwitchNewsletter'", SwitchCompat.class);
    viewNewsletterSwitch = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(
        CompoundButton p0,
        boolean p1
      ) {
        target.newsletterSwitchChanged(Utils.castParam(p0, "onCheckedChanged", 0, "newsletterSwitchChanged", 0, SwitchCompat.class), p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_save, "field 'bSave' and method 'saveButtonPressed'");
    target.bSave = Utils.castView(view, R.id.button_save, "field 'bSave'", Button.class);
    viewSave = view;
    // Save clicks are debounced the same way before saveButtonPressed runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveButtonPressed(p0);
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    // Each of the four edit buttons gets its own listener, and all of them call editButtonPressed;
    // castParam converts the clicked view to the Button that method expects.
    view = Utils.findRequiredView(source, R.id.button_edit_firsname, "method 'editButtonPressed'");
    viewEditFirstName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editButtonPressed(Utils.castParam(p0, "doClick", 0, "editButtonPressed", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_edit_lastname, "method 'editButtonPressed'");
    viewEditLastName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editButtonPressed(Utils.castParam(p0, "doClick", 0, "editButtonPressed", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_edit_email, "method 'editButtonPressed'");
    viewEditEmail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editButtonPressed(Utils.castParam(p0, "doClick", 0, "editButtonPressed", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_edit_password, "method 'editButtonPressed'");
    viewEditPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editButtonPressed(Utils.castParam(p0, "doClick", 0, "editButtonPressed", 0, Button.class));
      }
    });
    // The close button uses a plain findViewById and is wired only if it is present, matching
    // @Optional on closeButtonPressed.
    view = source.findViewById(R.id.button_close);
    if (view != null) {
      viewClose = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.closeButtonPressed(p0);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.button_confirm, "method 'confirmButtonPressed'");
    viewConfirm = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmButtonPressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_signout, "method 'signoutButtonPressed'");
    viewSignout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signoutButtonPressed(p0);
      }
    });

    // The strings are resolved from the source view's context resources, so the @BindString fields
    // are set before any handler can use them.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.sResendInfo = res.getString(R.string.CONFIRMATION_RESEND_INFO);
    target.sConfirmInfo = res.getString(R.string.CONFIRMATION_CONFIRM_INFO);
  }

  @Override
  public void unbind() {
    ProfileActivity target = this.target;
    // Guards against a second call, since target is nulled right after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears each view field assigned in the constructor; the two string fields are left as they
    // are.
    target.mLayoutContainer = null;
    target.mLabelName = null;
    target.mLabelEmail = null;
    target.mLayoutConfirm = null;
    target.mButtonResend = null;
    target.mFirstName = null;
    target.mLastName = null;
    target.mEmail = null;
    target.mPassword = null;
    target.mLabelNewsletter = null;
    target.mSwitchNewsletter = null;
    target.bSave = null;
    target.mProgressBar = null;

    // Listeners are removed before the references are dropped, so the views no longer call into
    // the activity.
    viewResend.setOnClickListener(null);
    viewResend = null;
    ((CompoundButton) viewNewsletterSwitch).setOnCheckedChangeListener(null);
    viewNewsletterSwitch = null;
    viewSave.setOnClickListener(null);
    viewSave = null;
    viewEditFirstName.setOnClickListener(null);
    viewEditFirstName = null;
    viewEditLastName.setOnClickListener(null);
    viewEditLastName = null;
    viewEditEmail.setOnClickListener(null);
    viewEditEmail = null;
    viewEditPassword.setOnClickListener(null);
    viewEditPassword = null;
    // Null-checked because the optional close button may never have been bound.
    if (viewClose != null) {
      viewClose.setOnClickListener(null);
      viewClose = null;
    }
    viewConfirm.setOnClickListener(null);
    viewConfirm = null;
    viewSignout.setOnClickListener(null);
    viewSignout = null;

    // Base bindings are released last, after this class's own.
    super.unbind();
  }
}
