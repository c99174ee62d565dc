package de.syralio.assist.estimate;

/**
 * Detects peaks in ring buffers of 50 samples and writes the parameters of an
 * accepted peak to an output array.
 */
public class PeakDetector {

    // Scale and offset applied to the inverse of the summed area
    private static float scaleFactor = 0.21176471f;
    private static float offsetFactor = 0.2382353f;
    private int sampleCount = 0;
    private int pairIndex = 0;
    private int crossingCount = 0;
    private float diff[] = new float[2];
    private int diffIndex = 1;
    private int crossIndex = 0;
    private int[] crossIndices = new int[3];
    private int[] intervals = new int[2];
    private int intervalSum = 0;
    private int[] startIndices = new int[50];
    private int[] endIndices = new int[50];
    private float[] auxValues = new float[50];
    private float[] refValues = new float[50];
    private int spanLength = 0;
    private float crossValues[] = new float[3]; // Values at the turning points
    private int intervalIndex = 0;
    private int crossFound = 0;
    private int warmedUp = 0;
    private int pairWarmedUp = 0;
    private int peakEnd = 0;
    private int weightSum = 0;
    private float areaSum = 0;
    private float[] crossDiffs = new float[50];
    private float diffDelta = 0;

    /**
     * Looks for a peak around the latest sample.
     *
     * @param magnitudes  ring buffer of 50 samples searched for turning points
     * @param latestIndex index of the latest sample in the ring buffers
     * @param mode        0 takes spans[2] from bearings, any other value from headings
     * @param weights     values summed between the last two turning points
     * @param lengths     source of spans[0]
     * @param bearings    source of spans[2] for mode 0
     * @param headings    source of spans[2] for other modes
     * @param durations   values summed between two peaks for spans[1]
     * @param threshold   level the turning points have to lie on both sides of
     * @param spans       output of at least 4 values, written when a peak is accepted
     */
    public void update(float[] magnitudes, int latestIndex, int mode, int[] weights, float lengths[], float bearings[],
                        float headings[], float durations[], float threshold, float[] spans) {
        // sampleCount stops at 3, so it cannot overflow however many samples arrive; 3 means both
        // difference slots hold real values.
        if (sampleCount < 3)
            sampleCount++;

        if (sampleCount > 1) {
            // The previous index wraps around the ring, e.g. latestIndex 0 reads slot 49.
            diff[diffIndex] = magnitudes[latestIndex] - magnitudes[(latestIndex - 1 + 50) % 50];

            // A sign change of the difference marks a turning point
            if (sampleCount == 3) {
                // A product of zero also counts, so a flat step is treated as a turning point.
                if (diff[diffIndex % 2] * diff[(diffIndex - 1 + 2) % 2] <= 0) {
                    crossIndices[crossIndex] = latestIndex;
                    crossValues[crossIndex] = magnitudes[(latestIndex + 50) % 50];
                    if (crossingCount < 2) crossingCount++;
                    // The last two turning points have to lie on different sides of the threshold
                    if (crossingCount == 2) {
                        // Both turning points must lie more than 0.05 from the threshold, which
                        // rejects small jitter around it.
                        if ((crossValues[crossIndex % 3] - threshold) *
                                (crossValues[(crossIndex - 1 + 3) % 3] - threshold) <= 0
                                && Math.abs(crossValues[crossIndex % 3] - threshold) > 0.05
                                && Math.abs(crossValues[(crossIndex - 1 + 3) % 3] - threshold) > 0.05) {
                            // Distance between the two turning points, taken modulo 50 so it stays
                            // positive across the wrap, e.g. 48 to 3 gives 5.
                            intervals[intervalIndex] = (crossIndices[crossIndex % 3] -
                                    crossIndices[(crossIndex - 1 + 3) % 3] + 50) % 50;
                            crossDiffs[intervalIndex] = crossValues[crossIndex % 3] -
                                    crossValues[(crossIndex - 1 + 3) % 3];
                            // Two intervals must be stored before their sum and difference mean
                            // anything.
                            if (intervalIndex >= 1 && warmedUp == 0) warmedUp = 1;
                            if (warmedUp == 1) {
                                intervalSum = intervals[intervalIndex] + intervals[(intervalIndex - 1 + 2) % 2];
                                diffDelta = crossDiffs[intervalIndex] -
                                        crossDiffs[(intervalIndex - 1 + 2) % 2];
                                weightSum = 0;
                                // If the later turning point has a smaller index than the earlier
                                // one because of the wrap, this loop runs zero times and weightSum
                                // stays 0.
                                for (int i = crossIndices[(crossIndex - 1 + 3) % 3];
                                     i <= crossIndices[crossIndex]; i++)
                                    weightSum += weights[i%50];

                                // Both intervals together must be shorter than 60 samples, and the
                                // earlier turning point must lie on or below the threshold.
                                if (intervalSum < 60 &&
                                        crossValues[(crossIndex - 1 + 3) % 3] <= threshold &&
                                        Math.abs(diffDelta) > 0.3 &&
                                        Math.abs(crossDiffs[intervalIndex]) > 0.15 &&
                                        Math.abs(crossDiffs[(intervalIndex - 1 + 2) % 2]) > 0.15) {

                                    startIndices[pairIndex] =
                                            crossIndices[(crossIndex - 1 + 3) % 3];
                                    endIndices[pairIndex] = crossIndices[crossIndex];

                                    // Unwrap the end so the scan below can count upward, e.g.
                                    // start 47 and end 2 become 47 to 52.
                                    if (endIndices[pairIndex] <= startIndices[pairIndex])
                                        endIndices[pairIndex] += 50;

                                    // crossFound stays 0 if no threshold crossing lies strictly
                                    // between the two turning points.
                                    crossFound = 0;
                                    for (int i = startIndices[pairIndex] + 1;
                                         i < endIndices[pairIndex]; i++) {
                                        // First crossing of the threshold between the two turning points
                                        if ((magnitudes[i%50] - threshold) *
                                                (magnitudes[(i - 1 + 50) % 50] - threshold) <= 0) {
                                            crossFound = 1;
                                            refValues[pairIndex] = lengths[i%50];
                                            if (mode == 0)
                                                auxValues[pairIndex] = bearings[i%50];
                                            else
                                                auxValues[pairIndex] = headings[i%50];
                                            break;
                                        }
                                    }

                                    // The peak is stored before it is checked, so a rejected peak
                                    // has to step pairIndex back again.
                                    pairIndex = (pairIndex + 1) % 50;

                                    // From the second stored peak on, the area between the last two peaks is used
                                    if (pairIndex > 1 && pairWarmedUp == 0)
                                        pairWarmedUp = 1;
                                    if (pairWarmedUp == 1) {
                                        // peakEnd unwraps the newest start past the older one in
                                        // the same way as endIndices.
                                        peakEnd = startIndices[(pairIndex - 1 + 50) % 50];
                                        if (startIndices[(pairIndex - 1 + 50) % 50] <
                                                startIndices[(pairIndex - 2 + 50) % 50])
                                            peakEnd = startIndices[(pairIndex - 1 + 50) % 50] + 50;
                                        areaSum = 0;
                                        // Add up the area of the previous span
                                        for (int i = startIndices[(pairIndex - 2 + 50) % 50];
                                             i <= peakEnd; i++)
                                            areaSum += durations[i%50];
                                        // Samples between the last two peak starts, e.g. 45 to 5
                                        // gives 10, just enough to pass the check below.
                                        spanLength = (startIndices[(pairIndex - 1 + 50) % 50] -
                                                startIndices[(pairIndex - 2 + 50) % 50] + 50) % 50;
                                        // Discard the current peak if it is too close to the previous one or has no crossing
                                        if (spanLength < 10 || crossFound == 0)
                                            pairIndex = (pairIndex - 1 + 50) % 50;
                                        else {
                                            spans[0] = refValues[(pairIndex - 1 + 50) % 50];
                                            // An areaSum of 0 gives an infinite spans[1] in float
                                            // arithmetic; it does not throw.
                                            spans[1] = scaleFactor * (1.0f / areaSum) + offsetFactor;
                                            spans[2] = auxValues[(pairIndex - 1 + 50) % 50];
                                            // spans[3] set to 1 marks that spans was written by
                                            // this call.
                                            spans[3] = 1.0f;
                                        }
                                    }
                                    else if (crossFound == 0)
                                        pairIndex = (pairIndex - 1 + 50) % 50;
                                }
                            }
                            // intervalIndex only advances when the threshold test passed, so the
                            // two slots always hold the last two accepted intervals.
                            intervalIndex = (intervalIndex + 1) % 2;
                        }
                    }
                    // A three-slot ring of turning points; the slot before crossIndex holds the
                    // previous one.
                    crossIndex = (crossIndex + 1) % 3;
                }
            }
            diffIndex = (diffIndex + 1) % 2;
        }
    }
}
