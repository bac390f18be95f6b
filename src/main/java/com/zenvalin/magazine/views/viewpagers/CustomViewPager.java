package com.zenvalin.magazine.views.viewpagers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zenvalin.webview.ZenvalinWebView;

/**
 * A ViewPager that lets a zoomed issue page pan horizontally before a swipe turns the page.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ZenvalinWebView) {
            return ((ZenvalinWebView) v).canScrollHorizontal(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
