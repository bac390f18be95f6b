package com.zenvalin.magazine.managers;

import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Articles ("stories") of the shelf's article tab. Pages come from the server and are stored by
 * ArticleStreamingContentManager; stories holds every stored article as sent to JS.
 */
public class StoryManager {

    private static final String TAG = "StoryManager";
    private static final StoryManager ourInstance = new StoryManager();

    public JSONArray stories = new JSONArray();
    public int storiesOffset = 0;
    private boolean isNeedLoadMoreStory = true;

    public static StoryManager getInstance() {
        return ourInstance;
    }

    private StoryManager() {
    }

    public void consumeStories() {
        stories = ArticleStreamingContentManager.getInstance().getArticlesData();
    }

    public boolean isNeedLoadMoreStory() {
        return isNeedLoadMoreStory;
    }

    /**
     * params carries "offset" and "limit", and optionally "category_id". Offset 0 starts the list
     * again: the stored articles are replaced by this page. A later offset adds the page.
     */
    public void downloadStories(final Map<String, String> params, final StoriesCallback callback) {
        final int offset = Integer.parseInt(params.get("offset"));
        final int limit = Integer.parseInt(params.get("limit"));

        NetworkManager.getInstance().appStories(params, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object object) {
                if (!(object instanceof JSONArray)) {
                    callback.onStoriesLoadedFailure(new Throwable("Articles response is not a list"));
                    return;
                }
                JSONArray articles = (JSONArray) object;

                if (offset == 0) {
                    ArticleStreamingContentManager.getInstance().replaceArticlesData(articles);
                } else {
                    ArticleStreamingContentManager.getInstance().processArticlesData(articles);
                }
                consumeStories();

                storiesOffset = offset + articles.length();
                isNeedLoadMoreStory = articles.length() > 0 && articles.length() >= limit;

                callback.onStoriesLoaded(storedPage(articles));
            }

            @Override
            public void onNetworkManagerFailure(Throwable t) {
                Log.e(TAG, "downloadStories - error " + t.getLocalizedMessage());
                callback.onStoriesLoadedFailure(t);
            }
        });
    }

    // The page's articles in their stored form (with status), in the order of stories.
    private JSONArray storedPage(JSONArray articles) {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.optJSONObject(i);
            if (article != null) {
                ids.add(article.optLong("id"));
            }
        }

        JSONArray page = new JSONArray();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.optJSONObject(i);
            if (story != null && ids.contains(story.optLong("id"))) {
                page.put(story);
            }
        }
        return page;
    }

    public interface StoriesCallback {
        void onStoriesLoaded(JSONArray articles);

        void onStoriesLoadedFailure(Throwable throwable);
    }
}
