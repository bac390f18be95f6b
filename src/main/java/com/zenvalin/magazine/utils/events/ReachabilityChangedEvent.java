package com.zenvalin.magazine.utils.events;

/**
 * Posted after every connectivity change or check; subscribers read the state themselves.
 */
public class ReachabilityChangedEvent {
}
