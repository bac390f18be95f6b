/*
 * Recolours an action bar in one pass: colorizeActionbar fetches AppCompat's stock back arrow and
 * hands it to colorizeActionbarWithIcon. That method puts a colour span over the title, tints the
 * up indicator, then walks the custom view tree. No state is kept between calls; each call touches
 * only the bar it is given.
 */
package com.zenvalin.magazine.utils.helper;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

/**
 * Paints the action bar's title, up icon and custom view in the bundle's navigation colour.
 */
public class ToolbarHelper {

    public static void colorizeActionbar(ActionBar actionBar, int color, Activity activity) {
        // ContextCompat.getDrawable can return null, in which case the up-icon step below is
        // skipped and the indicator is left as it is.
        Drawable upIcon = ContextCompat.getDrawable(activity, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        colorizeActionbarWithIcon(actionBar, color, upIcon, activity);
    }

    /**
     * Like colorizeActionbar, with the given drawable (e.g. a close icon) as the up indicator.
     */
    public static void colorizeActionbarWithIcon(ActionBar actionBar, int color, Drawable homeIcon, Activity activity) {
        if (actionBar == null) {
            return;
        }

        // Falls back to the activity's title so a bar whose own title is unset still ends up with
        // a coloured title.
        CharSequence title = actionBar.getTitle() != null ? actionBar.getTitle() : activity.getTitle();
        if (title != null) {
            SpannableString coloredTitle = new SpannableString(title);
            // The span runs from 0 to the full length; SPAN_EXCLUSIVE_EXCLUSIVE keeps text later
            // inserted at either edge out of the colour.
            coloredTitle.setSpan(new ForegroundColorSpan(color), 0, coloredTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(coloredTitle);
        }

        if (homeIcon != null) {
            // Drawables loaded from the same resource share state, so without mutate() the colour
            // filter would also tint every other use of that drawable.
            Drawable icon = homeIcon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(icon);
        }

        // getCustomView() may be null; colorizeView then does nothing, because null fails every
        // instanceof check.
        colorizeView(actionBar.getCustomView(), color);
    }

    private static void colorizeView(View view, int color) {
        // The checks are exclusive and recursion happens only through ViewGroup, so nested layouts
        // are reached and views of any other type are left untouched.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                colorizeView(group.getChildAt(i), color);
            }
        }
    }
}
