/*
 * Binds IssueActivity's view pager, index web view, tutorial layout and tutorial text, plus two
 * message strings. There are no click handlers, so unbind only clears fields and then defers to
 * the base binding. unbind can run once; a second call throws.
 */
package com.zenvalin.magazine.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.views.viewpagers.CustomViewPager;
import com.zenvalin.webview.ZenvalinWebView;

public class IssueActivity_ViewBinding extends BaseActivity_ViewBinding {
  private IssueActivity target;

  public IssueActivity_ViewBinding(IssueActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public IssueActivity_ViewBinding(IssueActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup is required, so a layout missing any of these ids fails at bind time rather than
    // later.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", CustomViewPager.class);
    target.mWebviewIndex = Utils.findRequiredViewAsType(source, R.id.webview_index, "field 'mWebviewIndex'", ZenvalinWebView.class);
    target.mLayoutTutorial = Utils.findRequiredViewAsType(source, R.id.layoutTutorial, "field 'mLayoutTutorial'", RelativeLayout.class);
    target.mTextViewTutorial = Utils.findRequiredViewAsType(source, R.id.textViewTutorial, "field 'mTextViewTutorial'", TextView.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // Both strings are copied from resources once, when the binding is created.
    target.sOpeningFailed = res.getString(R.string.ISSUE_OPENING_FAILED_MESSAGE);
    target.sTutorialIssue = res.getString(R.string.TUTORIAL_ISSUE);
  }

  @Override
  public void unbind() {
    IssueActivity target = this.target;
    // The target is cleared first, so any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mWebviewIndex = null;
    target.mLayoutTutorial = null;
    target.mTextViewTutorial = null;

    super.unbind();
  }
}
