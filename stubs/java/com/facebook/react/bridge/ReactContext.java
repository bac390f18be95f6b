// Stand-in for React Native's com.facebook.react.bridge.ReactContext: holds the native modules of every package
// the instance manager was built with, and hands out JS modules. No JS engine
// runs here: the one JS module the app calls, the device event emitter, keeps what it is sent
// (DeviceEventManagerModule.getEmittedEvents).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {

    private final List<NativeModule> mNativeModules = new ArrayList<>();

    public ReactContext(Context base) {
        super(base);
    }

    // called by the instance manager while it creates this context
    public void initializeWithModules(List<NativeModule> nativeModules) {
        mNativeModules.addAll(nativeModules);
        for (NativeModule module : nativeModules) {
            module.initialize();
        }
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(DeviceEventManagerModule.EMITTER);
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getSimpleName() + ": no JS engine runs here");
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }
}
