/*
 * Downloads the files of streamed assets into one folder and marks their database rows once done.
 * checkAssetsQueue drops rows already flagged and hands the rest to downloadAssets, which groups
 * rows by file name in downloadQueue so each file is requested once. Download callbacks reach
 * downloadQueue only through mainHandler: on completion assetDownloaded flags, saves and announces
 * every waiting row; on error the entry is dropped, so a later call requests the file again.
 */
package com.zenvalin.magazine.managers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvalin.magazine.models.Asset;
import com.zenvalin.magazine.models.AssetDao;
import com.zenvalin.magazine.utils.events.DownloadAssetCompleteEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * Keeps streamed content's asset files in one folder under the app's files and downloads them
 * through NetworkManager.
 *
 */
public class StreamingContentManager {

    private static final String TAG = "StreamingContentManager";
    private static final String ASSETS_FOLDER = "assets";

    /**
     * The assets folder itself; getPath builds the html base url from it.
     */
    protected File assetsFile;

    private AssetDao assetDao;
    /**
     * Queue changes from download callbacks are posted here, onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Asset rows waiting for each file being downloaded, by file name. Rows of several articles
     * may share one file.
     */
    private Map<String, List<Asset>> downloadQueue = new HashMap<>();

    public StreamingContentManager() {
        assetsFile = new File(ApplicationManager.getInstance().getFilesDir(), ASSETS_FOLDER);
        // Needs ApplicationManager's DaoSession to exist before construction.
        assetDao = ApplicationManager.getInstance().getDaoSession().getAssetDao();
        createDirectoryAssets();
    }

    public void createDirectoryAssets() {
        if (!assetsFile.exists()) {
            assetsFile.mkdirs();
        }
    }

    /**
     * Base url of the article html, whose asset references are the asset file names.
     */
    public String getPath() {
        // The trailing slash makes a bare asset file name resolve inside the folder.
        return "file://" + assetsFile.getAbsolutePath() + "/";
    }

    /**
     * Downloads the given assets that are not downloaded yet.
     */
    public void checkAssetsQueue(List<Asset> assets) {
        List<Asset> assetsToDownload = new ArrayList<>();
        for (Asset asset : assets) {
            // Rows flagged as downloaded are skipped without checking the file on disk.
            if (!asset.getAssetStatusDownload()) {
                assetsToDownload.add(asset);
            }
        }

        downloadAssets(assetsToDownload);
    }

    /**
     * A file already being downloaded is not requested again; its rows are marked when it is done.
     */
    public void downloadAssets(List<Asset> assets) {
        for (Asset asset : assets) {
            final String fileName = getAssetFileName(asset);

            List<Asset> waiting = downloadQueue.get(fileName);
            if (waiting != null) {
                // Uses Asset's equals, so the same row asked for twice waits only once.
                if (!waiting.contains(asset)) {
                    waiting.add(asset);
                }
                continue;
            }

            waiting = new ArrayList<>();
            waiting.add(asset);
            // Registered before the request starts, so a later row with the same file name in this
            // loop joins it instead of requesting it again.
            downloadQueue.put(fileName, waiting);

            NetworkManager.getInstance().downloadStreamingFileWithUrl(asset.getAssetUrl(), fileName, ASSETS_FOLDER, new NetworkManager.DownloadManagerCallback() {
                // Per request; once an error is seen, a later completion from the same request is
                // ignored.
                private boolean failed = false;

                @Override
                public void onDownloadProgress(int progress, long currentDownloaded, long totalSize) {
                }

                @Override
                public void onDownloadComplete(String name) {
                    if (failed)
                        return;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            assetDownloaded(fileName);
                        }
                    });
                }

                @Override
                public void onDownloadError(Throwable throwable) {
                    failed = true;
                    Log.e(TAG, "downloadAssets - error " + fileName + " " + throwable);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadQueue.remove(fileName);
                        }
                    });
                }
            });
        }
    }

    private void assetDownloaded(String fileName) {
        // null when an error already removed the entry; then no row is marked.
        List<Asset> assets = downloadQueue.remove(fileName);
        if (assets == null)
            return;

        for (Asset asset : assets) {
            asset.setAssetStatusDownload(true);
            // Each waiting row is saved and gets its own event: two articles sharing abc.png give
            // two saves and two events.
            assetDao.save(asset);

            EventBus.getDefault().post(new DownloadAssetCompleteEvent(asset));
        }
    }

    private String getAssetFileName(Asset asset) {
        // Id abc with type png gives abc.png; a null or empty type gives abc.
        return asset.getAssetType() == null || asset.getAssetType().length() <= 0 ? asset.getAssetId() : asset.getAssetId() + "." + asset.getAssetType();
    }
}
