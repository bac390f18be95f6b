/*
 * Binds SigninActivity's views and click handlers from a view hierarchy with ButterKnife, and
 * unbind undoes that work. The constructor calls the base binding first, then assigns the view
 * fields on the activity and attaches click listeners. Each clickable view is also kept in a field
 * of this class so that unbind can detach its listener. The close button is optional. Both signup
 * views call the same handler. Bindings can be cleared only once.
 */
package com.zenvalin.magazine.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class SigninActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Holds the activity whose fields are filled in; unbind sets it to null, which marks the
     * binding as cleared.
     */
    private SigninActivity target;
    /**
     * Views that got click listeners, kept only so unbind can remove those listeners.
     */
    private View view7f080071;
    private View view7f08007a;
    private View view7f080078;
    private View view7f080085;
    private View view7f080088;

    public SigninActivity_ViewBinding(SigninActivity activity) {
        // Searches the window's decor view, so the content view must already be set when this
        // constructor runs, or the required lookups will fail.
        this(activity, activity.getWindow().getDecorView());
    }

    public SigninActivity_ViewBinding(final SigninActivity target, View source) {
        // The base binding fills in the fields declared by the parent activity before this class
        // binds its own.
        super(target, source);
        this.target = target;

        View view;
        // The lookup is optional, so a layout without this id leaves the field null instead of
        // throwing.
        target.mLayoutContainer = Utils.findOptionalViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
        // A required lookup throws when the id is missing or the view is not the expected type, so
        // a broken layout fails when the views are bound.
        target.mEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'mEmail'", EditText.class);
        target.mPassword = Utils.findRequiredViewAsType(source, R.id.input_password, "field 'mPassword'", EditText.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
        target.mLayoutContainerSignup = Utils.findRequiredViewAsType(source, R.id.layout_container_signup, "field 'mLayoutContainerSignup'", RelativeLayout.class);
        target.mLayoutSocialLogin = Utils.findRequiredViewAsType(source, R.id.layout_social_login, "field 'mLayoutSocialLogin'", LinearLayout.class);
        // A plain findViewById lets the close button be absent; a listener is attached and the
        // view is stored only when it exists.
        view = source.findViewById(R.id.button_close);
        if (view != null) {
            view7f080071 = view;
            // The debouncing listener drops rapid repeated clicks, so a double tap does not call
            // the handler twice.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.closeButtonPressed(p0);
                }
            });
        }
        view = Utils.findRequiredView(source, R.id.button_login, "method 'loginButtonPressed'");
        view7f08007a = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.loginButtonPressed(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.button_forgot, "method 'forgotButtonPressed'");
        view7f080078 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.forgotButtonPressed(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.button_signup, "method 'signupButtonPressed'");
        view7f080085 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.signupButtonPressed(p0);
            }
        });
        // A second view calls signupButtonPressed too, so either trigger starts the same flow.
        view = Utils.findRequiredView(source, R.id.button_trigger_signup, "method 'signupButtonPressed'");
        view7f080088 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.signupButtonPressed(p0);
            }
        });
    }

    @Override
    public void unbind() {
        SigninActivity target = this.target;
        // Calling unbind a second time fails at once instead of touching views that were already
        // cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLayoutContainer = null;
        target.mEmail = null;
        target.mPassword = null;
        target.mProgressBar = null;
        target.mLayoutContainerSignup = null;
        target.mLayoutSocialLogin = null;

        // The close button is the only stored view that may be null; the other four are always set
        // by the constructor.
        if (view7f080071 != null) {
            view7f080071.setOnClickListener(null);
            view7f080071 = null;
        }
        view7f08007a.setOnClickListener(null);
        view7f08007a = null;
        view7f080078.setOnClickListener(null);
        view7f080078 = null;
        view7f080085.setOnClickListener(null);
        view7f080085 = null;
        view7f080088.setOnClickListener(null);
        view7f080088 = null;

        // The base class clears its own bindings last, after this class has released its own
        // fields.
        super.unbind();
    }
}
