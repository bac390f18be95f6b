/*
 * A React Native module that emits named device events to JavaScript through the current React
 * context's RCTDeviceEventEmitter. Its constructor registers it with the owning activity, which
 * then calls the send methods; each send is skipped while no React context exists.
 */
package com.zenvalin.react;

import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactEventsManager extends ReactContextBaseJavaModule {

	private ReactInstanceManager reactInstanceManager;

	ReactEventsManager(ReactApplicationContext context, ReactActivityInterface activity) {
		super(context);
		activity.setEventsManager(this);
		// The instance manager is read once here, so the activity must already hold it when this
		// module is built; every later emitter lookup goes through this reference.
		reactInstanceManager = activity.getInstanceManager();
	}


	@ReactMethod
	public void logEvents() {
		Log.d("ReactEventsManager", "Events = SetState, IssueEvent, ProgressEvent, SubscriptionProductEvent, ArticlesEvent");
	}


	// get event emitter of the current react context
	private DeviceEventManagerModule.RCTDeviceEventEmitter getEventEmitter() {
		DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = null;
		// Null until the instance manager has a current React context, which lets the send methods
		// drop events instead of failing.
		ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
		if (reactContext != null) {
			eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
		}
		return eventEmitter;
	}


	// send react native internal state properties
	public void setStateEvent(WritableMap properties) {
		if (getEventEmitter() != null) {
			// The emitter is looked up again for the emit itself, so each send reads the current
			// context twice.
			getEventEmitter().emit("SetState", properties);
		}
	}

	public void sendIssueEvent(WritableMap properties) {
		if (getEventEmitter() != null) {
			getEventEmitter().emit("IssueEvent", properties);
		}
	}

	public void sendProgressEvent(WritableMap properties) {
		if (getEventEmitter() != null) {
			getEventEmitter().emit("ProgressEvent", properties);
		}
	}

	public void sendSubscriptionProductEvent(WritableMap properties) {
		if (getEventEmitter() != null) {
			getEventEmitter().emit("SubscriptionProductEvent", properties);
		}
	}

	public void sendCategoryEvent(String value) {
		if (getEventEmitter() != null) {
			getEventEmitter().emit("CategoryEvent", value);
		}
	}

	public void sendArticlesEvent(WritableMap properties) {
		if (getEventEmitter() != null) {
			getEventEmitter().emit("ArticlesEvent", properties);
		}
	}


	@Override
	public String getName() {
		// JavaScript reaches this module under this name in NativeModules.
		return "ReactEventsManager";
	}

}
