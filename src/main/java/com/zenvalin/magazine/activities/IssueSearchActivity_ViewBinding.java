package com.zenvalin.magazine.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

/**
 * Binds the result list and the no-result placeholder into IssueSearchActivity, which is not a
 * BaseActivity, so this binding stands alone.
 */
public class IssueSearchActivity_ViewBinding implements Unbinder {
  private IssueSearchActivity target;

  public IssueSearchActivity_ViewBinding(IssueSearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public IssueSearchActivity_ViewBinding(IssueSearchActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.mPlaceholderLayout = Utils.findRequiredViewAsType(source, R.id.placeholder_layout, "field 'mPlaceholderLayout'", RelativeLayout.class);
    target.mPlaceholderImage = Utils.findRequiredViewAsType(source, R.id.placeholder_image, "field 'mPlaceholderImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    IssueSearchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.mPlaceholderLayout = null;
    target.mPlaceholderImage = null;
  }
}
