/*
 * Calls getReceiverLocations on the given LocatingServiceControl over and over on a single
 * background thread. The constructor prepares the executor and the task, and Start schedules it
 * and returns the poller so the call can be chained.
 */
package de.syralio.assist.android.ui.activity.utils;

import de.syralio.assist.LocatingServiceControl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReceiverPoller {
    LocatingServiceControl control;
    ScheduledExecutorService executorService;
    ReceiverRunnable runnable;

    public ReceiverPoller(LocatingServiceControl control) {
        this.control = control;
        executorService = Executors.newScheduledThreadPool(1);
        runnable = new ReceiverRunnable();
    }

    public ReceiverPoller Start(long delay, long period, TimeUnit timeUnit) {
        // Each run discards what getReceiverLocations returns. A later run waits if an earlier one
        // is still busy.
        executorService.scheduleAtFixedRate(runnable,delay,period,timeUnit);
        return this;
    }

    private class ReceiverRunnable implements Runnable {

        @Override
        public void run() {
            control.getReceiverLocations();
        }
    }

}
