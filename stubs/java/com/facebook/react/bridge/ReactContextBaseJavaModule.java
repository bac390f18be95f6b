// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule: a native module bound to its
// ReactApplicationContext. Its @ReactMethod methods are what JS would call; here a run or a test calls them.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    @Override
    public void initialize() {
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }
}
