/*
 * Task that sends the "PBI" notification to the given Observable's observers when run, unless
 * stopTask() was called before run() began.
 */
package org.lanravex.executors;

import java.util.Observable;

public class ProgressEndTask extends Thread implements ITask {

    private volatile boolean stopTask;
    private Observable observable;

    public ProgressEndTask(Observable observable) {
        this.observable = observable;
    }

    @Override
    public void run() {
        if (!(stopTask)) {
            observable.notifyObservers("PBI");
        }
    }

    @Override
    public void stopTask() {
        stopTask = true;
    }

}
