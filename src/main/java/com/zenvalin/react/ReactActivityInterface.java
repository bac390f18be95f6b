/*
 * The set of actions the React native modules need from their host activity. ReactPackages passes
 * the implementing activity to both ReactManager and ReactEventsManager. Methods taking a Callback
 * are given one by the caller so a result can be sent back to the JavaScript side.
 */
package com.zenvalin.react;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.zenvalin.magazine.models.Issue;

import org.json.JSONObject;

public interface ReactActivityInterface {

	WritableMap getProperties();

	void setEventsManager(ReactEventsManager eventManager);

	ReactInstanceManager getInstanceManager();

	void exceptionHandler(String errorMessage);

	void triggerBannerAction(JSONObject options, Callback callback);

	void openStory(JSONObject options, Callback callback);

	void loadMoreStoryWithCallback(Callback callback);

	void openSubscribeScreen(Callback callback);

	void openPinScreen();

	void openSideMenu();

	void openInfoScreen();

	void refresh(Callback callback);

	void updateTab(String key);

	void updateCategory(String category);

	void openSigninScreen(Callback callback);

	void openSignupScreen(Callback callback);

	void logoutUser(Callback callback);

	void loaded();

	void openProfileScreen(Callback callback);

	void previewIssue(Issue issue, String type, Callback callback);

	void triggerIssueAction(Issue issue, Callback callback);

	void deleteIssue(Issue issue, Callback callback);

	void updateIssue(Issue issue, Callback callback);
}
