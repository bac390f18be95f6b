// Stand-in for React Native's com.facebook.react.bridge.JavaOnlyMap, also playing the native maps that
// Arguments.createMap hands out: a real map (LinkedHashMap, insertion order) behind ReadableMap/WritableMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements ReadableMap, WritableMap {

    private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

    public static JavaOnlyMap deepClone(ReadableMap map) {
        JavaOnlyMap res = new JavaOnlyMap();
        ReadableMapKeySetIterator iter = map.keySetIterator();
        while (iter.hasNextKey()) {
            String key = iter.nextKey();
            // Reads the backing map directly, so a map of any other ReadableMap class throws
            // ClassCastException; React Native's deepClone reads through the ReadableMap methods.
            Object value = ((JavaOnlyMap) map).mBackingMap.get(key);
            if (value instanceof ReadableMap) {
                value = deepClone((ReadableMap) value);
            } else if (value instanceof ReadableArray) {
                value = JavaOnlyArray.deepClone((ReadableArray) value);
            }
            res.mBackingMap.put(key, value);
        }
        return res;
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        } else if (value instanceof ReadableArray) {
            return ReadableType.Array;
        }
        throw new IllegalArgumentException("Invalid value " + value + " for key contained in JavaOnlyMap");
    }

    private Object value(String name) {
        // A missing key throws NoSuchKeyException for every getter and getType here; React
        // Native's JavaOnlyMap reads the backing map directly, so there a missing key gives null,
        // or a NullPointerException when unboxed.
        if (!mBackingMap.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return mBackingMap.get(name);
    }

    @Override
    public boolean hasKey(String name) {
        return mBackingMap.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mBackingMap.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) value(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) value(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) value(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) value(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) value(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) value(name);
    }

    @Override
    public ReadableType getType(String name) {
        return typeOf(value(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        return new ReadableMapKeySetIterator() {
            final Iterator<String> mIterator = mBackingMap.keySet().iterator();

            @Override
            public boolean hasNextKey() {
                return mIterator.hasNext();
            }

            @Override
            public String nextKey() {
                return mIterator.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> hashMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ReadableMap) {
                value = ((ReadableMap) value).toHashMap();
            } else if (value instanceof ReadableArray) {
                value = ((ReadableArray) value).toArrayList();
            }
            hashMap.put(entry.getKey(), value);
        }
        return hashMap;
    }

    @Override
    public void putNull(String key) {
        mBackingMap.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        mBackingMap.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JavaOnlyMap && mBackingMap.equals(((JavaOnlyMap) o).mBackingMap);
    }

    @Override
    public int hashCode() {
        return mBackingMap.hashCode();
    }

    @Override
    public String toString() {
        return mBackingMap.toString();
    }
}
