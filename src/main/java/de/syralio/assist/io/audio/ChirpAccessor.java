/*
 * Static getters that read ChirpTone's package-visible final fields directly; there are no setters
 * because those fields are final.
 */
package de.syralio.assist.io.audio;

public class ChirpAccessor {
    public static double getPulseDuration(ChirpTone signal) {
        return signal.pulseDuration;
    }

    public static double getInitialFrequency(ChirpTone signal) {
        return signal.initialFrequency;
    }

    public static double getFinalFrequency(ChirpTone signal) {
        return signal.finalFrequency;
    }

    public static long getInterval(ChirpTone signal) {
        return signal.interval;
    }
}
