/*
 * Sets an Issue's sErrorDownload to a string resource read from the given context, or from the
 * view's context. unbind does nothing.
 */
package com.zenvalin.magazine.models;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import com.zenvalin.magazine.R;

public class Issue_ViewBinding implements Unbinder {
  @Deprecated
  public Issue_ViewBinding(Issue issue, View view) {
    this(issue, view.getContext());
  }

  public Issue_ViewBinding(Issue target, Context context) {
    Resources res = context.getResources();
    target.sErrorDownload = res.getString(R.string.ERROR_DOWNLOAD_TASK_IO);
  }

  @Override
  public void unbind() {
  }
}
