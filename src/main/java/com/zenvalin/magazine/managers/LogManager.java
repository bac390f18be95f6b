/*
 * Collects log entries as JSON objects, filters them by a severity mode, and uploads the kept
 * entries in batches, one upload at a time, through NetworkManager. Each addLog builds an entry,
 * sends the buffer through addLogToQueue, and then empties the buffer. An error entry raises the
 * mode to "error" for 30 minutes with a CountDownTimer, and stopTimer then restores the mode from
 * Bundle. The buffer is first filled from applog.json when the object is built, and saveLogs
 * writes its current contents back to that file.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.gson.Gson;
import com.zenvalin.magazine.models.Bundle;
import com.zenvalin.magazine.utils.helper.FileHelper;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {

    private static final String TAG = "LogManager";

    public static final String LOG_FLAG_INFO = "info";
    public static final String LOG_FLAG_ERROR = "error";
    public static final String LOG_FLAG_WARNING = "warning";
    public static final String LOG_FLAG_DEBUG = "debug";

    private static final String DEBUG_MODE_AUTOMATIC = "automatic";
    private static final String DEBUG_MODE_DEBUG = "debug";
    private static final String DEBUG_MODE_INFO = "info";
    private static final String DEBUG_MODE_ERROR = "error";
    private static final String DEBUG_MODE_WARNING = "warning";
    private static final String DEBUG_MODE_DISABLE = "disable";

    private static final String OS = "android";
    private static final String PATH = "applog.json";

    /**
     * 1,800,000 ms is 30 minutes, the time an error keeps the "error" mode in force.
     */
    private static final int LOG_TIMER_INTERVAL = 1800000; // 30 minutes
    /**
     * Maximum buffer length; when it is reached, the oldest entry is dropped before a new one is
     * added.
     */
    private static final int LOG_MAX_ENTRIES = 100;

    private static final LogManager ourInstance = new LogManager();
    public static LogManager getInstance() {
        return ourInstance;
    }

    private CountDownTimer timer;

    /**
     * Batches waiting to be uploaded, in order; checkQueue always sends the head first.
     */
    private List<JSONArray> logsQueue;

    private Gson gson;
    /**
     * Buffer of entries not yet filtered. It is replaced by an empty array at the end of every
     * addLog, so it holds more than the newest entry only when entries were loaded from the file.
     */
    private JSONArray logs;

    private File file;
    private FileOutputStream fileOutputStream;

    /**
     * Current filter mode: it starts with Bundle's value, becomes "error" after an error entry,
     * and returns to Bundle's value when the timer ends.
     */
    private String severity;

    private String os;
    private String osVersion;
    private String deviceType;
    private String deviceUUID;

    private String appId;
    private String appVersion;

    /**
     * True while a request is in flight, which keeps checkQueue from starting a second upload.
     */
    private boolean isSendingLog;

    private LogManager() {
       initialize();
    }

    private void initialize() {
        os = OS;
        osVersion = Build.VERSION.RELEASE;
        deviceType = AppConfiguration.getDeviceType() + " - " + Build.DEVICE;
        deviceUUID = AppConfiguration.getAndroidID();

        appId = AppConfiguration.appID();
        appVersion = "5.1.0";

        gson = new Gson();

        severity = Bundle.getInstance().getAppSeverityLog();
        // Must come before checkLogs, because loadLogs reads the file field that this assigns.
        createFileLogs();
        logs = checkLogs();

        logsQueue = new ArrayList<JSONArray>();

        isSendingLog = false;
    }

    public void addLog(String logType, Object payload) {

        // Unix time in whole seconds as a string.
        String timeStamp = getTimeStamp();

        JSONObject log = new JSONObject();

        try {
            log.put("severity", logType);
            log.put("payload", payload);
            log.put("timestamp", timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(logs.length() == LOG_MAX_ENTRIES) {
            logs.remove(0);
        }

        logs.put(log);

        // Every error entry starts the 30-minute window again. Errors at minute 0 and minute 20
        // keep the "error" mode until minute 50.
        if(logType.equals(LOG_FLAG_ERROR)) {
            updateDebugMode(LOG_FLAG_ERROR);

            if(timer != null) {
                resetTimer();
            } else {
                activeTimer();
            }
        }

        // Passes the whole buffer, so entries loaded from the file are filtered along with the new
        // one.
        addLogToQueue(logs);
    }

    private void updateDebugMode(String debugMode) {
        severity = debugMode;
    }

    private void updateDefaultDebugMode() {
        severity = Bundle.getInstance().getAppSeverityLog();
    }

    private void activeTimer() {
        // The one-second ticks do nothing, and only onFinish matters. CountDownTimer posts through
        // a Handler, so it must be created on a thread that has a Looper.
        timer = new CountDownTimer(LOG_TIMER_INTERVAL, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                stopTimer();
            }
        }.start();
    }

    private void stopTimer() {
        timer.cancel();
        // Cleared so that the next error starts a fresh timer instead of resetting one that has
        // already finished.
        timer = null;

        updateDefaultDebugMode();
    }

    private void resetTimer() {
        timer.cancel();
        activeTimer();
    }

    private void addLogToQueue(JSONArray newLogs) {
        // Both "disable" and "automatic" queue nothing, and so does any unknown mode, because no
        // branch below matches it. The entries are still thrown away when the buffer is cleared.
        if(severity.equals(DEBUG_MODE_DISABLE) || severity.equals(DEBUG_MODE_AUTOMATIC)) {
            //don't add to queue
        }
        else if(severity.equals(DEBUG_MODE_DEBUG)) {
            JSONArray smallLogs = new JSONArray();

            for(int i = 0; i < newLogs.length(); i++) {
                try {
                    JSONObject log = newLogs.getJSONObject(i);

                    String srcMode = log.getString("severity");

                    if(srcMode.equals(DEBUG_MODE_DEBUG)) {
                        smallLogs.put(log);
                    }

                } catch (JSONException e) {
                    // An entry without a readable severity is skipped, and the rest of the batch
                    // is kept.
                    e.printStackTrace();
                }
            }

            // Empty batches are not queued, so no request is sent without entries.
            if(smallLogs.length() > 0) {
                logsQueue.add(smallLogs);
            }
        }
        else if(severity.equals(DEBUG_MODE_INFO)) {
            JSONArray smallLogs = new JSONArray();

            for(int i = 0; i < newLogs.length(); i++) {
                try {
                    JSONObject log = newLogs.getJSONObject(i);

                    String srcMode = log.getString("severity");

                    if(srcMode.equals(DEBUG_MODE_DEBUG) || srcMode.equals(DEBUG_MODE_INFO)) {
                        smallLogs.put(log);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(smallLogs.length() > 0) {
                logsQueue.add(smallLogs);
            }
        }
        else if(severity.equals(DEBUG_MODE_WARNING)) {
            JSONArray smallLogs = new JSONArray();

            for(int i = 0; i < newLogs.length(); i++) {
                try {
                    JSONObject log = newLogs.getJSONObject(i);

                    String srcMode = log.getString("severity");

                    if(srcMode.equals(DEBUG_MODE_DEBUG) || srcMode.equals(DEBUG_MODE_INFO) || srcMode.equals(DEBUG_MODE_WARNING)) {
                        smallLogs.put(log);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(smallLogs.length() > 0) {
                logsQueue.add(smallLogs);
            }
        }
        else if(severity.equals(DEBUG_MODE_ERROR)) {
            JSONArray smallLogs = new JSONArray();

            for(int i = 0; i < newLogs.length(); i++) {
                try {
                    JSONObject log = newLogs.getJSONObject(i);

                    String srcMode = log.getString("severity");

                    if(srcMode.equals(DEBUG_MODE_DEBUG) || srcMode.equals(DEBUG_MODE_INFO) || srcMode.equals(DEBUG_MODE_WARNING) || srcMode.equals(DEBUG_MODE_ERROR)) {
                        smallLogs.put(log);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(smallLogs.length() > 0) {
                logsQueue.add(smallLogs);
            }
        }

        // Cleared whether or not anything was queued, so entries filtered out here are gone for
        // good.
        logs = new JSONArray();
        checkQueue();
    }

    /**
     * Sends at most one batch per call and only when no upload is in flight. addLog calls it, and
     * each finished upload calls it again for the next queued batch.
     */
    private void checkQueue() {
        if(logsQueue.size() > 0 && isSendingLog == false) {
            sendLogs(logsQueue.get(0));
            // The head is removed even when sendLogs skipped the upload because there was no
            // network, so that batch is dropped.
            logsQueue.remove(0);
        }
    }

    private void sendLogs(JSONArray log) {
        // When offline, nothing is sent and isSendingLog stays false, so the next checkQueue tries
        // the next batch.
        if(ApplicationManager.getInstance().isNetworkConnected()) {
            isSendingLog = true;

            JSONObject meta = new JSONObject();

            try {
                meta.put("os", os);
                meta.put("os_version", osVersion);
                meta.put("os_device", deviceType);
                meta.put("app_version", appVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject data = new JSONObject();

            try {
                data.put("meta", meta);
                // The request body is {"meta":{os, os_version, os_device, app_version},
                // "log_entries":[...]}. deviceUUID and appId are not included.
                data.put("log_entries", log);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            NetworkManager.getInstance().sendLogs(data.toString(), new NetworkManager.NetworkManagerCallback() {
                @Override
                public void onNetworkManagerResponse(Object result) {
                    // Success and failure both clear the flag and move to the next batch, so a
                    // batch that failed is not sent again.
                    isSendingLog = false;
                    JSONObject response = (JSONObject) result;
                    Log.d(TAG, "Send Logs success = " + response);
                    checkQueue();
                }

                @Override
                public void onNetworkManagerFailure(Throwable t) {
                    isSendingLog = false;
                    Log.e(TAG, "Send Logs Error = " + t.toString());
                    checkQueue();
                }
            });
        }
    }

    private String getTimeStamp() {
        // Milliseconds divided by 1000 with integer division, so 12345678 ms becomes "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private void createFileLogs() {

        // get cache file
        file = getCachedFile();

        // create file if it does not exists
        if (!file.exists()) {
            try {
                // Opening the stream in MODE_PRIVATE and closing it at once leaves an empty file.
                fileOutputStream = ApplicationManager.getInstance().getApplicationContext()
                        .openFileOutput(PATH, Context.MODE_PRIVATE);
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File getCachedFile() {
        // get cache file
        return new File(ApplicationManager.getInstance().getApplicationContext()
                .getFileStreamPath(PATH).getParent(), PATH);
    }

    private JSONArray checkLogs() {
        JSONArray emptyArray = new JSONArray();
        JSONArray cacheArray = loadLogs();
        // If nothing can be read, or the file holds an empty array, the buffer starts as a new
        // empty array.
        return (cacheArray != null && cacheArray.length() > 0) ? cacheArray : emptyArray;
    }

    private JSONArray loadLogs() {
        return FileHelper.getJsonArrayFromFile(file);
    }

    public void saveLogs() {
        try {
            // MODE_PRIVATE replaces the whole file, and the text is written in the platform's
            // default charset.
            fileOutputStream = ApplicationManager.getInstance().getApplicationContext().openFileOutput(PATH, Context.MODE_PRIVATE);
            fileOutputStream.write(logs.toString().getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
