/*
 * A gesture-handler-enabled React root view that starts its React application with the owning
 * activity's properties as initial props.
 */
package com.zenvalin.react;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

public class EnhancedReactRootView extends RNGestureHandlerEnabledRootView {
	private ReactActivity mActivity;

	public EnhancedReactRootView(ReactActivity activity) {
		super(activity);
		this.mActivity = activity;
	}

	@Override
	public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
		// Arguments.toBundle turns the activity's WritableMap properties into the Bundle passed to
		// the root component.
		super.startReactApplication(reactInstanceManager, moduleName, Arguments.toBundle(mActivity.getProperties()));
	}


}
