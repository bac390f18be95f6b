/*
 * A React Native module whose methods JavaScript calls to drive native screens and actions; each
 * method forwards to the ReactActivityInterface given at construction, which receives any Callback
 * and decides when to invoke it. Map arguments are either converted to JSONObject with ReactUtil
 * or used to look up an Issue by name in the IssueCollection singleton.
 */
package com.zenvalin.react;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.models.IssueCollection;

import org.json.JSONObject;

public class ReactManager extends ReactContextBaseJavaModule {

	private ReactActivityInterface activity;

	public ReactManager(ReactApplicationContext reactContext, ReactActivityInterface activity) {
		super(reactContext);
		this.activity = activity;
	}

	@ReactMethod
	public void exceptionHandler(String errorMessage) {
		// Lets JavaScript pass an error message to the activity's exception handling.
		activity.exceptionHandler(errorMessage);
	}

	@ReactMethod
	public void tapBanner(ReadableMap params, Callback callback) {
		// The bridge ReadableMap becomes a JSONObject first, so the activity works with org.json
		// types rather than bridge types.
		JSONObject options = ReactUtil.convertMapToJson(params);
		activity.triggerBannerAction(options, callback);
	}

	@ReactMethod
	public void openStory(ReadableMap params, Callback callback) {
		JSONObject options = ReactUtil.convertMapToJson(params);
		activity.openStory(options, callback);
	}

	@ReactMethod
	public void loadMoreStoryWithCallback(Callback callback) {
		activity.loadMoreStoryWithCallback(callback);
	}

	@ReactMethod
	public void openSubscriptions(Callback callback) {
		activity.openSubscribeScreen(callback);
	}

	@ReactMethod
	public void openPinScreen() {
		activity.openPinScreen();
	}

	@ReactMethod
	public void openSideMenu() {
		activity.openSideMenu();
	}

	@ReactMethod
	public void refresh(Callback callback) {
		activity.refresh(callback);
	}

	@ReactMethod
	public void updateTab(String key) {
		activity.updateTab(key);
	}

	@ReactMethod
	public void loginAccount(Callback callback) {
		activity.openSigninScreen(callback);
	}

	@ReactMethod
	public void signupAccount(Callback callback) {
		activity.openSignupScreen(callback);
	}

	@ReactMethod
	public void logoutAccount(Callback callback) {
		activity.logoutUser(callback);
	}

	@ReactMethod
	public void loaded() {
		activity.loaded();
	}

	@ReactMethod
	public void openAccount(Callback callback) {
		activity.openProfileScreen(callback);
	}

	@ReactMethod
	public void previewIssue(ReadableMap properties, String type, Callback callback) {
		// The issue is found by the map's name value; when none matches, nothing is forwarded and
		// the callback is never invoked, so JavaScript gets no reply.
		Issue issue = IssueCollection.getInstance().getIssueByName(properties.getString("name"));
		if (issue != null) {
			activity.previewIssue(issue, type, callback);
		}
	}

	@ReactMethod
	public void didPressedActionButton(ReadableMap properties, Callback callback) {
		// Same name lookup as previewIssue; an unknown name leaves the callback uncalled.
		Issue issue = IssueCollection.getInstance().getIssueByName(properties.getString("name"));
		if (issue != null) {
			activity.triggerIssueAction(issue, callback);
		}
	}

	@ReactMethod
	public void deleteIssue(ReadableMap properties, Callback callback) {
		// Deletion also goes only through an issue found by name; otherwise the call is silently
		// dropped.
		Issue issue = IssueCollection.getInstance().getIssueByName(properties.getString("name"));
		if (issue != null) {
			activity.deleteIssue(issue, callback);
		}
	}

	@ReactMethod
	public void updateIssue(ReadableMap properties, Callback callback) {
		Issue issue = IssueCollection.getInstance().getIssueByName(properties.getString("name"));
		if (issue != null) {
			activity.updateIssue(issue, callback);
		}
	}

	@Override
	public String getName() {
		// Registered name under which JavaScript reaches these methods via NativeModules.
		return "ReactManager";
	}
}
