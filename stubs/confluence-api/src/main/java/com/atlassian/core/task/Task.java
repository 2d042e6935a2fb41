// Stand-in for Confluence's API: a unit of work put on a task queue.
package com.atlassian.core.task;

public interface Task {

    void execute() throws Exception;
}
