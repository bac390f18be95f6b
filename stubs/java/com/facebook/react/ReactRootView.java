// Stand-in for React Native's com.facebook.react.ReactRootView: the view JS would render the app into (a plain
// FrameLayout here). Starting the application creates the instance manager's React context if it has none; the JS
// module name and initial properties would go to the JS app, and no JS runs here.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        startReactApplication(reactInstanceManager, moduleName, null);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        if (reactInstanceManager.getCurrentReactContext() == null) {
            reactInstanceManager.createReactContextInBackground();
        }
    }

    public void unmountReactApplication() {
        removeAllViews();
    }
}
