package com.zenvalin.magazine.models;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A file an article's html refers to. assetId is the server's key and repeats across articles.
 */
@Entity
public class Asset {

    @Id(autoincrement = true)
    private Long id;
    private String assetId;
    private String assetType;
    private String assetUrl;
    private Long articleId;
    private boolean assetStatusDownload;

    @Generated
    public Asset(Long id, String assetId, String assetType, String assetUrl, Long articleId,
            boolean assetStatusDownload) {
        this.id = id;
        this.assetId = assetId;
        this.assetType = assetType;
        this.assetUrl = assetUrl;
        this.articleId = articleId;
        this.assetStatusDownload = assetStatusDownload;
    }

    @Generated
    public Asset() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAssetId() {
        return this.assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetType() {
        return this.assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getAssetUrl() {
        return this.assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    public Long getArticleId() {
        return this.articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public boolean getAssetStatusDownload() {
        return this.assetStatusDownload;
    }

    public void setAssetStatusDownload(boolean assetStatusDownload) {
        this.assetStatusDownload = assetStatusDownload;
    }
}
