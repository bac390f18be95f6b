package com.zenvalin.magazine.utils.events;

/**
 * Posted when the server has verified a purchase.
 */
public class PurchaseVerifyCompleteEvent {
}
