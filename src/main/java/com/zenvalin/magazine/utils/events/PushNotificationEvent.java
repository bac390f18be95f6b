package com.zenvalin.magazine.utils.events;

/**
 * Posted when an opened push message waits in PushNotificationManager.
 */
public class PushNotificationEvent {
}
