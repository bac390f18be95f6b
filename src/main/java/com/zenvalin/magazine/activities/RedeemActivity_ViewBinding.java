/*
 * Wires RedeemActivity's fields and click handlers to views under a root view, and detaches them
 * again in unbind. The backdrop container and close button may be absent, while the code input,
 * progress bar and redeem button are required. The one-argument constructor uses the window's
 * decor view, so the content view must already be set. Both clicks go through debouncing listeners
 * that ignore rapid repeat taps.
 */
package com.zenvalin.magazine.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class RedeemActivity_ViewBinding extends BaseActivity_ViewBinding {

    private RedeemActivity target;

    /**
     * Kept only so unbind can remove the listeners.
     */
    private View closeButtonView;
    private View redeemCodeButtonView;

    public RedeemActivity_ViewBinding(RedeemActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public RedeemActivity_ViewBinding(final RedeemActivity target, View view) {
        super(target, view);
        this.target = target;

        // Optional lookup yields null when the layout has no container, which setupAction checks
        // for.
        target.mLayoutContainer = Utils.findOptionalViewAsType(view, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
        target.mRedeemCode = Utils.findRequiredViewAsType(view, R.id.input_redeem_code, "field 'mRedeemCode'", EditText.class);
        target.mProgressBar = Utils.findRequiredViewAsType(view, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);

        // A plain findViewById: when the button is missing no listener is attached and
        // closeButtonView stays null, which unbind checks.
        View buttonClose = view.findViewById(R.id.button_close);
        if(buttonClose != null) {
            closeButtonView = buttonClose;

            buttonClose.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.closeButtonPressed(p0);
                }
            });
        }

        // A required lookup throws, naming the handler method, if the layout lacks this button.
        redeemCodeButtonView = Utils.findRequiredView(view, R.id.button_redeem_code, "method 'redeemCodeButtonPressed'");

        redeemCodeButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.redeemCodeButtonPressed(p0);
            }
        });

    }

    @Override
    public void unbind() {
        RedeemActivity target = this.target;
        // The target reference is cleared first, so a second unbind throws instead of nulling
        // fields twice.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.mLayoutContainer = null;
            target.mRedeemCode = null;
            target.mProgressBar = null;

            if (closeButtonView != null) {
                closeButtonView.setOnClickListener(null);
                closeButtonView = null;
            }

            redeemCodeButtonView.setOnClickListener(null);
            redeemCodeButtonView = null;
            super.unbind();
        }
    }
}
