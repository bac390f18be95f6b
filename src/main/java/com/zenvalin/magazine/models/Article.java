package com.zenvalin.magazine.models;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.JoinProperty;
import org.greenrobot.greendao.annotation.ToMany;

import java.util.List;

/**
 * A streamed article. The row id is local; articleId is the server's id.
 */
@Entity
public class Article {

    @Id(autoincrement = true)
    private Long id;
    private Long articleId;
    private String articleCover;
    private long articleDate;
    private long articleUpdated;
    private String articleInfo;
    private String articleThumb;
    private String articleTitle;
    private String articleUrl;
    private String articleUnlockType;
    private String articleHtml;

    @ToMany(joinProperties = {
            @JoinProperty(name = "articleId", referencedName = "articleId")
    })
    private List<Category> categories;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;

    @Generated
    public Article(Long id, Long articleId, String articleCover, long articleDate, long articleUpdated,
            String articleInfo, String articleThumb, String articleTitle, String articleUrl,
            String articleUnlockType, String articleHtml) {
        this.id = id;
        this.articleId = articleId;
        this.articleCover = articleCover;
        this.articleDate = articleDate;
        this.articleUpdated = articleUpdated;
        this.articleInfo = articleInfo;
        this.articleThumb = articleThumb;
        this.articleTitle = articleTitle;
        this.articleUrl = articleUrl;
        this.articleUnlockType = articleUnlockType;
        this.articleHtml = articleHtml;
    }

    @Generated
    public Article() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getArticleId() {
        return this.articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public String getArticleCover() {
        return this.articleCover;
    }

    public void setArticleCover(String articleCover) {
        this.articleCover = articleCover;
    }

    public long getArticleDate() {
        return this.articleDate;
    }

    public void setArticleDate(long articleDate) {
        this.articleDate = articleDate;
    }

    public long getArticleUpdated() {
        return this.articleUpdated;
    }

    public void setArticleUpdated(long articleUpdated) {
        this.articleUpdated = articleUpdated;
    }

    public String getArticleInfo() {
        return this.articleInfo;
    }

    public void setArticleInfo(String articleInfo) {
        this.articleInfo = articleInfo;
    }

    public String getArticleThumb() {
        return this.articleThumb;
    }

    public void setArticleThumb(String articleThumb) {
        this.articleThumb = articleThumb;
    }

    public String getArticleTitle() {
        return this.articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticleUrl() {
        return this.articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getArticleUnlockType() {
        return this.articleUnlockType;
    }

    public void setArticleUnlockType(String articleUnlockType) {
        this.articleUnlockType = articleUnlockType;
    }

    public String getArticleHtml() {
        return this.articleHtml;
    }

    public void setArticleHtml(String articleHtml) {
        this.articleHtml = articleHtml;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    @Generated
    public List<Category> getCategories() {
        if (categories == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CategoryDao targetDao = daoSession.getCategoryDao();
            List<Category> categoriesNew = targetDao._queryArticle_Categories(articleId);
            synchronized (this) {
                if (categories == null) {
                    categories = categoriesNew;
                }
            }
        }
        return categories;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
