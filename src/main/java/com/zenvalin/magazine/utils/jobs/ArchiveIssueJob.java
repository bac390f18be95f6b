package com.zenvalin.magazine.utils.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.zenvalin.magazine.models.Issue;

/**
 * Removes the downloaded files of an issue, then tells the issue's listener on the main thread.
 */
public class ArchiveIssueJob extends Job {
    private static final int PRIORITY = 1;

    private final Issue issue;

    public ArchiveIssueJob(Issue issue) {
        super(new Params(PRIORITY));
        this.issue = issue;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        issue.deleteIssueFiles();
        issue.sendDeleteEvent();
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
