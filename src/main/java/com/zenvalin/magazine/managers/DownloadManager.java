/*
 * Streams one URL into an app-private file named by the caller, reporting progress in whole
 * percents through an overridable callback. download runs createTargetFile, prepareDownload and
 * downloadToFile in that order, maps connection, URL, file and IO failures to exceptions with
 * localized messages, and always disconnects afterwards. cancel may be called from another thread:
 * it sets the completed flag, which the read loop checks after each read, and the loop then
 * deletes the partial file. completed is set only by cancel, so isCompleted reports cancellation
 * rather than a finished download.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;
import android.webkit.URLUtil;

import com.zenvalin.magazine.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/*
 * Downloads a remote file into the app's private file storage, overwriting an existing file of the same name
 */
public class DownloadManager  {

    private static final String TAG = "DownloadManager";

    private final String url;
    /**
     * volatile so a cancel from another thread is seen by the read loop.
     */
    private volatile boolean completed = false;
    /**
     * Holds -1 when the server reports no content length, which turns off progress reporting.
     */
    private long totalBytes;
    private int percentComplete;
    private InputStream inputStream;
    private FileOutputStream targetFileOutput;
    private String targetFileName;
    private HttpURLConnection connection = null;
    private HttpsURLConnection secureConnection = null;

    public DownloadManager(final String url) {
        this.url = url;
        percentComplete = 0;
    }

    public void download(final String targetFileName) throws Exception {
        // create the target file handle
        this.targetFileName = targetFileName;

        // download file to internal storage
        try {
            createTargetFile();
            prepareDownload();
            downloadToFile();
        } catch (ConnectException e) {
            // ConnectException, MalformedURLException and FileNotFoundException are subclasses of
            // IOException, so their clauses must stay before the IOException clause or their
            // messages would never be used.
            throw new Exception(ApplicationManager.getInstance().getString(R.string.ERROR_DOWNLOAD_TASK_CONNECT));
        } catch (MalformedURLException e) {
            throw new Exception(ApplicationManager.getInstance().getString(R.string.ERROR_DOWNLOAD_TASK_MALFORMED_URL));
        } catch (FileNotFoundException e) {
            throw new Exception(ApplicationManager.getInstance().getString(R.string.ERROR_DOWNLOAD_TASK_FILE_NOT_FOUND));
        } catch (IOException e) {
            throw new Exception(ApplicationManager.getInstance().getString(R.string.ERROR_DOWNLOAD_TASK_IO));
        } finally {
            cleanup();
            // Closes the output on every path; downloadToFile may already have closed it, and
            // closing a FileOutputStream again has no effect.
            if (targetFileOutput != null) {
                targetFileOutput.close();
            }
        }
    }

    public void cancel() {
        // The flag is set before disconnecting so the loop sees the cancellation after its next
        // read.
        completed = true;
        cleanup();
    }

    public boolean isCompleted() {
        return completed;
    }

    /*
     * prepare input & target streams
     */
    private void prepareDownload() throws Exception {
        // open remote file input stream
        URL url = new URL(this.url);
        // Both branches do the same work; the HTTPS branch only keeps the connection typed as
        // HttpsURLConnection.
        if (URLUtil.isHttpsUrl(this.url)) {
            // open remote file stream
            secureConnection = (HttpsURLConnection) url.openConnection();
            secureConnection.setUseCaches(true);
            totalBytes = secureConnection.getContentLength();
            inputStream = secureConnection.getInputStream();

        } else {
            // open remote file stream
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(true);
            totalBytes = connection.getContentLength();
            inputStream = connection.getInputStream();
        }
    }

    /*
     * download from stream to target instance that was set previously
     */
    private void downloadToFile() throws IOException {
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        long downloadBytes = 0;
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                break;
            }

            // Checked after a read, so a chunk read after cancellation is discarded rather than
            // written, and the partial file is removed.
            if (isCompleted()) {
                deleteTargetFile();
                break;
            }

            if (read > 0 && totalBytes != -1) {
                downloadBytes += read;
                // Example: total 1,000,000 bytes and 12,288 read gives 1. The callback fires only
                // when the integer percent rises, so at most about 100 times.
                int nextPercentComplete = (int)(((float)downloadBytes / (float)totalBytes) * 100);
                if (nextPercentComplete > percentComplete) {
                    percentComplete = nextPercentComplete;
                    onDownloadProgress(percentComplete, downloadBytes, totalBytes);
                }

            }
            // Writes every chunk, including when the total length is unknown.
            targetFileOutput.write(buffer, 0, read);
        }

        targetFileOutput.close();
    }

    private boolean deleteTargetFile() {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // Resolves the file in the same private directory that openFileOutput writes to.
        File targetFile = new File(context.getFileStreamPath(this.targetFileName).getParent(), this.targetFileName);
        if(targetFile.exists()) {
            return targetFile.delete();
        }

        return false;
    }

    /*
     * creates the target file handle
     */
    private void createTargetFile() throws Exception {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // MODE_PRIVATE replaces any existing file of the same name.
        targetFileOutput = context.openFileOutput(this.targetFileName, Context.MODE_PRIVATE);
    }

    /*
     * cleanup
     */
    private synchronized void cleanup() {
        if (secureConnection != null) {
            secureConnection.disconnect();
            secureConnection = null;
        }

        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /*
     * download progress callback
     */
    public void onDownloadProgress(int percentComplete, long downloadedBytes, long totalBytes) { }
}
