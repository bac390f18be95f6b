// Stand-in for react-native-gesture-handler's com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
// (not served): the root view whose touches the gesture handlers see. No JS gestures run here, so it is the
// plain root view.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {

    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
