// Stand-in for Confluence's API: named task queues (such as the mail queue).
package com.atlassian.core.task;

public interface MultiQueueTaskManager {

    void addTask(String queueName, Task task);
}
