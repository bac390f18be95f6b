package com.zenvalin.magazine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.Bundle;

/**
 * Base for the app_bar_react binding. The layout has no views of its own to expose; it only
 * forwards the Bundle to the included content_react.
 */
public abstract class AppBarReactBinding extends ViewDataBinding {

  @Bindable
  protected Bundle mBundle;

  protected AppBarReactBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setBundle(@Nullable Bundle bundle);

  @Nullable
  public Bundle getBundle() {
    return mBundle;
  }

  @NonNull
  public static AppBarReactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AppBarReactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (AppBarReactBinding)ViewDataBinding.inflateInternal(inflater, R.layout.app_bar_react, root, attachToRoot, component);
  }

  @NonNull
  public static AppBarReactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AppBarReactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (AppBarReactBinding)ViewDataBinding.inflateInternal(inflater, R.layout.app_bar_react, null, false, component);
  }

  public static AppBarReactBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AppBarReactBinding bind(@NonNull View view, @Nullable Object component) {
    return (AppBarReactBinding)bind(component, view, R.layout.app_bar_react);
  }
}
