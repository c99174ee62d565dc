package de.syralio.assist.utils;

import android.util.Log;

import de.syralio.assist.LocatingServiceSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The signal collector
 */
public class RssiCollector {

    /**
     * Scheduler of the rssi
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Future of the running sampling task, kept so restart can cancel it.
     */
    private ScheduledFuture<?> scheduledTask = null;

    private BatchListener listener = null;

    private long lastSendTime = -1;

    /**
     * RSSI Map
     */
    private HashMap<String,ArrayList<Short>> rssiMap = new HashMap<>();

    public RssiCollector() {
    }

    /**
     * Start collecting the signal
     */
    public void start(){
        // Single thread so batches are delivered one after another.
        if(executor == null) {
            executor = new ScheduledThreadPoolExecutor(1);
        }
        // First batch fires at once, then every interval milliseconds from the BLE settings.
        scheduledTask = executor.scheduleAtFixedRate(
                createSampleTask(),
                0L,
                LocatingServiceSettings.getInstance().getBleSettings().getInterval(),
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * stop collecting the signal
     */
    public void shutdown() {
        // Throws if start was never called, because executor is then null.
        executor.shutdownNow();
        executor = null;
    }

    /**
     * Cancels the scheduled sampling task and schedules it again.
     */
    public void restart() {
        if (scheduledTask != null) {
            // Cancels with interrupt; the executor itself is kept and reused by start.
            scheduledTask.cancel(true);
        }
        start();
    }

    /**
     * Creates the task that hands the collected samples to the listener
     * @return
     */
    private Runnable createSampleTask() {
        // Batches are delivered only while a listener is set; otherwise samples keep piling up.
        return new Runnable() {
            @Override
            public void run() {
                // pass the collected samples to the listener and start a new batch
                if(listener != null) {
                    // The listener gets the live map, which is cleared right after, so it must not
                    // keep a reference to it. addSample waits meanwhile.
                    synchronized (RssiCollector.this) {
                        listener.onBatch(rssiMap);
                        rssiMap.clear();
                    }
                }
            }
        };
    }

    /**
     * Interface onbatch response
     */
    public interface BatchListener {
        void onBatch(HashMap<String, ArrayList<Short>> buffer);
    }

    /**
     * Set a on result listener
     * @param listener
     */
    public void setListener(BatchListener listener) {
        this.listener = listener;
    }

    /**
     * Add the signal
     * @param address
     * @param rssi
     */
    public synchronized void addSample(String address, int rssi) {

        // Samples outside -127 to 20 are dropped, which also keeps the cast to short lossless.
        if(rssi < -127 || rssi > 20) return;

        ArrayList<Short> bucket = null;
        // Removing and putting back gives the same result as updating the list in place.
        if(rssiMap.containsKey(address)) {
            bucket = rssiMap.remove(address);
        }

        if(bucket == null) {
            bucket = new ArrayList<>();
        }
        bucket.add((short) rssi);

        rssiMap.put(address, bucket);

        // Only throttles a log line to once a second; batching is driven by the scheduled task.
        final long currentTimeMillis = System.currentTimeMillis();
        if(lastSendTime == -1) {
            lastSendTime = currentTimeMillis;
        }
        if(currentTimeMillis - lastSendTime >= 1000) {
            Log.v("FC11 BLE", "Send data");
            lastSendTime = currentTimeMillis;
        }
    }
}
