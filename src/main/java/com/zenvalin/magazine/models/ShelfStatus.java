/*
 * Holds shelf state in memory and persists it as one encrypted JSON record in an app-private file.
 * The state is a map from issue name to last-update time, a shelf last-update string and three
 * flags. Callers change values through the setters and then call save() to write them. load()
 * replaces the in-memory values from the file. Nothing is written automatically, so unsaved
 * changes are lost on exit, and calling load discards them.
 */
package com.zenvalin.magazine.models;

import android.content.Context;

import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.EncryptManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShelfStatus {

    private static final String TAG = "ShelfStatus";

    /**
     * Name of the app-private file holding the encrypted shelf record.
     */
    private final String LOCAL_DATA_SHELF_FILE = "MjfDNAFmLxy7lITAcDAlHQ";

    private JSONObject issuesLastUpdated;
    private String shelfLastUpdate;
    private Boolean subscribeStatus;
    private Boolean optinRegisteredStatus;
    private Boolean optinValidatedStatus;

    /**
     * These keys are shared by save and load. Renaming one makes load throw at that key on files
     * written earlier, so that field and all later ones keep their current values.
     */
    private final String issuesLastUpdatedKey = "issues_last_updated";
    private final String shelfLastUpdatedKey = "shelf_last_updated";
    private final String subscribeStatusKey = "is_subscribed";
    private final String optinRegisteredStatusKey = "is_optin_registered";
    private final String optinValidatedStatusKey = "is_optin_validated";

    /**
     * Defaults that stay in effect until a load succeeds: no issue times, an empty shelf string,
     * and all flags false.
     */
    public ShelfStatus() {
        this.issuesLastUpdated = new JSONObject();
        this.shelfLastUpdate = "";
        this.subscribeStatus = false;
        this.optinRegisteredStatus = false;
        this.optinValidatedStatus = false;
    }

    /**
     * Opens the file without append mode, so each save replaces the whole record. If the file
     * cannot be opened, the error is only printed.
     */
    private void encryptShelfData(JSONObject data) {
        try {
            FileOutputStream fos = ApplicationManager.getInstance().getApplicationContext().openFileOutput(LOCAL_DATA_SHELF_FILE, Context.MODE_PRIVATE);
            EncryptManager.secureEncryptionWithFileOutput(data.toString(), fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private JSONObject decryptShelfData() {
        try {
            FileInputStream fis = ApplicationManager.getInstance().getApplicationContext().openFileInput(LOCAL_DATA_SHELF_FILE);
            String decryptedData = EncryptManager.secureDecryptionWithFileInput(fis);
            if (decryptedData != null) {
                try {
                    return new JSONObject(decryptedData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes all five keys, with the per-issue times as a nested object. A flag set to null is
     * left out, because JSONObject.put with a null value removes the key. load would then stop at
     * that key.
     */
    public void save() {
        JSONObject data = new JSONObject();
        try {
            data.put(issuesLastUpdatedKey, this.issuesLastUpdated);
            data.put(shelfLastUpdatedKey, this.shelfLastUpdate);
            data.put(subscribeStatusKey, this.subscribeStatus);
            data.put(optinRegisteredStatusKey, this.optinRegisteredStatus);
            data.put(optinValidatedStatusKey, this.optinValidatedStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        encryptShelfData(data);
    }

    /**
     * If there is no file or it does not decrypt into JSON, the current values are kept. Otherwise
     * keys are read in order, and the first missing one leaves it and every later field unchanged.
     */
    public void load() {
        JSONObject shelfStatusData = this.decryptShelfData();
        if (shelfStatusData != null) {
            try {
                this.issuesLastUpdated = shelfStatusData.getJSONObject(this.issuesLastUpdatedKey);
                this.shelfLastUpdate = shelfStatusData.getString(this.shelfLastUpdatedKey);
                this.subscribeStatus = shelfStatusData.getBoolean(this.subscribeStatusKey);
                this.optinRegisteredStatus = shelfStatusData.getBoolean(this.optinRegisteredStatusKey);
                this.optinValidatedStatus = shelfStatusData.getBoolean(this.optinValidatedStatusKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setShelfLastUpdate(String shelfLastUpdate) {
        this.shelfLastUpdate = shelfLastUpdate;
    }

    public String getShelfLastUpdate() {
        return this.shelfLastUpdate;
    }

    /**
     * Replaces any earlier time stored for the same issue, in memory only until save. A null issue
     * name makes put throw, and the error is only printed.
     */
    public void setLastUpdatedForIssue(long lastUpdated, String issueName) {
        try {
            this.issuesLastUpdated.put(issueName, lastUpdated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSubscribeStatus(Boolean subscribeStatus) {
        this.subscribeStatus = subscribeStatus;
    }

    public void setOptinRegisteredStatus(Boolean optinRegisteredStatus) {
        this.optinRegisteredStatus = optinRegisteredStatus;
    }

    public void setOptinValidatedStatus(Boolean optinValidatedStatus) {
        this.optinValidatedStatus = optinValidatedStatus;
    }

    public Boolean getSubscribeStatus() {
        return subscribeStatus;
    }

    public Boolean getOptinRegisteredStatus() {
        return optinRegisteredStatus;
    }

    public Boolean getOptinValidatedStatus() {
        return optinValidatedStatus;
    }

    /**
     * Returns 0 for an issue with no entry, or when the stored value cannot be read as a long.
     * Example: with {"a":1700}, "a" gives 1700 and "b" gives 0.
     */
    public long lastUpdatedForIssue(String issueName) {
        long lastUpdated = 0;
        try {
            if (this.issuesLastUpdated.has(issueName)) {
                lastUpdated = this.issuesLastUpdated.getLong(issueName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lastUpdated;
    }

    /**
     * Resolves the shelf file name to a File in the app's private files directory.
     */
    private File getShelfStatusFile() {
        return ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(LOCAL_DATA_SHELF_FILE);
    }

}
