/*
 * Runs a background watchdog thread that wakes every 10 seconds. When no response was recorded for
 * the past period, it sends a ping through PingRpc on a two-thread scheduled executor. start
 * spawns the thread; stop interrupts it and waits up to 10 ms for it to end. The responded flag
 * starts true, so the first cycle skips the ping. Within this class the loop only ever writes
 * false to it, so every later cycle pings, each with a callback that ignores results and errors.
 */
package de.syralio.assist.io.utils;

import android.content.Context;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Ping;
import de.syralio.assist.io.callbacks.PingListener;
import de.syralio.assist.io.net.rpc.PingRpc;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PingScheduler {
  ScheduledExecutorService scheduler;
  private Context context;
  private int senderGUID = 0;
  private final int intervalMillis = 10000;
  private Object lock = new Object();
  Watchdog watchdog;
  Thread pollThread;
  private PingRpc pingRpc;
  private Configuration configuration;


  private boolean alive = false;



  public PingScheduler(Configuration configuration, Context context) {
    this.context = context;
    this.configuration = configuration;
    // Two core threads let two scheduled pings run at the same time.
    scheduler = new ScheduledThreadPoolExecutor(2);
    // The watchdog timeout and the loop's sleep both use the same 10000 ms value.
    watchdog = new Watchdog(intervalMillis);
  }

  public void start() {
    setAlive(true);
    // The watchdog and its loop object are shared by every start, so the responded flag carries
    // over from a stop to the next start.
    pollThread = new Thread(watchdog.loop);
    pollThread.start();
  }

  public void stop() {
    if (pollThread != null) {
      try {
        // An interrupt during the sleep wakes the loop, which then leaves on its next interrupted
        // check. join returns after at most 10 ms even if the thread has not finished.
        pollThread.interrupt();
        pollThread.join(10);
        pollThread = null;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    setAlive(false);
  }

  private void setAlive(boolean alive) {
    synchronized (lock) {
      this.alive = alive;
    }
  }

  public void ping(){
    // Fires immediately with a callback that discards both the result and any error.
    schedulePing(0, createNoopCallback());
  }

  public void schedulePing(long initialDelayMs, PingListener pingCallback) {
    // Each call replaces pingRpc; the sender id stays 0 because nothing here changes it.
    pingRpc = new PingRpc(configuration, senderGUID, pingCallback, context);
    scheduler.schedule(
        pingRpc,
        initialDelayMs,
        TimeUnit.MILLISECONDS);
  }

  private PingListener createNoopCallback() {
    return new PingListener(){
      @Override
      public void onPing(Ping ping) {
        // Do nothing
      }

      @Override
      public void onError(Exception e) {

      }
    };
  }

  private class Watchdog {
    private Object lock = new Object();
    public WatchdogLoop loop = new WatchdogLoop();
    private boolean responded = true;
    private int timeoutMillis;

    public Watchdog(int timeoutMillis) {
      this.timeoutMillis = timeoutMillis;
    }

    public void setResponded(boolean responded) {
      synchronized (lock) {
        this.responded = responded;
      }
    }

    public boolean hasResponded() {
      synchronized (lock) {
        return this.responded;
      }
    }

    private class WatchdogLoop implements Runnable {

      @Override
      public void run() {
        // Thread.interrupted clears the flag, so the catch below must re-interrupt for this check
        // to see it and end the loop.
        while (!Thread.interrupted()) {
          try {
            if(!hasResponded() ){
              ping();
            }
            // Cleared after each check: a ping goes out next cycle unless something sets the flag
            // true within the sleep.
            setResponded(false);
            Thread.sleep(intervalMillis);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }

        }
      }
    }
  }
}
