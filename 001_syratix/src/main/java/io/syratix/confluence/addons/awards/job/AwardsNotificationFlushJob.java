/*
 * Scheduled job whose run has KarmaNotificationManager flush the pending karma notifications and
 * then reports success. It makes no cancellation check, and if the flush throws, the exception
 * propagates instead of a success response being returned.
 */
package io.syratix.confluence.addons.awards.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import io.syratix.confluence.addons.awards.services.KarmaNotificationManager;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class AwardsNotificationFlushJob implements JobRunner {

	private final KarmaNotificationManager karmaNotificationManager;

	@Inject
	public AwardsNotificationFlushJob(KarmaNotificationManager karmaNotificationManager) {
		this.karmaNotificationManager = karmaNotificationManager;
	}

	@Nullable
	@Override
	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
		this.karmaNotificationManager.flushKarmaNotifications();
		return JobRunnerResponse.success("Successfully executed Job named AwardsNotificationFlushJob");
	}
}
