/*
 * Declares the binding type for the app_bar_shelf layout and the static factories that create it.
 * Each inflate and bind overload without a component argument forwards to its deprecated twin,
 * passing DataBindingUtil's default component. The twins hand the layout id R.layout.app_bar_shelf
 * to ViewDataBinding, which builds the concrete subclass and returns it cast to this type.
 */
package com.zenvalin.magazine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenvalin.magazine.R;

/**
 * Base for the app_bar_shelf binding. The layout declares no variables and exposes no views.
 */
public abstract class AppBarShelfBinding extends ViewDataBinding {

  /**
   * Passes the field count straight to ViewDataBinding; the subclasses give 0, as the layout
   * observes nothing.
   */
  protected AppBarShelfBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static AppBarShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AppBarShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (AppBarShelfBinding)ViewDataBinding.inflateInternal(inflater, R.layout.app_bar_shelf, root, attachToRoot, component);
  }

  @NonNull
  public static AppBarShelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AppBarShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the inflated root is attached nowhere and gets no
    // parent layout params.
    return (AppBarShelfBinding)ViewDataBinding.inflateInternal(inflater, R.layout.app_bar_shelf, null, false, component);
  }

  public static AppBarShelfBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AppBarShelfBinding bind(@NonNull View view, @Nullable Object component) {
    return (AppBarShelfBinding)bind(component, view, R.layout.app_bar_shelf);
  }
}
