package de.syralio.assist.io.audio;

/**
 * Stateless chirp generator; unlike ChirpTone, lengths are in seconds and the rate is passed in.
 */
public class ToneGenerator {
    /**
     * Generate a chirp (frequency sweep) of the given length.
     *
     * @param startFrequency Initial frequency of the sweep in Hz.
     * @param endFrequency   Final frequency of the sweep in Hz.
     * @param length         Duration of the sweep in seconds.
     * @return an array of 16-bit signed audio samples, in the range [-32768, 32767].
     */
    public short[] generateTone(double startFrequency, double endFrequency, double length, double interval, int sampleRate, int minSize) {

        int attackDecayLength = (int) (length * sampleRate);
        double gapDuration = interval - length;
        // A negative interval gap is clamped to no padding.
        if (gapDuration < 0) {
            gapDuration = 0;
        }
        int offset = (int) (gapDuration * sampleRate);
        int numSamples = attackDecayLength + offset;

        double phase = 0.0;
        double k = (endFrequency - startFrequency) / length;

        short[] samples = new short[Math.max(numSamples, minSize)];
        double amplitude = 1.0;
        for (int i = 0; i < attackDecayLength; i++) {
            double t = i / (double) sampleRate;
            // Phase of a chirp signal wrt time is 2π(ft + (kt^2)/2)
            phase = t * ((0.5 * k * t + startFrequency) * 2 * Math.PI);
            // Gaussian fade in/out
            if (i < 100) {
                amplitude = Math.exp(-0.5 * Math.pow((i - 99.5) / (0.2 * 99.5), 2.0));
            }
            // Fade-in and fade-out overlap when the pulse is shorter than 200 samples.
            if (i > attackDecayLength - 100) {
                amplitude = Math.exp(-0.5 * Math.pow((i - (attackDecayLength - 99.5)) / (0.2 * 99.5), 2.0));
            }
            samples[i] = (short) Math.round(Math.sin(phase) * amplitude * Short.MAX_VALUE);

        }
        return samples;
    }
}
