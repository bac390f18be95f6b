/*
 * Binds SignupActivity's views, string resources and click handlers with ButterKnife, and unbind
 * reverses the view bindings. The constructor calls the base binding first, then assigns the view
 * fields and attaches debouncing click listeners. Each clickable view is kept in a field of this
 * class so unbind can detach it. The close button is optional. Two sign-in views share one
 * handler. The three string fields are loaded from resources at the end.
 */
package com.zenvalin.magazine.activities;

import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class SignupActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Set to null by unbind, which marks the binding as cleared and makes a second unbind throw.
     */
    private SignupActivity target;
    private View view7f080071;
    private View view7f080085;
    private View view7f08007a;
    private View view7f080087;

    public SignupActivity_ViewBinding(SignupActivity activity) {
        // Uses the window's decor view as the search root, so setContentView must already have
        // run.
        this(activity, activity.getWindow().getDecorView());
    }

    public SignupActivity_ViewBinding(final SignupActivity target, View source) {
        super(target, source);
        this.target = target;

        View view;
        // Optional lookup: a layout without this container leaves the field null, which
        // setupAction checks for.
        target.mLayoutContainer = Utils.findOptionalViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
        // Required lookups throw when a view is missing or has the wrong type.
        target.mFirstName = Utils.findRequiredViewAsType(source, R.id.input_firstname, "field 'mFirstName'", EditText.class);
        target.mLastName = Utils.findRequiredViewAsType(source, R.id.input_lastname, "field 'mLastName'", EditText.class);
        target.mEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'mEmail'", EditText.class);
        target.mPassword = Utils.findRequiredViewAsType(source, R.id.input_password, "field 'mPassword'", EditText.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
        target.mTextMessage = Utils.findRequiredViewAsType(source, R.id.text_message, "field 'mTextMessage'", TextView.class);
        // findViewById instead of a required lookup, so a missing close button is tolerated and no
        // listener is stored.
        view = source.findViewById(R.id.button_close);
        if (view != null) {
            view7f080071 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.closeButtonPressed(p0);
                }
            });
        }
        view = Utils.findRequiredView(source, R.id.button_signup, "method 'signupButtonPressed'");
        view7f080085 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.signupButtonPressed(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.button_login, "method 'signinButtonPressed'");
        view7f08007a = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.signinButtonPressed(p0);
            }
        });
        // A second view also calls signinButtonPressed, so both trigger the same navigation.
        view = Utils.findRequiredView(source, R.id.button_trigger_signin, "method 'signinButtonPressed'");
        view7f080087 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.signinButtonPressed(p0);
            }
        });

        // The strings are read from the source view's context resources, which validate then uses
        // in its error messages.
        Resources res = source.getContext().getResources();
        target.sName = res.getString(R.string.SIGNUP_FIRSTNAME);
        target.sEmail = res.getString(R.string.SIGNUP_EMAIL);
        target.sPassword = res.getString(R.string.SIGNUP_PASSWORD);
    }

    @Override
    public void unbind() {
        SignupActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLayoutContainer = null;
        target.mFirstName = null;
        target.mLastName = null;
        target.mEmail = null;
        target.mPassword = null;
        target.mProgressBar = null;
        target.mTextMessage = null;

        // The close button may be null, so it is checked; the other stored views were required and
        // are always set.
        if (view7f080071 != null) {
            view7f080071.setOnClickListener(null);
            view7f080071 = null;
        }
        view7f080085.setOnClickListener(null);
        view7f080085 = null;
        view7f08007a.setOnClickListener(null);
        view7f08007a = null;
        view7f080087.setOnClickListener(null);
        view7f080087 = null;

        // The base class releases its bindings after this class has cleared its own fields and
        // listeners.
        super.unbind();
    }
}
