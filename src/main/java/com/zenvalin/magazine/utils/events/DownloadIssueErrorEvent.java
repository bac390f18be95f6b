package com.zenvalin.magazine.utils.events;

/**
 * Posted when downloading or unpacking an issue failed.
 */
public class DownloadIssueErrorEvent {

    private final Throwable throwable;

    public DownloadIssueErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
