/*
 * Keeps the signed-in reader's profile as a process-wide singleton, backed by one encrypted JSON
 * record in an app-private file. Construction reads that file and, when it decrypts into JSON,
 * passes it through setReaderData to fill the public fields. setReaderData merges incoming data
 * into the stored record, rewrites the file, then copies values into the fields. Logout deletes
 * the file, resets the fields and can post a UserSessionChangedEvent on the default EventBus. A
 * session counts as active only while token is non-null.
 */
package com.zenvalin.magazine.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.EncryptManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Reader {

    private static final String TAG = "Reader";

    /**
     * Created eagerly when the class loads, so ApplicationManager must already supply a context
     * the first time Reader is touched, because the constructor reads the file through it.
     */
    private static final Reader ourInstance = new Reader();

    public long ID;
    public String firstName, lastName;
    public String email, token;
    public String password;
    public boolean isSubscribeNewsletter;
    public JSONObject customData;
    /**
     * Resolves to the same file that encryptUserData and decryptUserData open by name. It is used
     * only to check that the file exists and to delete it.
     */
    private File readerFile;

    private boolean isEmailConfirmed;

    /**
     * Name of the app-private file that holds the encrypted reader record.
     */
    private final String LOCAL_DATA_USER_FILE = "TPqDn2Q2zTcog6SgsZYeJA";

    public static Reader getInstance() {
        return ourInstance;
    }

    /**
     * When a stored record exists, setReaderData reads the file a second time and merges the
     * record with itself. It then writes the same content back before filling the fields.
     */
    public Reader() {
        customData = new JSONObject();
        if (this.email == null) {
            readerFile = ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(LOCAL_DATA_USER_FILE);
            JSONObject currentData = this.getReaderData();
            if (currentData != null) {
                this.setReaderData(currentData);
            }
        }
    }

    /**
     * Hands the whole record as one JSON string to EncryptManager. The stream is opened without
     * append mode, so each call replaces the previous file. If the file cannot be opened, the
     * error is only printed and nothing is written.
     */
    private void encryptUserData(JSONObject data) {
        try {
            FileOutputStream fos = ApplicationManager.getInstance().getApplicationContext().openFileOutput(LOCAL_DATA_USER_FILE, Context.MODE_PRIVATE);
            EncryptManager.secureEncryptionWithFileOutput(data.toString(), fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be opened, when EncryptManager yields null, or when the
     * plaintext is not valid JSON. Callers treat null as meaning there is no stored reader.
     */
    private JSONObject decryptUserData() {
        try {
            FileInputStream fis = ApplicationManager.getInstance().getApplicationContext().openFileInput(LOCAL_DATA_USER_FILE);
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
     * Merge rule: when a stored record exists, each listed key is overwritten from userData only
     * if the stored record already has it. Keys that are new in userData are dropped, and password
     * is never merged. Example: stored {id:5,name:A} plus incoming {id:5,name:B,token:t} gives
     * {id:5,name:B}. The field copy below then fails at lastname, so firstName becomes B and later
     * fields keep their old values. A key missing from userData throws, is printed, and keeps the
     * stored value.
     */
    public void setReaderData(JSONObject userData) {
        JSONObject localData = getReaderData();
        if (localData != null) {
            if (localData.has("created_at")) {
                try {
                    localData.put("created_at", userData.get("created_at"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("custom_data")) {
                try {
                    Object customDataFromServer = userData.get("custom_data");
                    // A JSON null from the server prints as "null" and is skipped, so stored
                    // custom data survives. A value that is not an object makes getJSONObject
                    // throw and is skipped too.
                    if (customDataFromServer != null && !customDataFromServer.toString().equals("null")) {
                        localData.put("custom_data", userData.getJSONObject("custom_data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("email")) {
                try {
                    localData.put("email", userData.get("email"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("id")) {
                try {
                    localData.put("id", userData.get("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("email_confirmed")) {
                try {
                    localData.put("email_confirmed", userData.get("email_confirmed"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("last_sign_in_at")) {
                try {
                    localData.put("last_sign_in_at", userData.get("last_sign_in_at"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("name")) {
                try {
                    localData.put("name", userData.get("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("lastname")) {
                try {
                    localData.put("lastname", userData.get("lastname"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("newsletter")) {
                try {
                    localData.put("newsletter", userData.get("newsletter"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("sign_in_count")) {
                try {
                    localData.put("sign_in_count", userData.get("sign_in_count"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("source")) {
                try {
                    localData.put("source", userData.get("source"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("token")) {
                try {
                    localData.put("token", userData.get("token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (localData.has("updated_at")) {
                try {
                    localData.put("updated_at", userData.get("updated_at"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            userData = localData;
        }
        // Written before the fields are read, so the file holds the merged record even when one of
        // the required getters below throws.
        encryptUserData(userData);

        // The required keys are read in this order. The first one that is missing or has the wrong
        // type throws, and that field and every field after it keep their previous values.
        try {
            this.ID = userData.getLong("id");
            this.firstName = userData.getString("name");
            this.lastName = userData.getString("lastname");
            this.email = userData.getString("email");
            this.token = userData.getString("token");
            this.isEmailConfirmed = userData.getBoolean("email_confirmed");
            this.isSubscribeNewsletter = userData.getBoolean("newsletter");
            if (userData.has("password")) {
                this.password = userData.getString("password");
            }
            // Uses the password kept encrypted by SharedPreferenceManager whenever the record has none.
            if (!userData.has("password")) {
                this.password = SharedPreferenceManager.getInstance().getSecureStringWithKey("com.zenvalin.magazine.USER_PASSWORD");
            }
            if (userData.has("custom_data")) {
                try {
                    Object customDataFromServer = userData.get("custom_data");
                    if (customDataFromServer != null && !customDataFromServer.toString().equals("null")) {
                        this.customData = userData.getJSONObject("custom_data");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the file again on every call; nothing is cached. Returns null when the file is
     * absent or does not decrypt into JSON.
     */
    public JSONObject getReaderData() {
        if (this.readerFile.exists()) {
            JSONObject localData = this.decryptUserData();
            if (localData != null) {
                return localData;
            }
        }
        return null;
    }

    /**
     * Only the token decides this; deleteLocalUserData sets it to null.
     */
    public boolean isUserSession() {
        return token != null;
    }

    public boolean isUserConfirmed() {
        return isEmailConfirmed;
    }

    /**
     * needConfirmation must not be null, because unboxing it in the if throws
     * NullPointerException. Without confirmation, logout always posts the session event.
     */
    public void logoutUser(Context context, Boolean needConfirmation) {
        if (needConfirmation) {
            this.showAlertConfirmationLogout(context);
        } else {
            this.logoutUserWithNotification(true);
        }
    }

    public void logoutUserWithNotification(Boolean withNotification) {
        this.logout(withNotification);
    }

    /**
     * The message's format placeholder receives firstName, which String.format prints as "null"
     * when no reader is loaded. Only YES logs out, with the event; NO just closes the dialog.
     */
    private void showAlertConfirmationLogout(Context context) {
        String title = context.getString(R.string.ALERT_MESSAGE_CONFIRMATION_TITLE);
        String message = String.format(context.getString(R.string.SIGNOUT_CONFIRMATION_MESSAGE), this.firstName);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutUserWithNotification(true);
                    }
                })
                .setNegativeButton("NO", null)
                .show();
    }

    /**
     * The event is posted whenever withNotification is true, even if no file existed or deletion
     * failed. Subscribers may therefore still see the old field values.
     */
    private void logout(Boolean withNotification) {
        deleteLocalUserData();
        if (withNotification) {
            EventBus.getDefault().post(new UserSessionChangedEvent());
        }
    }

    /**
     * Fields are reset only when the file existed and was deleted. With no file, the in-memory
     * values stay as they are. On a failed delete, a warning goes to both Log and LogManager and
     * the fields keep their values.
     */
    private void deleteLocalUserData() {
        if (this.readerFile.exists()) {
            if (this.readerFile.delete()) {
                this.ID = 0;
                this.firstName = null;
                this.lastName = null;
                this.email = null;
                this.token = null;
                this.password = null;
                this.isEmailConfirmed = false;
                this.isSubscribeNewsletter = false;
                this.customData = new JSONObject();
            } else {
                Log.e(TAG, "error delete user cache");
                LogManager.getInstance().addLog("warning", TAG + " - error delete user cache");
            }
        }
    }

}
