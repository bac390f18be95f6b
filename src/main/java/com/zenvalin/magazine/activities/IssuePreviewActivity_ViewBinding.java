package com.zenvalin.magazine.activities;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

/**
 * Binds the preview pager into IssuePreviewActivity; there are no click handlers, so unbind only
 * nulls the field.
 */
public class IssuePreviewActivity_ViewBinding extends BaseActivity_ViewBinding {
  private IssuePreviewActivity target;

  public IssuePreviewActivity_ViewBinding(IssuePreviewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public IssuePreviewActivity_ViewBinding(IssuePreviewActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    IssuePreviewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;

    super.unbind();
  }
}
