// Stand-in for React Native's com.facebook.react.uimanager.ViewManager: the type ReactPackage.createViewManagers lists.
// No JS renders views here, so no view manager is ever asked for a view.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {

    public abstract String getName();
}
