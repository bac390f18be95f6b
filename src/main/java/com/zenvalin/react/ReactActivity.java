/*
 * Hosts a React Native shelf inside a native activity. onCreate creates a ReactRemoteBundleLoader
 * whose handler calls loadReactShelf, which builds the ReactInstanceManager once, mounts an
 * EnhancedReactRootView in a fragment, then sends the activity's properties as a SetState event.
 * The lifecycle, back and key overrides forward to the instance manager when it exists. The
 * trigger methods relay native changes to JavaScript through the ReactEventsManager, which
 * registers itself through setEventsManager.
 */
package com.zenvalin.react;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.BV.LinearGradient.LinearGradientPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;
import com.horcrux.svg.SvgPackage;
import com.zenvalin.magazine.R;
import com.zenvalin.magazine.activities.BaseActivity;
import com.zenvalin.magazine.models.Issue;
import com.masteratul.exceptionhandler.ReactNativeExceptionHandlerPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;

import org.th317erd.react.DynamicFontsPackage;

public abstract class ReactActivity extends BaseActivity implements ReactActivityInterface, DefaultHardwareBackBtnHandler, Issue.IssueListener {

	private ReactInstanceManager mReactInstanceManager;
	protected EnhancedReactRootView mReactRootView;
	private ReactEventsManager mReactEventsManager;
	private ReactRemoteBundleLoader mReactRemoteBundleLoader;


	/**
	 * Retry timing for the first SetState event: the first attempt uses sendEventDelayTime 0, and
	 * each retry raises the counter and waits 250 × counter ms, so retries come after 500, 750,
	 * 1000 ms and so on; the counter is a field and is not reset.
	 */
	private int sendEventDelay = 250;
	private int sendEventCounter = 1;
	private int sendEventDelayTime = 0;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The loader runs this handler once it has chosen a bundle, either directly or from a
		// download callback, so loadReactShelf may run well after onCreate.
		mReactRemoteBundleLoader = new ReactRemoteBundleLoader(
				new Runnable() {
					public void run() {
						loadReactShelf();
					}
				}
		);
	}

	public ReactInstanceManager getInstanceManager() {
		return mReactInstanceManager;
	}

	public void setInstanceManager(ReactInstanceManager instanceManager) {
		mReactInstanceManager = instanceManager;
	}

	public ReactEventsManager getEventsManager() {
		return mReactEventsManager;
	}

	public void setEventsManager(ReactEventsManager eventManager) {
		mReactEventsManager = eventManager;
	}

	public ReactRemoteBundleLoader getRemoteBundleLoader() {
		return mReactRemoteBundleLoader;
	}

	public void setRemoteBundleLoader(ReactRemoteBundleLoader remoteBundleLoader) {
		mReactRemoteBundleLoader = remoteBundleLoader;
	}


	/**
	 * Builds and mounts the shelf; the null check makes any call after the first do nothing.
	 */
	protected void loadReactShelf() {

		if (mReactInstanceManager == null) {
			// The bundle path comes from the loader: the downloaded file for the current version,
			// else the packaged asset.
			mReactInstanceManager = ReactInstanceManager.builder()
					.setCurrentActivity(this)
					.setApplication(getApplication())
					.setJSBundleFile(mReactRemoteBundleLoader.getJSBundleFile())
					.setJSMainModulePath("index")
					.addPackage(new MainReactPackage())
					.addPackage(new ReactPackages(this))
					.addPackage(new SvgPackage())
					.addPackage(new LinearGradientPackage())
					.addPackage(new RNI18nPackage())
					.addPackage(new FastImageViewPackage())
					.addPackage(new LottiePackage())
					.addPackage(new RNGestureHandlerPackage())
					.addPackage(new ReanimatedPackage())
					.addPackage(new ReactNativeExceptionHandlerPackage())
					.addPackage(new DynamicFontsPackage())
					.setUseDeveloperSupport(false)
					.setInitialLifecycleState(LifecycleState.RESUMED)
					.build();

			mReactRootView = new EnhancedReactRootView(this);
			mReactRootView.startReactApplication(mReactInstanceManager, "ZenvaLin");

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.reactFrame, ReactFragment.newInstance(mReactRootView));
			// commitAllowingStateLoss lets the fragment swap go through even after the activity's
			// state was saved, which matters because this can run from a download callback.
			fragmentTransaction.commitAllowingStateLoss();

			// send main state. We wait a while to make sure react application is started
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// mReactEventsManager is set only when ReactEventsManager's constructor calls
					// setEventsManager, so until then the state cannot be delivered.
					if (mReactEventsManager != null) {
						mReactEventsManager.setStateEvent(getProperties());
					} else if (!isDestroyed()) {
						// try send state again with a growing delay, while the activity lives
						sendEventCounter += 1;
						sendEventDelayTime = sendEventDelay * sendEventCounter;
						// Reposting this same Runnable keeps retrying until the events manager
						// appears or the activity is destroyed.
						handler.postDelayed(this, sendEventDelayTime);
					}
				}
			}, sendEventDelayTime);

		}
	}



	@Override
	protected void onPause() {
		super.onPause();
		// Lifecycle calls reach the React host only after loadReactShelf has built the instance
		// manager; before that they are skipped.
		if (mReactInstanceManager != null) {
			mReactInstanceManager.onHostPause(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mReactInstanceManager != null) {
			// Passing this as the back handler lets React fall back to invokeDefaultOnBackPressed
			// when JavaScript does not handle back.
			mReactInstanceManager.onHostResume(this, this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReactInstanceManager != null) {
			mReactInstanceManager.onHostDestroy(this);
		}
		if (mReactRootView != null) {
			mReactRootView.unmountReactApplication();
		}
	}

	@Override
	public void onBackPressed() {
		if (mReactInstanceManager != null) {
			mReactInstanceManager.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the React developer options dialog whenever the instance manager
		// exists, and the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
			mReactInstanceManager.showDevOptionsDialog();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void invokeDefaultOnBackPressed() {
		// Calls super directly, because this class's onBackPressed would hand the press back to
		// React again.
		super.onBackPressed();
	}


	/**
	 * Each trigger method drops its event while no ReactEventsManager has registered; issue events
	 * send the Issue converted by toWritableMap.
	 */
	protected void triggerSetStateEvent() {
		if (mReactEventsManager != null) {
			mReactEventsManager.setStateEvent(getProperties());
		}
	}

	protected void triggerIssueEvent(Issue issue) {
		if (mReactEventsManager != null) {
			mReactEventsManager.sendIssueEvent(issue.toWritableMap());
		}
	}

	protected void triggerIssueProgressEvent(Issue issue) {
		if (mReactEventsManager != null) {
			mReactEventsManager.sendProgressEvent(issue.toWritableMap());
		}
	}

	protected void triggerCategoryEvent(String category) {
		if (mReactEventsManager != null) {
			mReactEventsManager.sendCategoryEvent(category);
		}
	}

	protected void triggerArticlesEvent(WritableMap writableMap) {
		if (mReactEventsManager != null) {
			mReactEventsManager.sendArticlesEvent(writableMap);
		}
	}
}
