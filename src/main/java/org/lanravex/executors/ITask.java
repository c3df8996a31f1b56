/*
 * Contract TaskService relies on: run the work, or flag it so it is skipped.
 */
package org.lanravex.executors;

public interface ITask {

    void run();

    void stopTask();
}
