// Stand-in for push delivery by Firebase Cloud Messaging (the messaging service behind Countly's CountlyPush),
// which can't be had here: hands a push's data to the app as the messaging service's onMessageReceived would.
package com.google.firebase.messaging.standin;

import com.zenvalin.magazine.managers.PushNotificationManager;

import java.util.Map;

public class PushDeliveryStandIn {

    public static void deliver(Map<String, String> data) {
        PushNotificationManager.getInstance().onMessageReceived(data);
    }
}
