package com.zenvalin.magazine.utils.events;

/**
 * Posted when the server refused a purchase or could not be reached.
 */
public class PurchaseVerifyErrorEvent {

    private final Throwable throwable;

    public PurchaseVerifyErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
