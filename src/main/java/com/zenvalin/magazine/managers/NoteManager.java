/*
 * Syncs run as a chain of two network calls: appNotes fetches the server's notes, mergeNotes folds
 * them into the local file, and appNotesUpdate sends back the notes in scope. Nothing happens
 * without a reader session. A failure of either call is only logged; when appNotes fails nothing
 * is merged, and when appNotesUpdate fails the merged file is already saved. The toMap and toValue
 * pair turns org.json objects into plain maps and lists for the upload.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;
import android.util.Log;

import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.helper.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the signed-in reader's notes in step with the server. Notes are JSON objects with "id",
 * "issue_id" and "updated_at" (plus what the reader stores in them), kept in one local file. A sync
 * fetches the server's notes, keeps the newer copy of each note, and sends the result back.
 */
public class NoteManager {

    private static final String TAG = "NoteManager";
    private static final String LOCAL_NOTES_FILE = "notes.json";
    /**
     * Eager singleton, so every caller shares the one merge lock on this instance.
     */
    private static final NoteManager ourInstance = new NoteManager();

    public static NoteManager getInstance() {
        return ourInstance;
    }

    private NoteManager() {
    }

    public void syncNote() {
        sync(null);
    }

    public void syncNoteWithIssueId(String issueId) {
        sync(issueId);
    }

    // issueId null syncs every note, otherwise only the notes of that issue
    private void sync(final String issueId) {
        final Reader reader = Reader.getInstance();
        // Without a session no request is made and the local file is left as it is.
        if (!reader.isUserSession()) {
            return;
        }

        final String readerId = String.valueOf(reader.ID);
        // The same map is passed to both requests, so reader_token and issue_id go to the fetch
        // and to the update alike.
        final Map<String, String> params = new HashMap<>();
        params.put("reader_token", reader.token);
        if (issueId != null) {
            params.put("issue_id", issueId);
        }

        NetworkManager.getInstance().appNotes(readerId, params, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(Object object) {
                // A response that is not a JSONObject, or has no "notes" array, gives null; the
                // merge then keeps only the local notes, still saves them and still sends them.
                JSONArray serverNotes = object instanceof JSONObject ? ((JSONObject) object).optJSONArray("notes") : null;
                // mergeNotes is synchronized, so two syncs finishing together cannot interleave
                // their load and save of the file.
                List<Map<String, Object>> notes = mergeNotes(serverNotes, issueId);

                NetworkManager.getInstance().appNotesUpdate(readerId, params, new NetworkManager.NoteParameters(notes), new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void onNetworkManagerResponse(Object object) {
                        Log.d(TAG, "Notes synced = " + notes.size());
                    }

                    @Override
                    public void onNetworkManagerFailure(Throwable t) {
                        Log.e(TAG, "appNotesUpdate - error " + t.getLocalizedMessage());
                    }
                });
            }

            @Override
            public void onNetworkManagerFailure(Throwable t) {
                Log.e(TAG, "appNotes - error " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Merges the server's notes into the local ones by id, the later updated_at winning, saves the
     * result and returns the notes in scope (all, or those of issueId).
     */
    private synchronized List<Map<String, Object>> mergeNotes(JSONArray serverNotes, String issueId) {
        // LinkedHashMap keeps the local file's order; server notes with new ids are appended at
        // the end. A repeated id keeps its first position and its last value.
        Map<String, JSONObject> notesById = new LinkedHashMap<>();
        JSONArray localNotes = loadNotes();
        for (int i = 0; i < localNotes.length(); i++) {
            JSONObject note = localNotes.optJSONObject(i);
            if (note != null) {
                // optString gives "" when "id" is missing, so all notes without an id share one
                // key and only one of them survives.
                notesById.put(note.optString("id"), note);
            }
        }
        if (serverNotes != null) {
            for (int i = 0; i < serverNotes.length(); i++) {
                JSONObject note = serverNotes.optJSONObject(i);
                if (note != null) {
                    JSONObject local = notesById.get(note.optString("id"));
                    // Only a strictly newer server copy wins: local 100 against server 100 keeps
                    // the local note, server 101 replaces it. A missing updated_at reads as 0.
                    if (local == null || note.optLong("updated_at") > local.optLong("updated_at")) {
                        notesById.put(note.optString("id"), note);
                    }
                }
            }
        }

        JSONArray merged = new JSONArray();
        List<Map<String, Object>> inScope = new ArrayList<>();
        for (JSONObject note : notesById.values()) {
            merged.put(note);
            // Every note goes into the file, but only matching notes are returned; issue ids are
            // compared as strings.
            if (issueId == null || issueId.equals(note.optString("issue_id"))) {
                inScope.add(toMap(note));
            }
        }
        // The whole merged set is written, even for a one-issue sync, so other issues' notes stay
        // in the file.
        saveNotes(merged);
        return inScope;
    }

    private JSONArray loadNotes() {
        File file = ApplicationManager.getInstance().getApplicationContext().getFileStreamPath(LOCAL_NOTES_FILE);
        JSONArray notes = FileHelper.getJsonArrayFromFile(file);
        // When FileHelper gives null, the merge starts from no local notes.
        return notes != null ? notes : new JSONArray();
    }

    private void saveNotes(JSONArray notes) {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // MODE_PRIVATE replaces the file's content. A write failure is only logged; the merged
        // notes are still returned and sent.
        try (FileOutputStream fos = context.openFileOutput(LOCAL_NOTES_FILE, Context.MODE_PRIVATE)) {
            fos.write(notes.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "saveNotes - " + e.getLocalizedMessage());
        }
    }

    // Gson writes maps and lists as JSON, so the notes are sent in that form
    private static Map<String, Object> toMap(JSONObject object) {
        // Keys keep the order the JSONObject iterator yields them in.
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        // The org.json null sentinel becomes a Java null; strings, numbers and booleans pass
        // through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
