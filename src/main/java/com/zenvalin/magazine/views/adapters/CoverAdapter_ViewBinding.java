package com.zenvalin.magazine.views.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

/**
 * Binds one cover page's views into CoverAdapter. instantiateItem creates one per page, so the
 * fields always point at the page bound last.
 */
public class CoverAdapter_ViewBinding implements Unbinder {
  private CoverAdapter target;

  public CoverAdapter_ViewBinding(CoverAdapter target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mImageView'", ImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    CoverAdapter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mProgressBar = null;
  }
}
