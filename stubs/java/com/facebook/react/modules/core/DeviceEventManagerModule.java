// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule and its JS module
// RCTDeviceEventEmitter. No JS engine runs here, so the emitter keeps every event sent to JS, in order, with a
// snapshot of its payload, for a run or a test to read (getEmittedEvents).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }

    /** One event sent to JS: its name and its payload as it was when sent. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private static final List<Event> sEmittedEvents = new ArrayList<>();

    /** The emitter ReactContext.getJSModule hands out. */
    public static final RCTDeviceEventEmitter EMITTER = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            // a map or array goes to JS as it is now: later changes on the native side don't reach it
            if (data instanceof ReadableMap) {
                data = JavaOnlyMap.deepClone((ReadableMap) data);
            } else if (data instanceof ReadableArray) {
                data = JavaOnlyArray.deepClone((ReadableArray) data);
            }
            synchronized (sEmittedEvents) {
                sEmittedEvents.add(new Event(eventName, data));
            }
        }
    };

    public static List<Event> getEmittedEvents() {
        synchronized (sEmittedEvents) {
            return new ArrayList<>(sEmittedEvents);
        }
    }

    public static void clearEmittedEvents() {
        synchronized (sEmittedEvents) {
            sEmittedEvents.clear();
        }
    }
}
