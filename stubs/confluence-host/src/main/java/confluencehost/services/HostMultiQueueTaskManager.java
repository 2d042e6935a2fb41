// Stand-in for Confluence (the host): the task queues (the "mail" queue among them).
package confluencehost.services;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task runs as soon as it is added, in the caller's thread; a failure is logged. A mail task
 * sends its ConfluenceMailQueueItem, which lands in the outbox (see HostMailOutbox).
 */
@Named("multiQueueTaskManager")
public class HostMultiQueueTaskManager implements MultiQueueTaskManager {
    private static final Logger LOG = LoggerFactory.getLogger(HostMultiQueueTaskManager.class);

    @Override
    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            LOG.error("Task of queue " + queueName + " failed", e);
        }
    }
}
