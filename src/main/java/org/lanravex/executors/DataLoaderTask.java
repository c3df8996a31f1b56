/*
 * Wraps an ILoadData so the task service can run its loadData() once; a stopTask() call made
 * before run() starts skips the load.
 */
package org.lanravex.executors;

public class DataLoaderTask extends Thread implements ITask {

    private volatile boolean stopTask;
    private ILoadData dataObject;

    public DataLoaderTask(ILoadData task) {
        dataObject = task;
    }

    @Override
    public void run() {
        if (!(stopTask)) {
            dataObject.loadData();
        }
    }

    @Override
    public void stopTask() {
        stopTask = true;
    }

}
