package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class BaseActivity_ViewBinding implements Unbinder {
    private BaseActivity target;

    public BaseActivity_ViewBinding(BaseActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public BaseActivity_ViewBinding(BaseActivity target, View source) {
        this.target = target;

        target.mLayoutReconnect = Utils.findOptionalViewAsType(source, R.id.layout_reconnect, "field 'mLayoutReconnect'", LinearLayout.class);
        target.mProgressBarReconnect = Utils.findOptionalViewAsType(source, R.id.progressbar_reconnect, "field 'mProgressBarReconnect'", ProgressBar.class);
        target.mTextReconnect = Utils.findOptionalViewAsType(source, R.id.textview_reconnect, "field 'mTextReconnect'", TextView.class);

        Context context = source.getContext();
        Resources res = context.getResources();
        target.sConnectionReconnectTitle = res.getString(R.string.INTERNET_CONNECTION_RECONNECTING_TITLE);
        target.sNoConnectionTitle = res.getString(R.string.INTERNET_CONNECTION_UNAVAILABLE_TITLE);
        target.sNoConnection = res.getString(R.string.INTERNET_CONNECTION_UNAVAILABLE_MESSAGE);
        target.sYes = res.getString(R.string.TITLE_OK);
        target.sNo = res.getString(R.string.TITLE_CANCEL);
    }

    @Override
    public void unbind() {
        BaseActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLayoutReconnect = null;
        target.mProgressBarReconnect = null;
        target.mTextReconnect = null;
    }
}
