/*
 * Static converters between React Native bridge maps and arrays and org.json objects and arrays,
 * in both directions. Nested maps and arrays are converted recursively. A null input gives an
 * empty result. In the bridge-to-JSON direction, a value whose put throws is logged and left out.
 */
package com.zenvalin.react;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenvalin.magazine.models.Issue;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactUtil {

	private static final String TAG = "ReactUtil";

	// issues as sent to JS, one map per issue
	public static WritableArray modelListToArray(List<Issue> issues) {
		// A null list gives an empty array instead of failing.
		WritableArray array = Arguments.createArray();
		if (issues != null) {
			for (Issue issue : issues) {
				array.pushMap(issue.toWritableMap());
			}
		}
		return array;
	}

	public static JSONObject convertMapToJson(ReadableMap readableMap) {
		JSONObject object = new JSONObject();
		if (readableMap == null) {
			return object;
		}
		ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
		while (iterator.hasNextKey()) {
			String key = iterator.nextKey();
			try {
				// Each key is dispatched on its bridge type; a JSONException on one key drops only
				// that key.
				switch (readableMap.getType(key)) {
					case Null:
						object.put(key, JSONObject.NULL);
						break;
					case Boolean:
						object.put(key, readableMap.getBoolean(key));
						break;
					case Number:
						// Every bridge number is read as a double, so 3 arrives in the JSON as
						// 3.0; a NaN or infinite value makes put throw and the key is dropped.
						object.put(key, readableMap.getDouble(key));
						break;
					case String:
						object.put(key, readableMap.getString(key));
						break;
					case Map:
						object.put(key, convertMapToJson(readableMap.getMap(key)));
						break;
					case Array:
						object.put(key, convertArrayToJson(readableMap.getArray(key)));
						break;
				}
			} catch (JSONException e) {
				Log.e(TAG, "convertMapToJson - " + e.getLocalizedMessage());
			}
		}
		return object;
	}

	public static JSONArray convertArrayToJson(ReadableArray readableArray) {
		JSONArray array = new JSONArray();
		if (readableArray == null) {
			return array;
		}
		for (int i = 0; i < readableArray.size(); i++) {
			try {
				// A failing element is skipped rather than written as null, so later elements move
				// down one index.
				switch (readableArray.getType(i)) {
					case Null:
						array.put(JSONObject.NULL);
						break;
					case Boolean:
						array.put(readableArray.getBoolean(i));
						break;
					case Number:
						array.put(readableArray.getDouble(i));
						break;
					case String:
						array.put(readableArray.getString(i));
						break;
					case Map:
						array.put(convertMapToJson(readableArray.getMap(i)));
						break;
					case Array:
						array.put(convertArrayToJson(readableArray.getArray(i)));
						break;
				}
			} catch (JSONException e) {
				Log.e(TAG, "convertArrayToJson - " + e.getLocalizedMessage());
			}
		}
		return array;
	}

	public static WritableMap convertJsonObjectToMap(JSONObject jsonObject) {
		WritableMap map = Arguments.createMap();
		if (jsonObject == null) {
			return map;
		}
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// opt returns null for an absent key and JSONObject.NULL for a JSON null; both end in
			// putNull.
			Object value = jsonObject.opt(key);
			if (value instanceof JSONObject) {
				map.putMap(key, convertJsonObjectToMap((JSONObject) value));
			} else if (value instanceof JSONArray) {
				map.putArray(key, convertJsonArrayToArray((JSONArray) value));
			} else if (value instanceof Boolean) {
				map.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				map.putInt(key, (Integer) value);
			} else if (value instanceof Number) {
				map.putDouble(key, ((Number) value).doubleValue());
			} else if (value instanceof String) {
				map.putString(key, (String) value);
			} else {
				map.putNull(key);
			}
		}
		return map;
	}

	public static WritableArray convertJsonArrayToArray(JSONArray jsonArray) {
		WritableArray array = Arguments.createArray();
		if (jsonArray == null) {
			return array;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			// The same type order as convertJsonObjectToMap, applied to each element.
			Object value = jsonArray.opt(i);
			if (value instanceof JSONObject) {
				array.pushMap(convertJsonObjectToMap((JSONObject) value));
			} else if (value instanceof JSONArray) {
				array.pushArray(convertJsonArrayToArray((JSONArray) value));
			} else if (value instanceof Boolean) {
				array.pushBoolean((Boolean) value);
			} else if (value instanceof Integer) {
				array.pushInt((Integer) value);
			} else if (value instanceof Number) {
				array.pushDouble(((Number) value).doubleValue());
			} else if (value instanceof String) {
				array.pushString((String) value);
			} else {
				array.pushNull();
			}
		}
		return array;
	}
}
