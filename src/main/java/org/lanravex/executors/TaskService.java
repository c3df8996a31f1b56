/*
 * Runs submitted tasks one after another on one background thread, in submission order, and keeps
 * them so stopCurrentTasks() can flag every task submitted since the last stop.
 */
package org.lanravex.executors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskService {

    private List<ITask> tasks = new ArrayList<ITask>();
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * newTask must also implement ITask, or the cast throws ClassCastException before anything is
     * queued.
     */
    public void submitTask(Thread newTask) {
        tasks.add((ITask) newTask);
        // The executor calls the Thread's run() on its own worker thread; the Thread object itself
        // is never started.
        executorService.submit(newTask);
    }

    public void stopCurrentTasks() {
        for (ITask task : tasks) {
            task.stopTask();
        }
        tasks.clear();
    }
}
