/*
 * Scheduled job that recalculates karma scores and fires the leader award event for each time
 * frame whose leader changed. Inside one transaction it first records the current leader for every
 * TimeFrame, then calls KarmaScoreManager.calculateUserScore. Only when that returns true does it
 * read the leaders again and compare user keys. For each frame with a different leader, it builds
 * a ProcessorParameter from the frame's awards event and passes it with the new leader to
 * ProcessorRunner.run.
 */
package io.syratix.confluence.addons.awards.job;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.TimeFrame;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;
import io.syratix.confluence.addons.awards.services.ProcessorRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class AwardsScoreCalculationJob implements JobRunner {
    private final KarmaScoreManager karmaScoreManager;
    private final TransactionTemplate transactionTemplate;
    private final ProcessorRunner processorRunner;


    @Inject
    public AwardsScoreCalculationJob(KarmaScoreManager karmaScoreManager, @ComponentImport TransactionTemplate transactionTemplate, ProcessorRunner processorRunner) {
        this.karmaScoreManager = karmaScoreManager;
        this.transactionTemplate = transactionTemplate;
        this.processorRunner = processorRunner;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Cancellation is honored only before any work starts; once the transaction begins, the
        // run goes to completion.
        if (jobRunnerRequest.isCancellationRequested()) {
            return JobRunnerResponse.aborted("Job cancelled.");
        }

        transactionTemplate.execute(() -> {

            // The snapshot must be taken before calculateUserScore, because the comparison below
            // needs the leaders as they were before the scores changed.
            Map<TimeFrame, KarmaUserProfile> karmaLeadersBeforeCalculation = new HashMap<>();
            Arrays.stream(TimeFrame.values()).forEach(timeFrame -> karmaLeadersBeforeCalculation.put(timeFrame, karmaScoreManager.getKarmaLeader(timeFrame)));

            // A false result skips the leader comparison, so no award event fires on this run.
            boolean calculateUserScore = karmaScoreManager.calculateUserScore();

            if (calculateUserScore) {
                Arrays.stream(TimeFrame.values()).forEach(timeFrame -> {
                    KarmaUserProfile karmaLeader = karmaScoreManager.getKarmaLeader(timeFrame);
                    if (karmaLeader != null) {
                        if (karmaLeadersBeforeCalculation.containsKey(timeFrame)) {
                            // Leader before score calculation
                            KarmaUserProfile karmaLeaderBeforeCalculation = karmaLeadersBeforeCalculation.get(timeFrame);
                            // The event fires only when both leaders exist and their user keys
                            // differ; for example, user A before and user B after runs the
                            // processor for B, while A before and A after, or no earlier leader,
                            // fires nothing.
                            if (karmaLeaderBeforeCalculation != null && !karmaLeader.getUserKey().equals(karmaLeaderBeforeCalculation.getUserKey())) {
                                processorRunner.run(new ProcessorParameter(timeFrame.getAwardsEvent()), karmaLeader);
                            }
                        } else {
                            // No leader before score calculation
                            processorRunner.run(new ProcessorParameter(timeFrame.getAwardsEvent()), karmaLeader);
                        }
                    }
                });
            }
            // The job needs no value from the transaction, so the callback returns null.
            return null;
        });

        return JobRunnerResponse.success("Successfully executed Job named AwardsScoreCalculationJob");
    }
}
