// Stand-in for Confluence's API: the outcome of a job run.
package com.atlassian.scheduler;

public final class JobRunnerResponse {

    /**
     * Only two outcomes exist here, unlike atlassian-scheduler, whose RunOutcome also has
     * UNAVAILABLE and FAILED.
     */
    public enum RunOutcome { SUCCESS, ABORTED }

    private final RunOutcome runOutcome;
    private final String message;

    private JobRunnerResponse(RunOutcome runOutcome, String message) {
        this.runOutcome = runOutcome;
        this.message = message;
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(RunOutcome.SUCCESS, message);
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse(RunOutcome.ABORTED, message);
    }

    public RunOutcome getRunOutcome() {
        return runOutcome;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return runOutcome + ": " + message;
    }
}
