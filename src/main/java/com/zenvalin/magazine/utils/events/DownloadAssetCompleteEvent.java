package com.zenvalin.magazine.utils.events;

import com.zenvalin.magazine.models.Asset;

/**
 * Posted when one asset of an article has been downloaded and marked in the database.
 */
public class DownloadAssetCompleteEvent {

    private final Asset asset;

    public DownloadAssetCompleteEvent(Asset asset) {
        this.asset = asset;
    }

    public Asset getAsset() {
        return asset;
    }
}
