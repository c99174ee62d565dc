/*
 * Each method reads or writes one AudioSignalImpl field directly, so it depends on those fields
 * being visible within this package; interval, initial and final frequency and pulse duration have
 * getters but no setters.
 */
package de.syralio.assist.io.audio;

/**
 * Static accessors for the fields of the AudioSignalImpl class.
 *
 */
public class AudioSignalAccessor {
    /**
     * Interval is a double here, whereas ChirpAccessor returns a ChirpTone interval as a long.
     */
    public static double getInterval(AudioSignalImpl signal) {
        return signal.interval;
    }

    public static int getMinBufferSize(AudioSignalImpl signal) {
        return signal.minBufferSize;
    }

    public static boolean isInitialized(AudioSignalImpl signal) {
        return signal.isInitialized;
    }

    public static String getBitsequence(AudioSignalImpl signal) {
        return signal.bitsequence;
    }

    public static double getInitialFrequency(AudioSignalImpl signal) {
        return signal.initialFrequency;
    }

    public static double getFrequencyGoldcode(AudioSignalImpl signal) {
        return signal.frequencyGoldcode;
    }

    public static double getOffsetGoldcode(AudioSignalImpl signal) {
        return signal.offsetGoldcode;
    }

    public static double getPulseDuration(AudioSignalImpl signal) {
        return signal.pulseDuration;
    }

    public static double getFinalFrequency(AudioSignalImpl signal) {
        return signal.finalFrequency;
    }

    public static int getPhaseIntermediate(AudioSignalImpl signal) {
        return signal.phaseIntermediate;
    }

    public static boolean isGoldcodesEnabled(AudioSignalImpl signal) {
        return signal.goldcodesEnabled;
    }

    public static int getPhasePerBit(AudioSignalImpl signal) {
        return signal.phasePerBit;
    }

    /**
     * Setters only assign the field; no method of the signal runs, so values derived from it are
     * not recomputed here.
     */
    public static void setMinBufferSize(AudioSignalImpl signal, int size) {
        signal.minBufferSize = size;
    }

    public static void setInitialized(AudioSignalImpl signal, boolean isInitialized) {
        signal.isInitialized = isInitialized;
    }

    /**
     * The string is stored as given; no check of its characters happens here.
     */
    public static void setBitsequence(AudioSignalImpl signal, String bitsequence) {
        signal.bitsequence = bitsequence;
    }

    public static void setFrequencyGoldcode(AudioSignalImpl signal, double frequencyGoldcode) {
        signal.frequencyGoldcode = frequencyGoldcode;
    }

    public static void setOffsetGoldcode(AudioSignalImpl signal, double offsetGoldcode) {
        signal.offsetGoldcode = offsetGoldcode;
    }

    public static void setPhaseIntermediate(AudioSignalImpl signal, int phaseIntermediate) {
        signal.phaseIntermediate = phaseIntermediate;
    }

    public static void setGoldcodesEnabled(AudioSignalImpl signal, boolean goldcodesEnabled) {
        signal.goldcodesEnabled = goldcodesEnabled;
    }

    public static void setPhasePerBit(AudioSignalImpl signal, int phasePerBit) {
        signal.phasePerBit = phasePerBit;
    }

}
