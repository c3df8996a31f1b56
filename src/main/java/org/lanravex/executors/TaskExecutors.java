/*
 * Factory giving each caller a new TaskService with its own single worker thread.
 */
package org.lanravex.executors;

public class TaskExecutors {

    public static TaskService newTasksExecutor() {
        return new TaskService();

    }
}
