package com.zenvalin.magazine.utils.events;

/**
 * Posted when the reader signs in, signs up, updates the profile or signs out.
 */
public class UserSessionChangedEvent {
}
