package de.syralio.assist.io.audio;

/**
 * Phase, in cycles, of a sine of fixed frequency started at a given time and phase.
 */
public class SineOscillator {

    private double startTime = 0.0;
    private double startPhase = 0.0;
    private double frequency = 0.0;

    public void start(double startTime, double startPhase, double frequency) {
        this.startTime = startTime;
        this.startPhase = startPhase;
        this.frequency = frequency;
    }

    public double valueAt(double time) {
        // The phase is never wrapped. With time in seconds, start phase 0.25 and 1000 Hz give 2.25
        // cycles 2 ms later.
        return startPhase + frequency * (time - startTime);
    }

}
