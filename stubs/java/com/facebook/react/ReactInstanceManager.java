// Stand-in for React Native's com.facebook.react.ReactInstanceManager. The JS engine can't run here: creating
// the React context reads the JS bundle and makes the native modules of every added package (so the app's own
// modules exist and can be called as JS would call them), but runs no script. Back presses go to JS as the
// "hardwareBackPress" event and then, as no JS handles them, to the default handler.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    private static final String TAG = "ReactNative";
    private static final String ASSETS_PREFIX = "assets://";

    private final Application mApplication;
    private final String mJSBundleFile;
    private final List<ReactPackage> mPackages;
    private Activity mCurrentActivity;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
    private volatile ReactContext mCurrentReactContext;

    ReactInstanceManager(Application application, Activity currentActivity, String jsBundleFile,
                         List<ReactPackage> packages) {
        mApplication = application;
        mCurrentActivity = currentActivity;
        mJSBundleFile = jsBundleFile;
        mPackages = new ArrayList<>(packages);
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public void createReactContextInBackground() {
        if (mCurrentReactContext != null) {
            return;
        }
        loadJSBundle();
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        List<NativeModule> nativeModules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            nativeModules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initializeWithModules(nativeModules);
        mCurrentReactContext = reactContext;
    }

    // reads the bundle as the engine's loader would; a bundle that can't be read is reported, as the script never runs here
    private void loadJSBundle() {
        try (InputStream in = mJSBundleFile.startsWith(ASSETS_PREFIX)
                ? mApplication.getAssets().open(mJSBundleFile.substring(ASSETS_PREFIX.length()))
                : new FileInputStream(mJSBundleFile)) {
            long size = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                size += n;
            }
            Log.i(TAG, "Loaded JS bundle " + mJSBundleFile + " (" + size + " bytes)");
        } catch (IOException e) {
            Log.e(TAG, "Could not load JS bundle " + mJSBundleFile, e);
        }
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    // no module here listens to the host's lifecycle: the manager only keeps the host and its back handler
    public void onHostPause(Activity activity) {
        if (activity == mCurrentActivity) {
            mDefaultBackButtonImpl = null;
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        mCurrentActivity = activity;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
        }
    }

    public void onBackPressed() {
        ReactContext reactContext = mCurrentReactContext;
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
        }
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    /** The dev menu belongs to developer support, which is never on here. */
    public void showDevOptionsDialog() {
    }
}
