/*
 * Syncs article data received as JSON into local DAO tables for articles, assets and categories,
 * rewrites asset references in each article's HTML to local file names, and starts downloads for
 * asset files that are not yet on disk. processArticlesData and replaceArticlesData compare each
 * incoming id and updated_at with the stored row. A changed article is fully rebuilt through
 * deleteArticle then addArticleFromData, and both methods finish with
 * startDownloadingArticleAssets. Asset files live in the assetsFile directory inherited from
 * StreamingContentManager and are named from asset id plus extension. getArticlesData reads
 * everything back as JSON, with an access status taken from IssueCollection flags.
 */
package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.ArticleDao;
import com.zenvalin.magazine.models.Asset;
import com.zenvalin.magazine.models.AssetDao;
import com.zenvalin.magazine.models.Category;
import com.zenvalin.magazine.models.CategoryDao;
import com.zenvalin.magazine.models.DaoSession;
import com.zenvalin.magazine.models.IssueCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Fetches articles offline content and store in a database
 *
 */
public class ArticleStreamingContentManager extends StreamingContentManager {

    /**
     * Eager singleton: the constructor runs when the class is first loaded and reads
     * ApplicationManager's DaoSession, so that session must exist before anything touches this
     * class.
     */
    private static final ArticleStreamingContentManager ourInstance = new ArticleStreamingContentManager();
    private static final String TAG = "ArticleStreamingContent";
    private static final String ASSET_TAG = "asset://";
    /**
     * Values returned by getStatus and emitted under "status" in getArticlesData.
     */
    public static final String ARTICLE_STATUS_REMOTE = "remote";
    public static final String ARTICLE_STATUS_UNLOCKABLE = "unlockable";

    private ArticleDao articleDao;
    private AssetDao assetDao;
    private CategoryDao categoryDao;

    public static ArticleStreamingContentManager getInstance() {
        return ourInstance;
    }

    private ArticleStreamingContentManager() {
        DaoSession daoSession = ApplicationManager.getInstance().getDaoSession();
        articleDao = daoSession.getArticleDao();
        assetDao = daoSession.getAssetDao();
        categoryDao = daoSession.getCategoryDao();
    }

    /**
     * Incremental sync: adds new articles and rebuilds changed ones, but never deletes stored
     * articles missing from the input.
     */
    public void processArticlesData(JSONArray articles) {

        for (int i = 0; i < articles.length(); i++) {
            try {
                JSONObject json = articles.getJSONObject(i);
                Article item = articleDao.queryBuilder().where(ArticleDao.Properties.ArticleId.eq(json.getLong("id"))).unique();
                if (item == null) {
                    addArticleFromData(json);
                } else {
                    // Only updated_at decides whether the stored copy is stale; any difference
                    // triggers a full rebuild, including asset rows, asset files and categories.
                    if (item.getArticleUpdated() != json.getLong("updated_at")) {
                        deleteArticle(item);
                        addArticleFromData(json);
                    } else {
                        // For an unchanged article only the unlock type is refreshed, defaulting
                        // to "free" when the key is absent.
                        String articleUnlockedType = json.has("unlock_type") ? json.getString("unlock_type") : "free";
                        item.setArticleUnlockType(articleUnlockedType);
                        articleDao.save(item);
                    }
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, and the remaining entries are still
                // processed.
                e.printStackTrace();
            }
        }

        // Runs even when nothing changed, so asset files deleted from disk are fetched again.
        startDownloadingArticleAssets();
    }

    /**
     * Saves assets and categories before the article. The HTML rewrite queries assets by
     * ArticleId, so it must come after they are stored. A missing required key throws part-way,
     * leaving the rows saved up to that point.
     */
    private void addArticleFromData(JSONObject json) {
        try {
            Article item = new Article();
            item.setArticleId(json.getLong("id"));
            item.setArticleCover(json.getString("cover"));
            item.setArticleDate(json.getLong("date"));
            item.setArticleUpdated(json.getLong("updated_at"));
            item.setArticleInfo(json.getString("info"));
            item.setArticleThumb(json.getString("thumb"));
            item.setArticleTitle(json.getString("title"));
            item.setArticleUrl(json.getString("url"));
            String articleUnlockedType = json.has("unlock_type") ? json.getString("unlock_type") : "free";
            item.setArticleUnlockType(articleUnlockedType);

            JSONObject assets = json.getJSONObject("assets");
            if (assets != null) {
                Iterator<String> keys = assets.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject asset = assets.getJSONObject(key);

                    Asset assetItem = new Asset();
                    // The JSON key is the asset id and becomes part of the file name; each value
                    // supplies "extension" and "url".
                    assetItem.setAssetId(key);
                    assetItem.setAssetType(asset.getString("extension"));
                    assetItem.setAssetUrl(asset.getString("url"));
                    assetItem.setArticleId(item.getArticleId());
                    // New rows start as not downloaded so startDownloadingArticleAssets picks them
                    // up.
                    assetItem.setAssetStatusDownload(false);

                    assetDao.save(assetItem);
                }
            }

            JSONArray categories = json.getJSONArray("categories");
            if (categories != null) {
                for (int j = 0; j < categories.length(); j++) {
                    JSONObject category = categories.getJSONObject(j);

                    Category categoryItem = new Category();
                    categoryItem.setCategoryId(category.getLong("id"));
                    categoryItem.setCategoryTitle(category.getString("title"));
                    categoryItem.setCategoryColor(category.getString("color"));
                    categoryItem.setCategoryPosition(category.getInt("position"));
                    categoryItem.setCategoryDate(category.getLong("created_at"));
                    categoryItem.setCategoryUpdated(category.getLong("updated_at"));
                    categoryItem.setArticleId(item.getArticleId());

                    categoryDao.save(categoryItem);
                }
            }

            // The article is stored before "html" is read, so if that key is missing the article
            // stays saved without HTML.
            articleDao.save(item);

            // Replace the asset references in the article html
            item.setArticleHtml(replaceAssetsInHtmlArticle(item, json.getString("html")));
            articleDao.save(item);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String replaceAssetsInHtmlArticle (Article article, String articleHtml) {
        String htmlString = "";
        if(articleHtml != null) {
            htmlString = articleHtml;
            List<Asset> assets = this.getAssetsByArticle(article);
            for(Asset asset : assets) {

                String assetWithTag = ASSET_TAG + asset.getAssetId();
                // Same file-name rule as deleteAssetsByArticle and startDownloadingArticleAssets;
                // all three must match or files are looked up under the wrong name.
                String assetWithFormat = (asset.getAssetType() == null || asset.getAssetType() == null || asset.getAssetType().length() <= 0 ? asset.getAssetId() : asset.getAssetId() + "." +asset.getAssetType());
                htmlString = htmlString.replace(assetWithTag, assetWithFormat);
            }
        }

        return htmlString;
    }

    /**
     * Full sync. A listed article with a changed updated_at is rebuilt in the loop, and every
     * stored article that the input does not list is passed to deleteArticle after it.
     */
    public void replaceArticlesData(JSONArray articles) {

        // Every stored article starts as a deletion candidate. The list is taken before the loop,
        // so articles added during the loop are never in it. Removal uses Article equality against
        // the entity returned by the query.
        List<Article> itemsRemoved = this.getArticles();
        List<Article> itemsKept = new ArrayList<Article>();
        for (int i = 0; i < articles.length(); i++) {
            try {
                JSONObject json = articles.getJSONObject(i);
                Article item = articleDao.queryBuilder().where(ArticleDao.Properties.ArticleId.eq(json.getLong("id"))).unique();
                if (item == null) {
                    addArticleFromData(json);
                } else {
                    if (item.getArticleUpdated() != json.getLong("updated_at")) {
                        deleteArticle(item);
                        // Dropped from the candidates so it is not deleted a second time after its
                        // rebuild.
                        itemsRemoved.remove(item);
                        addArticleFromData(json);
                    } else {
                        itemsKept.add(item);
                        itemsRemoved.remove(item);
                    }
                }
            } catch (JSONException e) {
                // An entry that fails to parse is never removed from the candidates, so its stored
                // article is deleted after the loop.
                e.printStackTrace();
            }
        }

        // delete all related assets related when removing an article
        if (itemsRemoved.size() > 0) {
            for (Article item : itemsRemoved) {
                deleteArticle(item);
            }
        }

        startDownloadingArticleAssets();
    }

    /**
     * Deletes the asset files and folder, recreates an empty folder through createDirectoryAssets,
     * then clears all three tables.
     */
    public void deleteArticles() {
        deleteAssets();
        createDirectoryAssets();
        assetDao.deleteAll();
        categoryDao.deleteAll();
        articleDao.deleteAll();
    }

    /**
     * Asset rows are needed to derive the file names to delete, so the file removal in
     * deleteAssetsByArticle has to run before the asset rows disappear.
     */
    public void deleteArticle(Article article) {
        // delete the assets in the article
        deleteAssetsByArticle(article);

        // delete the categories in the article
        categoryDao.queryBuilder().where(CategoryDao.Properties.ArticleId.eq(article.getArticleId())).buildDelete().executeDeleteWithoutDetachingEntities();

        // delete article entity
        articleDao.delete(article);
    }

    /**
     * Returns true only when the folder itself was removed. Only its direct children are deleted
     * first, and File.delete fails on a folder that is still non-empty.
     */
    public boolean deleteAssets() {
        boolean deleted = false;
        if (assetsFile != null && assetsFile.exists()) {

            // first delete all the assets individually
            if (assetsFile.isDirectory()) {
                for (File child : assetsFile.listFiles()) {
                    child.delete();
                }
            }

            // then delete the directory
            deleted = assetsFile.delete();
        }

        return deleted;
    }

    public void deleteAssetsByArticle(Article article) {

        // first delete al the article assets.
        List<Asset> assetsRemoved = assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(article.getArticleId())).list();
        for (Asset item : assetsRemoved) {
            // Files are named by asset id alone, so an asset id shared by two articles maps to one
            // file, and deleting it here removes it for both.
            String assetFileName = item.getAssetType() == null || item.getAssetType() == null || item.getAssetType().length() <= 0 ? item.getAssetId() : item.getAssetId() + "." + item.getAssetType();
            File fileAsset = new File(assetsFile, assetFileName);
            if (fileAsset.exists()) {
                fileAsset.delete();
            }
        }

        // then delete the assets
        assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(article.getArticleId())).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public List<Article> getArticles() {
        // Newest first by ArticleDate.
        return articleDao.queryBuilder().orderDesc(ArticleDao.Properties.ArticleDate).list();
    }

    public List<Asset> getAssetsByArticle(Article article) {
        return assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(article.getArticleId())).list();
    }

    public Article getArticleById(Long articleId) {
        // Returns null when no article has that id.
        return articleDao.queryBuilder().where(ArticleDao.Properties.ArticleId.eq(articleId)).unique();
    }

    /**
     * Get a list of related articles given an article
     */
    public List<Article> getRelatedArticles(Article article, int numberOfArticles) {
        // Scans articles oldest first and takes those sharing any category with the given article,
        // up to numberOfArticles, then tops up with other articles in the same order. Example:
        // limit 3 with two sharing a category gives those two plus the oldest remaining article. A
        // limit of 0 gives an empty list, and a null article skips straight to the top-up.
        List<Article> relatedArticles = new ArrayList<Article>();

        // get all articles from the database and find matching categories
        List<Article> articles = articleDao.queryBuilder().orderAsc(ArticleDao.Properties.ArticleDate).list();

        // loop through all categories in the article and find the matched articles with the same category
        if (article != null && articles != null) {
            for (Article item : articles) {
                // Reference comparison, so the given article is excluded only if it is the same
                // instance the query returned.
                if (item !=  article) {
                    for (Category category : article.getCategories()) {
                        // Matching relies on Category equality between the two articles' category
                        // lists.
                        if (item.getCategories().contains(category)) {
                            if (relatedArticles.size() < numberOfArticles) {
                                if (!relatedArticles.contains(item)) {
                                    relatedArticles.add(item);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    if (relatedArticles.size() >= numberOfArticles) {
                        break;
                    }
                }
            }
        }

        // if no related articles were found in the above code, the list is not filled with enough number of articles,
        // take it arbitrarily from the articles list.
        if (relatedArticles.size() < numberOfArticles && articles != null) {
            for (Article item : articles) {
                if (item !=  article) {
                    if (relatedArticles.size() < numberOfArticles) {
                        if (!relatedArticles.contains(item)) {
                            relatedArticles.add(item);
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        return relatedArticles;
    }

    /**
     * One JSON object per stored article, newest first.
     */
    public JSONArray getArticlesData() {
        JSONArray articlesArray = new JSONArray();
        for (Article item : getArticles()) {
            articlesArray.put(convertArticleObject(item));
        }

        return articlesArray;
    }

    /**
     * A null article yields an empty object. Assets are emitted as an array of single-key objects
     * with "url" and "type", a different shape from the "assets" object that addArticleFromData
     * reads.
     */
    private JSONObject convertArticleObject(Article article) {
        JSONObject articleObject = new JSONObject();

        if (article != null) {
            try {

                articleObject.put("id", article.getArticleId());
                articleObject.put("cover", article.getArticleCover());
                articleObject.put("date", article.getArticleDate());
                articleObject.put("updated_at", article.getArticleUpdated());
                articleObject.put("info", article.getArticleInfo());
                articleObject.put("thumb", article.getArticleThumb());
                articleObject.put("title", article.getArticleTitle());
                articleObject.put("html", article.getArticleHtml());
                articleObject.put("url", article.getArticleUrl());
                articleObject.put("unlock_type", article.getArticleUnlockType());
                // Computed at call time from IssueCollection, so the same article can report
                // different statuses between calls.
                articleObject.put("status", getStatus(article));

                JSONArray assetsArray = new JSONArray();
                List<Asset> assets = assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(article.getArticleId())).list();
                if (assets != null) {
                    for (Asset assetItem : assets) {
                        JSONObject asset = new JSONObject();

                        JSONObject assetObject = new JSONObject();
                        assetObject.put("url", assetItem.getAssetUrl());
                        assetObject.put("type", assetItem.getAssetType());

                        asset.put(assetItem.getAssetId(), assetObject);
                        assetsArray.put(asset);
                    }
                }
                articleObject.put("assets", assetsArray);

                JSONArray categoriesArray = new JSONArray();
                List<Category> categories = categoryDao.queryBuilder().where(CategoryDao.Properties.ArticleId.eq(article.getArticleId())).list();
                if (categories != null) {
                    for (Category categoryItem : categories) {
                        JSONObject category = new JSONObject();
                        category.put("id", categoryItem.getCategoryId());
                        category.put("title", categoryItem.getCategoryTitle());
                        category.put("color", categoryItem.getCategoryColor());
                        category.put("created_at", categoryItem.getCategoryDate());
                        category.put("position", categoryItem.getCategoryPosition());
                        category.put("updated_at", categoryItem.getCategoryUpdated());
                        categoriesArray.put(category);
                    }
                }
                articleObject.put("categories", categoriesArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return articleObject;
    }

    /**
     * Holds the article status which is either remote or unlockable.
     */
    private String getStatus(Article article) {

        // "optin" is remote when the user is registered or validated, "subscribe" only when
        // subscribed, and any other type, including the default "free", is always remote. The
        // Boolean flags are unboxed here, so they must not be null.
        if(article.getArticleUnlockType().equals("optin")) {
            Boolean isRegistered =  IssueCollection.getInstance().getIsOptinRegistered();
            Boolean isValidated = IssueCollection.getInstance().getIsOptinValidated();

            if(isRegistered || isValidated) {
               return  ARTICLE_STATUS_REMOTE;
            }

            return  ARTICLE_STATUS_UNLOCKABLE;

        } else if(article.getArticleUnlockType().equals("subscribe")) {
            Boolean isSubscribed = IssueCollection.getInstance().getIsSubscribed();
            if(isSubscribed) {
                return ARTICLE_STATUS_REMOTE;
            }

            return  ARTICLE_STATUS_UNLOCKABLE;

        } else {
            return  ARTICLE_STATUS_REMOTE;
        }
    }

    public Boolean isAllAssetsDownloaded(Article article) {
        // Stays true for an article with no assets; the loop stops at the first asset not
        // downloaded and returns false.
        Boolean status = true;
        List<Asset> assets = this.getAssetsByArticle(article);
        for(Asset asset : assets) {
            status = asset.getAssetStatusDownload();
            if(!status) {
                break;
            }
        }

        return status;
    }

    /**
     * Checks for new assets which has not been downloaded before
     */
    public void startDownloadingArticleAssets() {
        // Get the assets IDs which has not been downloaded first:
        List<Asset> assets = assetDao.queryBuilder().where(AssetDao.Properties.AssetStatusDownload.eq(false)).list();
        // Duplicate asset ids are collapsed first, since they share one file name.
        assets = groupingAssets(assets);

        // The disk check below runs only when no asset is pending, so one pass either downloads
        // pending assets or repairs missing files, never both.
        if (assets.size() > 0) {
            downloadAssets(assets);
        } else {
            // All assets are marked as downloaded, so check for asset files missing on disk and download those.
            List<Asset> allAssets = assetDao.queryBuilder().list();
            allAssets = groupingAssets(allAssets);

            List<Asset> filesMissing = new ArrayList<>();
            for (Asset asset : allAssets) {
                // Same name rule as replaceAssetsInHtmlArticle, so the check looks for the file
                // the HTML refers to.
                String assetFileName = (asset.getAssetType() == null || asset.getAssetType() == null || asset.getAssetType().length() <= 0 ? asset.getAssetId() : asset.getAssetId() + "." + asset.getAssetType());

                File assetFile = new File(assetsFile, assetFileName);
                if (!assetFile.exists()) {
                    filesMissing.add(asset);
                }
            }

            if (filesMissing.size() > 0) {
                downloadAssets(filesMissing);
            }
        }
    }

    /**
     * Uses a JSONObject as a map keyed by asset id. The first row per id is kept; later rows with
     * the same id are marked downloaded and saved at once, because they share that file. Example:
     * rows a(article 1), b(article 1), a(article 2) return a and b, and a(article 2) is saved as
     * downloaded. Result order follows the JSONObject key order, not the input order.
     */
    private List<Asset> groupingAssets(List<Asset> assets) {
        JSONObject jsonDistinctedAssets = new JSONObject();
        List<Asset> filteredAssets = new ArrayList<>();

        try {
            for (Asset item : assets) {
                if (!jsonDistinctedAssets.has(item.getAssetId())) {
                    jsonDistinctedAssets.put(item.getAssetId(), item);
                } else {
                    item.setAssetStatusDownload(true);
                    assetDao.save(item);
                }
            }

            Iterator<?> keys = jsonDistinctedAssets.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // The list is built only after the loop, so a JSONException during the loop
                // returns an empty list.
                filteredAssets.add((Asset) jsonDistinctedAssets.get(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return filteredAssets;
    }
}
