/*
 * Scheduled job whose run calls KarmaHistoryManager.storeKarmaToHistory and then reports success.
 * No cancellation check is made, and if the store call throws, the exception propagates instead of
 * a success response being returned.
 */
package io.syratix.confluence.addons.awards.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import io.syratix.confluence.addons.awards.services.KarmaHistoryManager;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class AwardsHistoryAggregatorJob implements JobRunner {

	private final KarmaHistoryManager karmaHistoryManager;

	@Inject
	public AwardsHistoryAggregatorJob(KarmaHistoryManager karmaHistoryManager) {
		this.karmaHistoryManager = karmaHistoryManager;
	}

	@Nullable
	@Override
	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
		karmaHistoryManager.storeKarmaToHistory();
		return JobRunnerResponse.success("Successfully executed Job named AwardsHistoryAggregatorJob");
	}
}
