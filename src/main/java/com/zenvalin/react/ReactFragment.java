/*
 * newInstance stores a root view that has already been started. onCreateView detaches it from any
 * earlier parent and returns it as the fragment's view. A fragment made through the no-argument
 * constructor has no root view and returns null.
 */
package com.zenvalin.react;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ReactFragment extends Fragment {

	private EnhancedReactRootView mReactRootView;

	public static ReactFragment newInstance(EnhancedReactRootView reactRootView) {
		ReactFragment fragment = new ReactFragment();
		fragment.mReactRootView = reactRootView;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// the root view is already started by the activity, it is only shown here
		if (mReactRootView != null && mReactRootView.getParent() instanceof ViewGroup) {
			((ViewGroup) mReactRootView.getParent()).removeView(mReactRootView);
		}
		// The detach above is required: adding a view that still has a parent throws
		// IllegalStateException.
		return mReactRootView;
	}
}
