/*
 * Declares the content_react binding, made of public references to six named views, the observable
 * Bundle variable behind them, and static factories. Subclasses pull the views out of the array
 * that mapBindings fills and pass them to the constructor, which only stores them. The Bundle is
 * written by the abstract setBundle and read back through getBundle. The inflate and bind
 * overloads without a component delegate to deprecated ones using DataBindingUtil's default
 * component, and those pass R.layout.content_react to ViewDataBinding.
 */
package com.zenvalin.magazine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.Bundle;

/**
 * Base for the content_react binding. Every subclass fills the fields from the same bindings-array
 * indices: 0 root, 2 skeletonFrame, 3 imageFrame, 4 launchImage, 5 reactFrame, 6 issue_background.
 */
public abstract class ContentReactBinding extends ViewDataBinding {

  @NonNull
  public final LinearLayout imageFrame;

  @NonNull
  public final TextView issueBackground;

  @NonNull
  public final ImageView launchImage;

  @NonNull
  public final FrameLayout reactFrame;

  /**
   * The layout root, taken from slot 0 of the bindings array rather than looked up by id.
   */
  @NonNull
  public final RelativeLayout shelfBackgroundView;

  @NonNull
  public final LinearLayout skeletonFrame;

  @Bindable
  protected Bundle mBundle;

  protected ContentReactBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout imageFrame, TextView issueBackground, ImageView launchImage,
      FrameLayout reactFrame, RelativeLayout shelfBackgroundView, LinearLayout skeletonFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageFrame = imageFrame;
    this.issueBackground = issueBackground;
    this.launchImage = launchImage;
    this.reactFrame = reactFrame;
    this.shelfBackgroundView = shelfBackgroundView;
    this.skeletonFrame = skeletonFrame;
  }

  /**
   * Implementations must store mBundle and request a rebind; getBundle only returns the stored
   * field.
   */
  public abstract void setBundle(@Nullable Bundle bundle);

  @Nullable
  public Bundle getBundle() {
    return mBundle;
  }

  @NonNull
  public static ContentReactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentReactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ContentReactBinding)ViewDataBinding.inflateInternal(inflater, R.layout.content_react, root, attachToRoot, component);
  }

  @NonNull
  public static ContentReactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentReactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent with attachToRoot false: the root stays detached, for a caller that adds it
    // itself.
    return (ContentReactBinding)ViewDataBinding.inflateInternal(inflater, R.layout.content_react, null, false, component);
  }

  public static ContentReactBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentReactBinding bind(@NonNull View view, @Nullable Object component) {
    return (ContentReactBinding)bind(component, view, R.layout.content_react);
  }
}
