package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.utils.events.PushNotificationEvent;

import java.util.Map;

import de.greenrobot.event.EventBus;

import ly.count.android.sdk.messaging.CountlyPush;

/**
 * Holds the opened push until the shelf has handled it (ShelfActivity reads and clears message).
 */
public class PushNotificationManager {

    private static final PushNotificationManager ourInstance = new PushNotificationManager();

    public CountlyPush.Message message;

    public static PushNotificationManager getInstance() {
        return ourInstance;
    }

    private PushNotificationManager() {
    }

    /**
     * Called with the data of an opened push. Data that is not a Countly message is ignored.
     */
    public void onMessageReceived(Map<String, String> data) {
        CountlyPush.Message decoded = CountlyPush.decodeMessage(data);
        if (decoded != null) {
            message = decoded;
            EventBus.getDefault().post(new PushNotificationEvent());
        }
    }
}
