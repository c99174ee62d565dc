package de.syralio.assist.io.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;
import org.parceler.Transient;

/**
 * Deprecated chirp that loops one pulse followed by silence in a static AudioTrack.
 */
@Deprecated
@Parcel
public class ChirpTone {
    final double initialFrequency;
    final double finalFrequency;
    final double pulseDuration;
    final long interval;
    /**
     * This is static, so a low native rate found by one instance changes the rate for all later
     * ones.
     */
    private static int sampleRate = 48000;
    @Transient
    private AudioTrack track;
    @Transient
    private int sampleCount;
    @Transient
    private int pulseSampleCount;

    @ParcelConstructor
    public ChirpTone(double initialFrequency, double finalFrequency, double length, long interval) {
        // The mismatch is only logged; the pulse is then followed by no silence.
        if (interval < length) {
            Log.e(this.getClass().getSimpleName(), "interval shall not be smaller than length");
        }
        this.initialFrequency = initialFrequency;
        this.finalFrequency = finalFrequency;
        this.interval = interval;
        this.pulseDuration = length;
        createTrack(initialFrequency, finalFrequency, length, interval);
    }

    void play() {
        if (track == null) {
            Log.e(this.getClass().getSimpleName(), "audiotrack shall not be null");
        } else {
            // A loop count of -1 loops forever across the whole buffer.
            track.setLoopPoints(0, this.sampleCount-1, -1);
            track.play();
        }
    }

    private void createTrack(double initialFrequency, double finalFrequency, double length, long interval) {
        int rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        if (rate < 48000) {
            Log.v(getClass().getCanonicalName(), "WARNING! Native sample rate is only " + rate + " kHz.");
            this.sampleRate = rate;
        }

        short[] chirp = generateChirp(initialFrequency, finalFrequency, length, interval);
        this.sampleCount = chirp.length;
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, chirp.length * 2,
                AudioTrack.MODE_STATIC);
        track.write(chirp, 0, chirp.length);
        // Pulse length is given in ms; 10 ms at 48000 Hz puts the marker at frame 480.
        double markerPosition = length / 1000.0 * sampleRate;
        track.setNotificationMarkerPosition((int) markerPosition);
    }

    /**
     * Generate a chirp (frequency sweep) of the given length.
     *
     * @param startFrequency Initial frequency of the sweep in Hz.
     * @param endFrequency   Final frequency of the sweep in Hz.
     * @param length         Duration of the sweep in ms.
     * @return an array of 16-bit signed audio samples, in the range [-32768, 32767].
     */
    public short[] generateChirp(double startFrequency, double endFrequency, double length, long interval) {

        double attackDecayLengthSeconds = length / 1000;
        int attackDecayLength = 200;
        // The pulse sample count is set here as a side effect, before the local sampleRate shadows
        // the field.
        this.pulseSampleCount = (int) (sampleRate * attackDecayLengthSeconds);
        int sampleRate = this.sampleRate;
        // Silence after the pulse; 100 ms interval with a 10 ms pulse at 48000 Hz gives 4320
        // samples. A negative gap is clamped to no padding.
        int endPadding = Math.max(0, (int) ((interval - length) / 1000 * sampleRate));
        int numSamples = pulseSampleCount + endPadding;
        // Sweep rate in Hz per second.
        double k = (endFrequency - startFrequency) / attackDecayLengthSeconds;

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The amplitude keeps its last value between the fade-in and the fade-out.
        double amplitude = 0.0;
        // Array is at least the minimum buffer size; samples past the pulse stay 0.
        int maxBufferSize = Math.max(numSamples, minBufferSize);
        short[] samples = new short[maxBufferSize];
        for (int sample = 0; sample < pulseSampleCount; sample++) {
            double t = sample / (double) sampleRate;
            // Phase of a chirp signal wrt time is 2π(ft + (kt^2)/2)
            double phase = t * ((0.5 * k * t + startFrequency) * 2 * Math.PI);

            // Gaussian fade in/out
            if (sample < attackDecayLength / 2.0) {
                // Fade-in covers the first 100 samples and peaks at sample 99.5, reaching about
                // 0.88 by sample 99.
                amplitude = Math.exp(-0.5 * Math.pow((sample - (attackDecayLength - 1) / 2.0) / (0.2 * (attackDecayLength - 1) / 2.0), 2.0));
            }
            // Fade-out covers the last ~100 samples; amplitude in between stays at the last
            // fade-in value.
            if (sample > pulseSampleCount - (attackDecayLength - 1) / 2.0) {
                amplitude = Math.exp(-0.5 * Math.pow((sample - (pulseSampleCount - (attackDecayLength - 1) / 2.0)) / (0.2 * (attackDecayLength - 1) / 2.0), 2.0));
            }
            int sampleValueInt = (int) Math.round(Math.sin(phase) * amplitude * Short.MAX_VALUE);
            samples[sample] = (short) sampleValueInt;
        }
        return samples;
    }

    @Override
    public String toString() {
        return "Initial Freq " + initialFrequency + " final Freq " + finalFrequency + " pulse duration " + pulseDuration + " interval " + interval;
    }
}
