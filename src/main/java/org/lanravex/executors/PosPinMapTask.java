/*
 * Task that, unless stopped before it starts, calls updateDPointZ() on the shared MapSurface and
 * then notifies its observers with "DOR", in that order.
 */
package org.lanravex.executors;

import org.lanravex.objects.MapSurface;

public class PosPinMapTask extends Thread implements ITask {

    private volatile boolean stopTask;
    private MapSurface mapSurface;

    public PosPinMapTask(MapSurface mapSurface) {
        this.mapSurface = mapSurface;
    }

    @Override
    public void run() {
        if (!(stopTask)) {
            mapSurface.updateDPointZ();
            mapSurface.notifyObservers("DOR");
        }
    }

    @Override
    public void stopTask() {
        stopTask = true;
    }

}
