package com.zenvalin.magazine.models;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * One category of one article. Rows repeat per article, so two categories are equal when their
 * categoryId is.
 */
@Entity
public class Category {

    @Id(autoincrement = true)
    private Long id;
    private long categoryId;
    private String categoryTitle;
    private String categoryColor;
    private int categoryPosition;
    private long categoryDate;
    private long categoryUpdated;
    private Long articleId;

    @Generated
    public Category(Long id, long categoryId, String categoryTitle, String categoryColor,
            int categoryPosition, long categoryDate, long categoryUpdated, Long articleId) {
        this.id = id;
        this.categoryId = categoryId;
        this.categoryTitle = categoryTitle;
        this.categoryColor = categoryColor;
        this.categoryPosition = categoryPosition;
        this.categoryDate = categoryDate;
        this.categoryUpdated = categoryUpdated;
        this.articleId = articleId;
    }

    @Generated
    public Category() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCategoryId() {
        return this.categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryTitle() {
        return this.categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getCategoryColor() {
        return this.categoryColor;
    }

    public void setCategoryColor(String categoryColor) {
        this.categoryColor = categoryColor;
    }

    public int getCategoryPosition() {
        return this.categoryPosition;
    }

    public void setCategoryPosition(int categoryPosition) {
        this.categoryPosition = categoryPosition;
    }

    public long getCategoryDate() {
        return this.categoryDate;
    }

    public void setCategoryDate(long categoryDate) {
        this.categoryDate = categoryDate;
    }

    public long getCategoryUpdated() {
        return this.categoryUpdated;
    }

    public void setCategoryUpdated(long categoryUpdated) {
        this.categoryUpdated = categoryUpdated;
    }

    public Long getArticleId() {
        return this.articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Category)) return false;
        return categoryId == ((Category) o).categoryId;
    }

    @Override
    public int hashCode() {
        return (int) (categoryId ^ (categoryId >>> 32));
    }
}
