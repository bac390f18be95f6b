// Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule: the interfaces of JS modules that
// native code calls through ReactContext.getJSModule.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
