/*
 * Holds typed references to the views of the activity_shelf layout, along with the Bundle variable
 * that layout binds, and offers static factories that inflate or attach that layout. Concrete
 * subclasses fill the final view fields through the protected constructor and implement setBundle.
 * The inflate and bind overloads that take no component pass DataBindingUtil.getDefaultComponent()
 * on to the overloads that do. Those overloads call into ViewDataBinding with
 * R.layout.activity_shelf and cast the result to this type.
 */
package com.zenvalin.magazine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.Bundle;

public abstract class ActivityShelfBinding extends ViewDataBinding {

  @NonNull
  public final Button bAccount;

  @NonNull
  public final Button buttonAccount;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageView imageProfile;

  @NonNull
  public final LinearLayout layoutAccount;

  @NonNull
  public final RelativeLayout layoutContainerAccount;

  @NonNull
  public final RelativeLayout layoutImage;

  @NonNull
  public final NavigationView navigationDrawerContainer;

  @NonNull
  public final RecyclerView recylerViewSideMenu;

  @Bindable
  protected Bundle mBundle;

  /**
   * _localFieldCount is the number of observable values the subclass tracks; the subclasses shown
   * pass 1, for the Bundle.
   */
  protected ActivityShelfBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button bAccount, Button buttonAccount, DrawerLayout drawerLayout, ImageView imageProfile,
      LinearLayout layoutAccount, RelativeLayout layoutContainerAccount,
      RelativeLayout layoutImage, NavigationView navigationDrawerContainer,
      RecyclerView recylerViewSideMenu) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bAccount = bAccount;
    this.buttonAccount = buttonAccount;
    this.drawerLayout = drawerLayout;
    this.imageProfile = imageProfile;
    this.layoutAccount = layoutAccount;
    this.layoutContainerAccount = layoutContainerAccount;
    this.layoutImage = layoutImage;
    this.navigationDrawerContainer = navigationDrawerContainer;
    this.recylerViewSideMenu = recylerViewSideMenu;
  }

  /**
   * Implementations store the value, observe it for property changes and schedule a rebind, rather
   * than updating views directly.
   */
  public abstract void setBundle(@Nullable Bundle bundle);

  @Nullable
  public Bundle getBundle() {
    // Returns whatever setBundle last stored, or null if it was never called.
    return mBundle;
  }

  @NonNull
  public static ActivityShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout with the given binding component, passed as an Object.
   */
  @Deprecated
  @NonNull
  public static ActivityShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The cast holds only if the binding created for the inflated activity_shelf layout is a
    // subclass of this type.
    return (ActivityShelfBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_shelf, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityShelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout with the given binding component, passed as an Object.
   */
  @Deprecated
  @NonNull
  public static ActivityShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null parent with attachToRoot false leaves the inflated view detached, so the
    // caller must add it to a hierarchy.
    return (ActivityShelfBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_shelf, null, false, component);
  }

  public static ActivityShelfBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Binds the view with the given binding component, passed as an Object.
   */
  @Deprecated
  public static ActivityShelfBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps a view that is already inflated from activity_shelf instead of inflating a new one.
    return (ActivityShelfBinding)bind(component, view, R.layout.activity_shelf);
  }
}
