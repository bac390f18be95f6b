/*
 * Registers the native modules for React Native and no view managers. Each call to
 * createNativeModules builds new ReactManager and ReactEventsManager instances that share the same
 * activity interface.
 */
package com.zenvalin.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactPackages implements ReactPackage {

	private ReactActivityInterface activity;

	public ReactPackages(ReactActivityInterface activity) {
		this.activity = activity;
	}

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		List<NativeModule> modules = new ArrayList<>();
		modules.add(new ReactManager(reactContext, activity));
		modules.add(new ReactEventsManager(reactContext, activity));
		return modules;
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}
}
