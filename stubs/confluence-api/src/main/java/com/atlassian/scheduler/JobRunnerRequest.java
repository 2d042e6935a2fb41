// Stand-in for Confluence's API: one run of a scheduled job.
package com.atlassian.scheduler;

public class JobRunnerRequest {

    private final boolean cancellationRequested;

    public JobRunnerRequest(boolean cancellationRequested) {
        this.cancellationRequested = cancellationRequested;
    }

    public boolean isCancellationRequested() {
        return cancellationRequested;
    }
}
