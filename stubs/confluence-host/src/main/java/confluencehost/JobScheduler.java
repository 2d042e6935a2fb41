// Stand-in for Confluence (the host): runs the plugins' <job-config> jobs on their schedules.
package confluencehost;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;

/**
 * A job-config's {@code <job key="">} names the plugin component (bean name) that is its
 * {@link JobRunner}; {@code <schedule cron-expression=""/>} or {@code <schedule repeat-interval="ms"/>}
 * says when it runs (the first interval run comes one interval after start). {@link #runNow} runs
 * one at once.
 */
public final class JobScheduler {
    private static final Logger LOG = LoggerFactory.getLogger(JobScheduler.class);

    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * All jobs share this one thread, so a long run delays every other job; the Atlassian
     * scheduler in Confluence runs jobs on a pool of worker threads.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    JobScheduler(Iterable<HostPlugin> plugins) {
        for (HostPlugin plugin : plugins) {
            for (Element jobConfig : plugin.getModules("job-config")) {
                String runnerKey = jobConfig.element("job").attributeValue("key");
                JobRunner runner = plugin.getContext().getBean(runnerKey, JobRunner.class);
                Element schedule = jobConfig.element("schedule");
                jobs.put(jobConfig.attributeValue("key"), new Job(jobConfig.attributeValue("key"), runner,
                        schedule.attributeValue("cron-expression"), schedule.attributeValue("repeat-interval")));
            }
        }
    }

    void start() {
        for (Job job : jobs.values()) {
            if (job.cron != null) {
                scheduleCron(job);
            } else {
                long interval = Long.parseLong(job.repeatInterval);
                executor.scheduleAtFixedRate(() -> run(job), interval, interval, TimeUnit.MILLISECONDS);
            }
            LOG.info("Job {} scheduled ({})", job.key, job.cron != null ? job.cron : "every " + job.repeatInterval + " ms");
        }
    }

    private void scheduleCron(Job job) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = job.cron.next(now);
        executor.schedule(() -> {
            run(job);
            scheduleCron(job);
        }, Duration.between(now, next).toMillis(), TimeUnit.MILLISECONDS);
    }

    void stop() {
        executor.shutdownNow();
    }

    /** The job-config keys. */
    public Set<String> getJobKeys() {
        return jobs.keySet();
    }

    public boolean hasJob(String jobConfigKey) {
        return jobs.containsKey(jobConfigKey);
    }

    /**
     * Runs the job of that job-config key now, in the caller's thread but with no user, as a
     * scheduled run (its runner's response).
     */
    public JobRunnerResponse runNow(String jobConfigKey) {
        Job job = jobs.get(jobConfigKey);
        if (job == null) {
            throw new IllegalArgumentException("No job " + jobConfigKey);
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.reset();
        try {
            return run(job);
        } finally {
            AuthenticatedUserThreadLocal.set(user);
        }
    }

    private JobRunnerResponse run(Job job) {
        try {
            JobRunnerResponse response = job.runner.runJob(new JobRunnerRequest(false));
            LOG.info("Job {}: {}", job.key, response);
            return response;
        } catch (RuntimeException e) {
            LOG.error("Job " + job.key + " failed", e);
            return JobRunnerResponse.aborted(String.valueOf(e));
        }
    }

    private static final class Job {
        final String key;
        final JobRunner runner;
        final CronExpression cron;
        final String repeatInterval;

        Job(String key, JobRunner runner, String cron, String repeatInterval) {
            this.key = key;
            this.runner = runner;
            // Spring's CronExpression takes exactly six fields, so a Quartz-style expression with
            // the optional seventh (year) field, which Confluence's scheduler accepts, throws here
            // while the scheduler is being built.
            this.cron = cron == null ? null : CronExpression.parse(cron);
            this.repeatInterval = repeatInterval;
        }
    }
}
