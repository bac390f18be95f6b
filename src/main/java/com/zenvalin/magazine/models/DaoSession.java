/*
 * Gives one session its own copies of the DAO configurations, so each session keeps a separate
 * identity cache while using the same database. The constructor clones each config from the map
 * DaoMaster built, sets the requested identity scope on the copy, builds the DAO on it and
 * registers the DAO under its entity class, so the base session can route entity calls to it.
 * clear empties the three caches and leaves the tables alone.
 */
package com.zenvalin.magazine.models;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig articleDaoConfig;
    private final DaoConfig assetDaoConfig;
    private final DaoConfig categoryDaoConfig;

    private final ArticleDao articleDao;
    private final AssetDao assetDao;
    private final CategoryDao categoryDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps the identity scope out of DaoMaster's shared config, so two sessions
        // never share cached entities; the map must hold all three DAO classes, or get returns
        // null and the clone call throws.
        articleDaoConfig = daoConfigMap.get(ArticleDao.class).clone();
        articleDaoConfig.initIdentityScope(type);

        assetDaoConfig = daoConfigMap.get(AssetDao.class).clone();
        assetDaoConfig.initIdentityScope(type);

        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        articleDao = new ArticleDao(articleDaoConfig, this);
        assetDao = new AssetDao(assetDaoConfig, this);
        categoryDao = new CategoryDao(categoryDaoConfig, this);

        registerDao(Article.class, articleDao);
        registerDao(Asset.class, assetDao);
        registerDao(Category.class, categoryDao);
    }

    public void clear() {
        articleDaoConfig.clearIdentityScope();
        assetDaoConfig.clearIdentityScope();
        categoryDaoConfig.clearIdentityScope();
    }

    public ArticleDao getArticleDao() {
        return articleDao;
    }

    public AssetDao getAssetDao() {
        return assetDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

}
