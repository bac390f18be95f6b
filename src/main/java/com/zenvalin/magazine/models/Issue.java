/*
 * Holds one issue read from the manifest, derives its display status and runs the job that fetches
 * and unpacks its package. The constructor parses the JSON fields; setters then add categories,
 * price, SKU and purchase state. startDownloadIssueJob queues a DownloadIssueJob on the
 * application's job manager, which downloads, unzips and reports each stage through the listener
 * on the main thread, while the volatile downloading and progress fields are shared between the
 * job thread and their readers. Once book.json exists, getIssueStatus reports the issue as
 * downloaded and extractIssueContent can index its pages for search.
 */
package com.zenvalin.magazine.models;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.anjlab.android.iab.v3.SkuDetails;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.DownloadManager;
import com.zenvalin.magazine.managers.PageManager;
import com.zenvalin.magazine.utils.events.DownloadIssueErrorEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import de.greenrobot.event.EventBus;

/**
 * One issue of the manifest. Its package is downloaded to filesDir/<name>.zip and unzipped into
 * filesDir/<name>/, the folder the reader opens by the book's magazine name.
 */
public class Issue {
    private static final String TAG = "Issue";

    /**
     * Its presence inside the issue folder is what getIssueStatus takes as a downloaded issue, and
     * it is the file loadBook parses.
     */
    private static final String BOOK_FILE = "book.json";
    private static final int DOWNLOAD_JOB_PRIORITY = 1;

    /**
     * Each listener call from the job is posted through this handler, so listeners run on the main
     * thread although onRun runs on a job thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Bound by Issue_ViewBinding.
    String sErrorDownload;

    private String name;
    private String id;
    private String title;
    private String info;
    private String date;
    private String cover;
    private String url;
    /**
     * Size from the manifest, 0 when absent; toWritableMap sends it as a double because the bridge
     * map has no long type.
     */
    private long size;
    private long lastUpdated;
    private String productId;
    private String unlockType;

    /**
     * Starts empty rather than null so toWritableMap can iterate before setCategories runs; a null
     * passed to setCategories would throw in that loop.
     */
    private List<String> categories = new ArrayList<>();
    private List<String> screenShots;
    private List<String> previewUrls;

    private SkuDetails sku;
    private String price;
    private boolean purchased = false;
    private boolean updateAvailable = false;
    private boolean updating = false;

    /**
     * Changed only through setStatus; getIssueStatus returns it only while a download runs and it
     * isn't "none", while toWritableMap always sends it as it stands.
     */
    private String status = "none";
    /**
     * Written on the job thread and by the caller of startDownloadIssueJob, read on the main
     * thread, hence volatile.
     */
    private volatile boolean downloading = false;
    /**
     * Percent of the current stage, 0 to 100, reset to 0 when a job starts and again when
     * unzipping begins.
     */
    private volatile int progress = 0;
    /**
     * Progress of the last listener call that actually ran on the main thread, so it lags behind
     * progress; only main-thread runnables write it.
     */
    private int notifiedProgress = 0;
    /**
     * The most recent job; starting another replaces this reference, so cancelDownloadJob reaches
     * only the latest one.
     */
    private DownloadIssueJob downloadJob;

    /**
     * Null until setListener; each call site checks it when the call is delivered, so calls made
     * before a listener is set are dropped.
     */
    private IssueListener listener;

    /**
     * Download and unzip callbacks get a Bundle whose "progress" is the value captured when the
     * call was posted; error callbacks get the throwable and no Bundle.
     */
    public interface IssueListener {
        void onIssueDownloadStarted(Issue issue, android.os.Bundle data);

        void onIssueDownloadProgressing(Issue issue, android.os.Bundle data);

        void onIssueDownloadFinished(Issue issue, android.os.Bundle data);

        void onIssueDownloadError(Issue issue, Throwable throwable);

        void onIssueUnzipStarted(Issue issue, android.os.Bundle data);

        void onIssueUnzipProgressing(Issue issue, android.os.Bundle data);

        void onIssueUnzipFinished(Issue issue, android.os.Bundle data);

        void onIssueUnzipError(Issue issue, Throwable throwable);

        void onIssueDeleteFinished(Issue issue, android.os.Bundle data);

        void onIssueDataChanged(Issue issue, android.os.Bundle data);
    }

    /**
     * Reads one element of the manifest; categories, screenshots and preview urls are set by
     * IssueCollection.
     */
    public Issue(JSONObject json) throws JSONException {
        // Fills the bound fields of this issue, such as sErrorDownload, from the application; the
        // binding object itself is not kept.
        new Issue_ViewBinding(this, ApplicationManager.getInstance());

        // name, id, title and url are required and throw JSONException when missing; the other
        // fields fall back to defaults.
        name = json.getString("name");
        id = json.getString("id");
        title = json.getString("title");
        url = json.getString("url");
        info = json.optString("info", "");
        date = json.optString("date", "");
        // isNull is true for a missing key and for an explicit JSON null, so cover and product_id
        // end up null in both cases instead of the string "null".
        cover = json.isNull("cover") ? null : json.getString("cover");
        size = json.optLong("size", 0);
        lastUpdated = json.optLong("updated_at", 0);
        productId = json.isNull("product_id") ? null : json.getString("product_id");
        // A missing unlock_type means free; any value other than free, paid or subscribe falls
        // through to the reader session check in getIssueStatus.
        unlockType = json.optString("unlock_type", "free");
    }

    public void setListener(IssueListener listener) {
        this.listener = listener;
    }

    //region Properties

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getDate() {
        return date;
    }

    public String getCover() {
        return cover;
    }

    public long getSize() {
        return size;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getProductId() {
        return productId;
    }

    public String getUnlockType() {
        return unlockType;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<String> getScreenShots() {
        return screenShots;
    }

    public void setScreenShots(List<String> screenShots) {
        this.screenShots = screenShots;
    }

    public List<String> getPreviewUrls() {
        return previewUrls;
    }

    public void setPreviewUrls(List<String> previewUrls) {
        this.previewUrls = previewUrls;
    }

    public SkuDetails getSku() {
        return sku;
    }

    public void setSku(SkuDetails sku) {
        this.sku = sku;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean hasPrice() {
        return price != null;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    //endregion

    //region Status

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * While the download job runs, the status it reached is kept unless it was reset to "none".
     * Otherwise the status comes from the files on disk, the purchase, the subscription and the
     * reader session.
     */
    public String getIssueStatus() {
        // The disk is not consulted while the job runs, so a folder being unzipped, where
        // book.json may already exist, isn't reported as downloaded; a status of "none" still
        // falls through to the checks below.
        if (downloading && status != null && !status.equals("none")) {
            return status;
        }

        // Checked before the unlock rules, so a downloaded issue stays "downloaded" regardless of
        // purchase or subscription state.
        if (new File(getIssueDirectory(), BOOK_FILE).exists()) {
            return "downloaded";
        }

        if (unlockType.equals("free")) {
            return "remote";
        }

        // For example, a paid issue not yet purchased is "purchasable", while a subscribe issue is
        // "remote" only while IssueCollection reports a subscription.
        if (purchased) {
            return "purchased";
        }

        if (unlockType.equals("paid")) {
            return "purchasable";
        } else if (unlockType.equals("subscribe")) {
            return IssueCollection.getInstance().getIsSubscribed() ? "remote" : "unlockable";
        }

        // Any other unlock type is open only while Reader reports a user session.
        return Reader.getInstance().isUserSession() ? "remote" : "unlockable";
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isIssueDownloading() {
        return downloading;
    }

    //endregion

    //region Files

    /**
     * The folder the package is unzipped to, named after the issue.
     */
    public File getIssueDirectory() {
        // getFileStreamPath resolves the name inside the app's private files directory and rejects
        // a name containing a path separator, so the issue name must be a plain file name.
        return ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(name);
    }

    /**
     * Reads book.json of the unzipped issue.
     */
    public Book loadBook() throws IOException, JSONException {
        File bookFile = new File(getIssueDirectory(), BOOK_FILE);
        // Reads the whole file as UTF-8 at once; a missing file throws IOException and bad JSON
        // throws JSONException, both left to the caller.
        String bookJson = new String(Files.readAllBytes(bookFile.toPath()), StandardCharsets.UTF_8);
        return new Book(new JSONObject(bookJson), name);
    }

    /**
     * Removes the unzipped folder and a package left by a download.
     */
    public void deleteIssueFiles() {
        // Each path is removed on its own, so when the folder or the package is absent the other
        // is still deleted.
        deleteRecursive(getIssueDirectory());
        deleteRecursive(ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(name + ".zip"));
    }

    /**
     * Deletes children first because File.delete removes only empty directories; for a plain or
     * missing file listFiles is null and only delete runs, and its false result is ignored.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Keeps the title and text of each page of the book for the search within the issue.
     */
    public void extractIssueContent() {
        try {
            Book book = loadBook();
            // Pages are keyed by the numeric form of the id; a non-numeric id throws
            // NumberFormatException out of this method, since the catch below covers only
            // IOException and JSONException.
            Long issueId = Long.valueOf(id);
            List<Page> pages = new ArrayList<>();
            List<String> contents = book.getContents();
            // The index becomes the page number, so a search hit maps back to the same position in
            // the contents list; the third entry is stored as page 2.
            for (int i = 0; i < contents.size(); i++) {
                // Each contents entry is a path relative to the issue folder, parsed as UTF-8
                // HTML; only the title and the body's text are kept, so markup is dropped.
                Document document = Jsoup.parse(new File(getIssueDirectory(), contents.get(i)), "UTF-8");
                pages.add(new Page(issueId, i, contents.get(i), document.title(), document.body().text()));
            }
            // Saved once after every page parsed, so an error on any page leaves nothing saved by
            // this call.
            PageManager.getInstance().savePages(issueId, pages);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "extractIssueContent error: " + e);
        }
    }

    public void deleteIssueContent() {
        PageManager.getInstance().deletePagesByIssueId(Long.valueOf(id));
    }

    //endregion

    //region Events

    /**
     * Tells the listener that the issue's data changed; the listener may not be set yet.
     */
    public void sendUpdateEvent() {
        // Unlike the other events this runs on the caller's thread rather than being posted to the
        // main thread.
        if (listener != null) {
            listener.onIssueDataChanged(this, new android.os.Bundle());
        }
    }

    /**
     * Tells the listener on the main thread that the issue's files were archived.
     */
    public void sendDeleteEvent() {
        // The listener is read when the runnable runs, not when it is posted, so a listener set in
        // between receives the call.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIssueDeleteFinished(Issue.this, new android.os.Bundle());
                }
            }
        });
    }

    private interface ListenerCall {
        void call(IssueListener listener, android.os.Bundle data);
    }

    /**
     * Posts the call to the main thread with the progress reached when it was posted, which is also
     * the progress toWritableMap gives while the call runs.
     */
    private void notifyListener(final ListenerCall call) {
        // Captured now because the job thread keeps changing progress; if it is 40 when posted and
        // 55 when the runnable runs, the Bundle and notifiedProgress both say 40.
        final int posted = progress;
        final android.os.Bundle data = new android.os.Bundle();
        data.putInt("progress", posted);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runnables run on the main looper in posting order, so notifiedProgress moves
                // through the captured values in the order they were taken.
                notifiedProgress = posted;
                if (listener != null) {
                    call.call(listener, data);
                }
            }
        });
    }

    /**
     * Sends the stored status field rather than getIssueStatus, and notifiedProgress rather than
     * progress, so the progress matches what listeners were last given.
     */
    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("name", name);
        map.putString("id", id);
        map.putString("title", title);
        map.putString("info", info);
        map.putString("date", date);
        map.putString("cover", cover);
        map.putString("status", status);
        map.putInt("progress", notifiedProgress);
        map.putString("price", price);
        map.putString("product_id", productId);
        map.putString("unlock_type", unlockType);
        map.putDouble("size", size);

        WritableArray categoriesArray = Arguments.createArray();
        for (String category : categories) {
            categoriesArray.pushString(category);
        }
        map.putArray("categories", categoriesArray);

        return map;
    }

    //endregion

    //region Download Job

    public void startDownloadIssueJob() {
        // Set before the job is queued so isDownloading and getIssueStatus report the download at
        // once, before the job thread starts.
        downloading = true;
        progress = 0;
        downloadJob = new DownloadIssueJob();
        ApplicationManager.getInstance().getJobManager().addJobInBackground(downloadJob);
    }

    public DownloadIssueJob getDownloadJob() {
        return downloadJob;
    }

    /**
     * Does nothing when no job was ever started; otherwise it flags the latest job, which has no
     * effect once its onRun has passed the cancel checks.
     */
    public void cancelDownloadJob() {
        if (downloadJob != null) {
            downloadJob.cancel();
        }
    }

    /**
     * Downloads the package, then unzips it into the issue's folder, reporting each step to the
     * listener on the main thread. A cancel stops the download and is reported as a download error.
     */
    public class DownloadIssueJob extends Job {
        /**
         * Set from the caller's thread and read on the job thread; the checks before and after the
         * download decide whether a cancel counts.
         */
        private volatile boolean cancelled = false;
        /**
         * Published by onRun so cancel can stop a transfer under way; while it is still null,
         * cancel only sets the flag.
         */
        private volatile DownloadManager downloadManager;

        DownloadIssueJob() {
            super(new Params(DOWNLOAD_JOB_PRIORITY));
        }

        /**
         * The flag is set before the manager is read, so if onRun assigns the manager just after
         * this read, its own cancelled check still skips the download.
         */
        public void cancel() {
            cancelled = true;
            DownloadManager manager = downloadManager;
            if (manager != null) {
                manager.cancel();
            }
        }

        @Override
        public void onAdded() {
        }

        @Override
        public void onRun() throws Throwable {
            final String packageName = name + ".zip";
            // The package's path in the app's files directory, deleted after a failed or cancelled
            // download and after a successful unzip.
            final File packageFile = ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(packageName);

            // 1. Download
            notifyListener(new ListenerCall() {
                public void call(IssueListener listener, android.os.Bundle data) {
                    listener.onIssueDownloadStarted(Issue.this, data);
                }
            });

            // Each progress callback stores the percent and posts a call, so the listener may
            // receive several progress calls with the same value.
            downloadManager = new DownloadManager(url) {
                @Override
                public void onDownloadProgress(int percentComplete, long downloadedBytes, long totalBytes) {
                    progress = percentComplete;
                    notifyListener(new ListenerCall() {
                        public void call(IssueListener listener, android.os.Bundle data) {
                            listener.onIssueDownloadProgressing(Issue.this, data);
                        }
                    });
                }
            };
            try {
                if (!cancelled) {
                    downloadManager.download(packageName);
                }
            } catch (Exception e) {
                // An exception thrown after a cancel is swallowed here so that only the cancel
                // report below is sent.
                if (!cancelled) {
                    // A partial package is deleted before the error is reported.
                    packageFile.delete();
                    downloadFailed(e);
                    return;
                }
            }
            // A cancel either ends the read loop or breaks the connection under it.
            if (cancelled) {
                packageFile.delete();
                // A cancel is reported with the bound sErrorDownload message rather than with any
                // underlying exception.
                downloadFailed(new Exception(sErrorDownload));
                return;
            }

            notifyListener(new ListenerCall() {
                public void call(IssueListener listener, android.os.Bundle data) {
                    listener.onIssueDownloadFinished(Issue.this, data);
                }
            });

            // 2. Unzip
            progress = 0;
            // progress was just reset to 0, so the unzip-start call carries 0 and unzip
            // percentages count up from there.
            notifyListener(new ListenerCall() {
                public void call(IssueListener listener, android.os.Bundle data) {
                    listener.onIssueUnzipStarted(Issue.this, data);
                }
            });

            try {
                // Only IOException is handled; any other exception from unzip ends onRun without a
                // listener call.
                unzip(packageFile, getIssueDirectory());
            } catch (final IOException e) {
                // Removes the partly filled folder and the package, so getIssueStatus won't find a
                // book.json from the failed unzip.
                deleteIssueFiles();
                downloading = false;
                notifyListener(new ListenerCall() {
                    public void call(IssueListener listener, android.os.Bundle data) {
                        listener.onIssueUnzipError(Issue.this, e);
                    }
                });
                // Unlike a download failure, EventBus subscribers get the bound message while the
                // listener gets the IOException itself.
                EventBus.getDefault().post(new DownloadIssueErrorEvent(new Exception(sErrorDownload)));
                return;
            }
            // The package is removed only after a complete unzip; on success just the issue folder
            // remains.
            packageFile.delete();

            // Cleared on the job thread before the finished call is posted, so getIssueStatus can
            // already read the disk before the listener hears of it.
            downloading = false;
            notifyListener(new ListenerCall() {
                public void call(IssueListener listener, android.os.Bundle data) {
                    listener.onIssueUnzipFinished(Issue.this, data);
                }
            });
        }

        /**
         * Clears downloading first so getIssueStatus falls back to the disk at once, then informs
         * the listener on the main thread and EventBus subscribers.
         */
        private void downloadFailed(final Throwable throwable) {
            downloading = false;
            notifyListener(new ListenerCall() {
                public void call(IssueListener listener, android.os.Bundle data) {
                    listener.onIssueDownloadError(Issue.this, throwable);
                }
            });
            EventBus.getDefault().post(new DownloadIssueErrorEvent(throwable));
        }

        private void unzip(File packageFile, File targetDirectory) throws IOException {
            ZipFile zipFile = new ZipFile(packageFile);
            try {
                // total counts every entry, directories included, as the 100 percent mark; an
                // empty archive never enters the loop, so total 0 is never divided by.
                int total = zipFile.size();
                int count = 0;
                byte[] buffer = new byte[4096];
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Entry names are taken as paths relative to the target folder; parents are
                    // created for file entries because an archive may list a file before its
                    // folder entry or omit that entry.
                    File target = new File(targetDirectory, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        InputStream in = zipFile.getInputStream(entry);
                        FileOutputStream out = new FileOutputStream(target);
                        try {
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            // Both streams are closed even when a read or write throws, out before
                            // in.
                            out.close();
                            in.close();
                        }
                    }

                    count++;
                    // Integer percent of entries done; with 250 entries, entries 1 and 2 give 0
                    // and post nothing and entry 3 gives 300/250 = 1, and since a call is posted
                    // only when the percent rises, at most 100 unzip progress calls go out.
                    int nextProgress = count * 100 / total;
                    if (nextProgress > progress) {
                        progress = nextProgress;
                        notifyListener(new ListenerCall() {
                            public void call(IssueListener listener, android.os.Bundle data) {
                                listener.onIssueUnzipProgressing(Issue.this, data);
                            }
                        });
                    }
                }
            } finally {
                zipFile.close();
            }
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected boolean shouldReRunOnThrowable(Throwable throwable) {
            // Returning false makes the job queue give up after the first throwable instead of
            // running onRun again.
            return false;
        }
    }

    //endregion
}
