package de.syralio.assist.io.audio;

/**
 * Builds a two-frequency keyed signal from a '0'/'1' string with smooth ramps and faded margins.
 */
public class GoldCodeGenerator {

    private char[] bits;

    /**
     * Modulation frequency in hertz.
     */
    private double frequency;

    /**
     * Bit duration in carrier periods.
     */
    private double bitDuration;


    /**
     * Ramp duration in carrier periods.
     */
    private double rampDuration;


    /**
     * Alternate frequency in hertz.
     */
    private double altFrequency;

    /**
     * Stored and returned but not used in generation.
     */
    private double offset;

    private SineOscillator sineOscillator;

    /**
     * Spline curve for frequency ramps.
     */
    private SplineCurve rampCurve;

    /**
     * Spline curve for fade in/out.
     */
    private SplineCurve fadeCurve;

    public void configure(double freq, double duration, double ramp) {
        frequency = freq;
        bitDuration = duration;
        rampDuration = ramp;

        // Alternate frequency adds frequency/(2·ramp); at 1000 Hz with a 5-period ramp that is
        // 1100 Hz.
        altFrequency = frequency + (frequency / (2 * rampDuration));

        rampCurve = new SplineCurve();
        rampCurve.setEndpoints(frequency, altFrequency);

        fadeCurve = new SplineCurve();

        sineOscillator = new SineOscillator();
    }

    /**
     * Generates the phase (in cycles) for each sample of the bit sequence set with setBits().
     * @param sampleRate The sample rate in hertz.
     * @return An array of phase values.
     */
    double[] generateSamples(double sampleRate) {
        double rLen = rampDuration / frequency;
        // Ten carrier periods of margin at each end.
        double margin = 10.0 / frequency;
        double bLen = bitDuration / frequency;

        // Length is total bit time plus both margins, rounded up to whole samples.
        double[] samples = new double[(int)Math.ceil(((bits.length * bitDuration / frequency + 2.0 * margin) * sampleRate))];

        double delta = 1.0 / sampleRate;

        // Initialize sine oscillator; a leading '0' bit starts half a cycle shifted.
        double initialPhase = 0.0;
        if (bits[0] == '0') {
            initialPhase = 0.5;
        }
        sineOscillator.start(0 * delta, initialPhase, frequency);

        // Generate margin samples.
        double marginEnd = margin + (bitDuration - rampDuration) / frequency;
        int index;
        for (index = 0; index * delta < marginEnd; index++) {
            samples[index] = sineOscillator.valueAt(index * delta);
        }

        for (int i = 1; i < bits.length; i++) {
            // Each bit boundary starts a ramp window of 2·rLen: up to the alternate frequency,
            // then back.
            double start = marginEnd + (i - 1) * bLen;
            double end = start + 2.0 * rLen;

            if (bits[i] == bits[i - 1]) { // Continue same frequency.
                for (; index * delta < end; index++) {
                    samples[index] = sineOscillator.valueAt(index * delta);
                }
            } else { // Change frequency with ramp up/down.
                // Ramp frequency up.
                rampCurve.setOffset(sineOscillator.valueAt(start));
                rampCurve.setEndpoints(frequency, altFrequency);
                rampCurve.setTimeRange(start, start + rLen);
                for (; index * delta < start + rLen; index++) {
                    samples[index] = rampCurve.valueAt(index * delta);
                }

                // Ramp frequency down.
                rampCurve.setOffset(rampCurve.valueAt(start + rLen));
                rampCurve.setEndpoints(altFrequency, frequency);
                rampCurve.setTimeRange(start + rLen, end);
                for (; index * delta < end; index++) {
                    samples[index] = rampCurve.valueAt(index * delta);
                }

                // Restart sine oscillator on target frequency
                // with signal aligned frequency ramp end.
                sineOscillator.start(end, rampCurve.valueAt(end), frequency);
            }

            double bitEnd = end + bLen - 2.0 * rLen;

            for (; index * delta < bitEnd; index++) {
                samples[index] = sineOscillator.valueAt(index * delta);
            }
        }

        // Finish with sine signal.
        for (; index < samples.length; index++) {
            samples[index] = sineOscillator.valueAt(index * delta);
        }

        return samples;
    }

    /**
     * Order matters: bits and offset must be set before configure and generateSamples run.
     */
    public short[] generateGoldCode(int sampleRate, double freq, int bitDuration, int rampDuration, double offset, String pBitSequence) {
        setOffset(offset);
        setBits(pBitSequence);
        configure(freq, bitDuration, rampDuration);
        double[] data = generateSamples(sampleRate);

        double delta = 1.0 / sampleRate;

        short[] shortSamples = new short[data.length];
        // Peak amplitude just below Short.MAX_VALUE.
        double max = 32111.66;
        for (int index = 0; index < shortSamples.length; index++) {
            // Scale the output according to maximum amplitude.
            shortSamples[index] = (short) Math.round(max * Math.sin(
                    2 * Math.PI * data[index]));
        }

        double margin = 10.0 / freq;
        int marginSamples = (int)Math.ceil(margin * sampleRate);


        fadeCurve.setTimeRange(0.0, margin);
        fadeCurve.setOffset(0.0);
        fadeCurve.setEndpoints(0.0, 1.0);
        for (int i = 0; i < marginSamples; i++) {
            // Fades the leading margin from 0 to 1.
            shortSamples[i] *= fadeCurve.evaluateClamped(i * delta);
        }

        fadeCurve.setTimeRange(bits.length * bitDuration / freq + margin, bits.length * bitDuration / freq + 2.0 * margin);
        fadeCurve.setEndpoints(1.0, 0.0);
        // Fades the trailing margin plus one extra sample from 1 to 0.
        for (int i = shortSamples.length - marginSamples - 1; i < shortSamples.length; i++) {
            shortSamples[i] *= fadeCurve.evaluateClamped(i * delta);
        }

        return shortSamples;
    }

    public void setBits(String pBits) {
        bits = pBits.toCharArray();
    }

    public void setOffset(double pOffset) {
        offset = pOffset;
    }

    public double getOffset() {
        return this.offset;
    }
}
