/*
 * Scheduled job that hands each run to ProcessorRunner.runDecrease and then reports success. It
 * does not check for cancellation, and if runDecrease throws, the exception leaves the method
 * before any response is returned.
 */
package io.syratix.confluence.addons.awards.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import io.syratix.confluence.addons.awards.services.ProcessorRunner;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class AwardsDecreaseJob implements JobRunner {

	private final ProcessorRunner processorRunner;

	@Inject
	public AwardsDecreaseJob(ProcessorRunner processorRunner) {
		this.processorRunner = processorRunner;
	}

	@Nullable
	@Override
	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
		processorRunner.runDecrease();

		return JobRunnerResponse.success("Successfully executed Job named AwardsDecreaseJob");
	}
}
