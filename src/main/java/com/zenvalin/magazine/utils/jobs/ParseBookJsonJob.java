/*
 * Runs on the job queue: onRun asks the issue to load its book and posts either a complete or an
 * error event on the default EventBus. Subscribers to those two event types receive the outcome.
 */
package com.zenvalin.magazine.utils.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.zenvalin.magazine.models.Book;
import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.utils.events.ParseBookJsonCompleteEvent;
import com.zenvalin.magazine.utils.events.ParseBookJsonErrorEvent;

import java.io.IOException;

import org.json.JSONException;

import de.greenrobot.event.EventBus;

/**
 * Reads the book.json of a downloaded issue into a Book and posts the result.
 */
public class ParseBookJsonJob extends Job {
    private static final int PRIORITY = 1;

    private final Issue issue;

    public ParseBookJsonJob(Issue issue) {
        super(new Params(PRIORITY));
        this.issue = issue;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        try {
            // Only IOException and JSONException become an error event; any other throwable leaves
            // onRun.
            Book book = issue.loadBook();
            EventBus.getDefault().post(new ParseBookJsonCompleteEvent(book, issue));
        } catch (IOException | JSONException e) {
            EventBus.getDefault().post(new ParseBookJsonErrorEvent(issue));
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Returning false means a failed run is not retried.
        return false;
    }
}
