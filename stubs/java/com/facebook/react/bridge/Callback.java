// Stand-in for React Native's com.facebook.react.bridge.Callback: the JS function handed to a @ReactMethod.
// Here whoever plays the JS side (a run or a test) passes its own.
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
