/*
 * Rate-limits logging: doLog answers true at most once per interval, storing the clock time
 * whenever it does.
 */
package de.syralio.assist.io.net.rpc.utils;

@Deprecated
public class LogInterval {
    /**
     * Starting at Long.MIN_VALUE makes the first doLog call true, because MIN_VALUE plus a
     * positive interval stays far below the clock.
     */
    long lastLogTime = Long.MIN_VALUE;
    public final String tag;
    int intervalInMillis;

    public LogInterval(String tag, int intervalInMillis) {
        this.tag = tag;
        this.intervalInMillis = intervalInMillis;
    }

    public boolean doLog() {
        boolean doLog = false;
        if (System.currentTimeMillis() >= lastLogTime + intervalInMillis) {
            lastLogTime = System.currentTimeMillis();
            doLog = true;
        }

        return doLog;
    }
}
