/*
 * Fuses position fixes with step segments, each a length and a heading, into a corrected 2-D track
 * and a pure dead-reckoned track. Each process call detects which inputs changed and pushes fixes
 * and segments into two-slot rings. When a segment boundary falls between the last two fixes, it
 * interpolates the fix track there and feeds the length and bearing mismatches to KalmanFilter.
 * The filtered step either snaps the track to the latest fix or advances it under a heading
 * offset, refitted from ten accepted point pairs by line regressions and a trimmed circular mean.
 * State persists in fields, so records must arrive in stream order.
 */
package de.syralio.assist.estimate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import de.syralio.assist.sensor.math.MathConstants;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Keeps every ring buffer, flag and matrix used by process in fields, so each call continues from
 * where the previous one stopped and one instance follows exactly one input stream.
 */
public class PathTracker {

    // Filter Coeffizience
    private static float[] filterDenCoeffs = { 1.0F, 0.0F, 0.17157288F }
    ;
    /**
     * Taps of a second-order recursive filter: out[n] = num0*in[n] + num1*in[n-1] + num2*in[n-2] -
     * den1*out[n-1] - den2*out[n-2], and den0 is not read. The numerator sums to 1.17157292 and
     * the denominator to 1.17157288, so the gain for a constant input is 1 to float precision and
     * a point that stays still settles at its own value.
     */
    private static float[] filterNumCoeffs = { 0.29289323F, 0.58578646F,
            0.29289323F }
    ;

    /**
     * Scores from angles.gaussian for how well the turn seen in expected headings matches the turn
     * seen in fixes (turnAgreement) and the latest fix bearing (headingAgreement); both are 1
     * until the bearing and turn rings are full, and turnAgreement gates drift detection and fit
     * samples.
     */
    private float turnAgreement;
    private float headingAgreement;
    /**
     * Inputs of the previous call; process compares the current values against these to detect a
     * new fix or a new segment and writes them back at the end of every call.
     */
    private float prevCourse;
    private float prevX;
    private float prevY;
    private float prevSpeed;
    /**
     * courseAngle holds input[3], which process stores and uses as a segment length, and
     * speedValue holds input[4], stored and used as a segment heading in radians.
     */
    private float courseAngle;
    private float posX;
    private float posY;
    private float speedValue;
    private float noiseA;
    private float noiseB;
    private float noiseC;
    /**
     * turnPending is raised when a new segment arrives and is turned into the one-call turnFlag
     * when the next fix arrives; either one sets moveFlag for that call.
     */
    private int turnFlag;
    private int turnPending;
    /**
     * Heading correction added to segment headings; it stays 0 until the first accepted line fit,
     * and while it is 0 process snaps the corrected track to fixes instead of dead-reckoning it.
     */
    private float headingOffset;
    /**
     * Copy of the latest fitted headingOffset, except that the third fit after locking puts it
     * back to savedBias; a non-zero value sets biasLocked.
     */
    private float headingBias;
    /**
     * writeIndex is the next slot of the segment rings and sampleIndex the next slot of the fix
     * rings; after each increment, index-1 is the newest entry and, with two slots, index-2 wraps
     * to the older one.
     */
    private int writeIndex;
    private int sampleIndex;
    /**
     * Segment rings of windowLength slots: length from input[3], heading from input[4], and
     * segmentPosition holds the input[0] stamp at which the segment arrived.
     */
    private float[] segmentLength;
    private float[] segmentHeading;
    /**
     * Fix rings of historyLength slots; samplePoints keeps raw fixes, while interpPoints starts as
     * a copy and is later moved onto the corrected segment.
     */
    private float[][] samplePoints;
    private float[][] interpPoints;
    private float[] segmentPosition;
    private float[] sampleDistance;
    private float[] sampleSpeedA;
    private float[] sampleSpeedB;
    private float[] sampleQuality;
    /**
     * Become 1 once two segments (firstSegFlag) and two fixes (startFlag) have been stored, so
     * both rings hold real data before any matching reads index-2.
     */
    private int firstSegFlag;
    private int startFlag;
    private float startDistance;

    /**
     * Fix-slot bounds, stored as floats, of the fix ranges matched to segments; the two entries
     * alternate by rangeIndex and bound the loop that moves fixes onto the corrected segment.
     */
    private float[] rangeStart;

    private float[] rangeEnd;

    private float rangeStartSet;
    private int rangeIndex;

    /**
     * Two-slot ring of fix-track points interpolated at segment boundaries; successive entries
     * give a fix-based segment heading and the step length kept in currentError.
     */
    private float[][] candidatePoints;
    private float fixDistance;
    private float fixBearing;
    /**
     * Per-call mode: 2 when nothing happened, 0 when a segment or pending turn starts movement
     * without a matched fix, 1 when a segment boundary was matched to fixes, 3 when length,
     * heading and the input[0] stamp all repeat.
     */
    private int stateMode;
    private int startSeen;
    /**
     * Length and heading of the last filtered step: the completed segment's length plus Kalman
     * state entry 0, and a heading plus headingOffset plus state entry 1.
     */
    private float stepLength;
    private float prevStepLength;
    private float stepHeading;
    private int moveFlag;
    AttitudeMath angles;
    KalmanFilter kalman;

    /**
     * Corrected track, two slots indexed like the segment rings: the older slot is the start of
     * the completed segment and the newer one its corrected end.
     */
    private float[][] prevSegPoints;
    /**
     * Pure dead reckoning from segment length and heading, without offset or Kalman correction;
     * its older slot feeds rawSamplesB for the heading fit.
     */
    private float[][] reckonedPoints;
    /**
     * Track returned by the getters; it mirrors the corrected start until the bias lock has seen
     * three fits, then dead-reckons with headingOffset applied.
     */
    private float[][] estimatedPoints;
    /**
     * Matrices handed to kalman.update; innovation holds the length mismatch in entry 0 and the
     * bearing mismatch in entry 1, and the diagonals of measureNoiseCov and processCov are
     * reassigned in process from drift and offset state.
     */
    private Array2DRowRealMatrix measurement;
    private Array2DRowRealMatrix initState;
    private Array2DRowRealMatrix stateCov;
    private Array2DRowRealMatrix sensorCov;
    private Array2DRowRealMatrix innovation;
    private Array2DRowRealMatrix processCov;
    private Array2DRowRealMatrix measureNoiseCov;
    private int initialized;
    /**
     * Three-slot ring of segment headings, one more than the segment ring, so the two headings
     * before the newest one can be averaged into bearingHistory.
     */
    private float headingHistory[];
    private int headingCount;
    private int fullHeadingHistory;
    /**
     * Two-slot ring of expected bearings for completed segments with headingOffset added; the
     * difference of its slots gives the heading-based turn bearingDiffA.
     */
    private float bearingHistory[];
    private int bearingCount;
    private int sampleWriteIdx;
    /**
     * pathSamplesX copies the corrected fit samples and pathSamplesY the dead-reckoned ones,
     * oldest first; the rotated and perp arrays hold the same points turned by 45 and by 90
     * degrees.
     */
    private double pathSamplesX[][];
    private double pathSamplesY[][];
    private double rotatedSamplesA[][];
    private double rotatedSamplesB[][];
    private double perpSamplesA[][];
    private double perpSamplesB[][];

    /**
     * Ten-slot rings filled when a segment is matched: rawSamplesA from the corrected track and
     * rawSamplesB from dead reckoning, each as x, y and a third column that accumulates Gaussian
     * noise.
     */
    private float rawSamplesA[][];
    private float rawSamplesB[][];

    private float fitX[];
    private float fitY[];
    private float fitRotX[];
    private float fitRotY[];
    private float fitPerpX[];
    private float fitPerpY[];
    private float errSumX;
    private float errSumY;
    /**
     * Noise source for the third sample column; draws use mean noiseMean and standard deviation
     * sqrt(noiseVar), about 0.0316 for 0.001.
     */
    Random random;
    private float noiseVar;
    private float noiseMean;
    private float noiseSample;
    /**
     * Least-squares fits of y on x, one per path and frame: the X fitters take corrected points
     * and the Y fitters dead-reckoned ones.
     */
    SimpleRegression xFitter;
    SimpleRegression yFitter;
    SimpleRegression xRotFitter;
    SimpleRegression yRotFitter;
    SimpleRegression xPerpFitter;
    SimpleRegression yPerpFitter;
    private float xFitSlope;
    private float yFitSlope;
    private float xFitOffset;
    private float yFitOffset;
    private float xRotSlope;
    private float yRotSlope;
    private float xRotOffset;
    private float yRotOffset;
    private float xPerpSlope;
    private float yPerpSlope;
    private float xPerpOffset;
    private float yPerpOffset;
    ExtentTracker extentTracker;
    /**
     * savedBias keeps headingBias from before the latest fit; biasLocked turns on once headingBias
     * is non-zero and, with biasCount at 3, switches estimatedPoints to offset dead reckoning.
     */
    private float savedBias;
    private int biasLocked;
    /**
     * Six heading-offset candidates from the fits: A, B and C are the direction differences in the
     * plain, 45-degree and 90-degree frames, and D, E and F are the same plus pi.
     */
    private float rawHeadingA;
    private float rawHeadingB;
    private float rawHeadingC;
    private float rawHeadingD;
    private float rawHeadingE;
    private float rawHeadingF;
    /**
     * Angular distance of each candidate from the trimmed mean turn; the copy keeps the original
     * order after sorting, so the smallest value can be traced back to its candidate.
     */
    private float candidateErrors[];
    private float candidateErrorsCopy[];
    private float segmentAnglesA[];
    private float segmentAnglesB[];
    /**
     * Per-pair angle, in degrees, between the dead-reckoned and corrected directions across the
     * nine consecutive fit-sample pairs.
     */
    private float turnAngles[];
    private float sumSinA;
    private float sumCosA;
    private float meanTurn;
    private float meanHeadingOffset;
    /**
     * Deviations of each turn angle from their circular mean, sorted, with sortIndexes mapping
     * each sorted deviation back to its turnAngles slot.
     */
    private float sortedTurnDev[];
    private int sortIndexes[];
    private float turnDevs[];
    private float minError;
    /**
     * straightCount counts qualifying fixes while standing still and is cleared on movement;
     * biasCount counts fits after the bias lock and stops at 3.
     */
    private int straightCount;
    private int biasCount;
    private int bearingWriteIdx;
    /**
     * Next slot of candidatePoints; after its increment, candIdx-1 is the newest candidate and
     * candIdx itself the older one.
     */
    private int candIdx;
    /**
     * Each latches to 1 the first time its two-slot ring wraps, after which differences between
     * both slots are meaningful; until then both agreements default to 1.
     */
    private int bearingFull;
    private int turnFull;
    private int segFull;
    /**
     * Turns in radians: A between the two expected bearings, B between the two fix-based segment
     * headings, and C from the older expected bearing to the latest fix bearing.
     */
    private float bearingDiffA;
    private float bearingDiffB;
    private float bearingDiffC;
    private float segHeadings[];
    private int segHeadingIdx;
    /**
     * Readings of the newest fix copied when a segment is matched; every moving call that passes
     * the start checks first resets them to 10, 0 and 10, which an unmatched call keeps and logs.
     */
    private float snapSpeedA;
    private float snapSpeedB;
    private float snapQuality;
    /**
     * lastPointX/Y is the latest corrected point and lastPointX2/Y2 the latest raw fix; both are
     * written into output when the next segment arrives or while a standstill snaps.
     */
    private float lastPointX;
    private float lastPointY;
    private float lastPointX2;
    private float lastPointY2;
    /**
     * Segment stamp and currentError of each fit sample, in the same ring order as rawSamplesA;
     * stamps detect time gaps and errors reject samples.
     */
    private float sampleTimes[];
    private float sampleErrors[];
    /**
     * fitReady marks that the latest matched segment added a sample; fitStatus is 1 after a
     * rejection and 0 once a fit starts.
     */
    private int fitReady;
    private float currentError;

    private float fitStatus;

    private int sampleHead;
    private float ringBuffer[];
    private float carryX;
    private float carryY;
    private float carryZ;

    private int segmentCount;
    private int bearingJump;
    private int prevDriftFlag;
    /**
     * 1 when the newest fix or matched segment looks unreliable by speed, quality or turn
     * agreement; the copy from the previous call also loosens the noise settings.
     */
    private int driftFlag;
    /**
     * Raised on the third unmatched moving call counted from the latest fix once an offset exists;
     * the next fix clears it.
     */
    private int resetFlag;
    private int prevResetFlag;
    private int sampleFlag;
    private int stationaryCount;
    private int spareFlag;
    private int reserveFlag;
    private int extraFlag;
    /**
     * Slot for the next filter sample; the three passes per call return it to its starting value.
     */
    private int cornerIdx;

    /**
     * Three-slot histories of filter inputs and outputs for x and y.
     */
    private float filterInX[];

    private float filterOutX[];
    private float filterInY[];
    private float filterOutY[];
    private float lastFilterX;
    private float lastFilterY;
    private int curveFlag;
    /**
     * Inputs 0, 5, 6 and 7 of the previous call; slot 7 detects a fix whose quality changed at an
     * unchanged position, and slot 0 a repeated stamp.
     */
    private float prevSample[];
    private float prevMode;
    /**
     * Set by requestReset and consumed at the start of the next process call.
     */
    private boolean resetRequested;
    /**
     * One semicolon-separated diagnostic record is appended per moving call.
     */
    ArrayList<String> log;
    /**
     * Latches to 1 when a fix moved onto the corrected segment has a stamp before the segment
     * start.
     */
    private int backtrackFlag;

    /**
     * Allocates every buffer at its final size from the three size fields and starts in stateMode
     * 2 with an empty log; no track positions are set here, since process seeds them from
     * StartPosition on its first call.
     */
    public PathTracker() {
        int samplePointsDims[] = new int[2];
        int interpPointsDims[] = new int[2];
        int candidatePointsDims[] = new int[2];
        int prevSegPointsDims[] = new int[2];
        int reckonedPointsDims[] = new int[2];
        int estimatedPointsDims[] = new int[2];
        int pathSamplesXDims[] = new int[2];
        int pathSamplesYDims[] = new int[2];
        int rotatedSamplesADims[] = new int[2];
        int rotatedSamplesBDims[] = new int[2];
        int perpSamplesADims[] = new int[2];
        int perpSamplesBDims[] = new int[2];
        int rawSamplesDims[] = new int[2];
        // These sizes must be assigned before the allocations below, since every ring length is
        // read from them.
        historyLength = 2;
        windowLength = 2;
        sampleCount = 10;
        prevCourse = 0.0F;
        prevX = 0.0F;
        prevY = 0.0F;
        prevSpeed = 0.0F;
        courseAngle = 0.0F;
        posX = 0.0F;
        posY = 0.0F;
        speedValue = 0.0F;
        noiseA = 0.4F;
        noiseB = 0.6F;
        noiseC = 0.6F;
        turnFlag = 0;
        turnPending = 0;
        headingOffset = MathConstants.RADIANS_PER_DEGREE * 0.0F;
        headingBias = MathConstants.RADIANS_PER_DEGREE * 0.0F;
        writeIndex = 0;
        sampleIndex = 0;
        segmentLength = new float[windowLength];
        segmentHeading = new float[windowLength];
        samplePointsDims[0] = historyLength;
        samplePointsDims[1] = 2;
        samplePoints = new float[samplePointsDims[0]][samplePointsDims[1]];
        interpPointsDims[0] = historyLength;
        interpPointsDims[1] = 2;
        interpPoints = new float[interpPointsDims[0]][interpPointsDims[1]];
        segmentPosition = new float[windowLength];
        sampleDistance = new float[historyLength];
        sampleSpeedA = new float[historyLength];
        sampleSpeedB = new float[historyLength];
        sampleQuality = new float[historyLength];
        firstSegFlag = 0;
        startFlag = 0;
        startDistance = 0.0F;
        rangeStart = new float[2];
        rangeEnd = new float[2];
        rangeStartSet = 0.0F;
        rangeIndex = 0;
        candidatePointsDims[0] = 2;
        candidatePointsDims[1] = 2;
        candidatePoints = new float[candidatePointsDims[0]][candidatePointsDims[1]];
        fixDistance = 0.0F;
        fixBearing = 0.0F;
        stateMode = 2;
        startSeen = 0;
        stepLength = 0.0F;
        prevStepLength = 0.0F;
        stepHeading = 0.0F;
        moveFlag = 0;
        angles = new AttitudeMath();
        kalman = new KalmanFilter();
        prevSegPointsDims[0] = windowLength;
        prevSegPointsDims[1] = 2;
        prevSegPoints = new float[prevSegPointsDims[0]][prevSegPointsDims[1]];
        reckonedPointsDims[0] = windowLength;
        reckonedPointsDims[1] = 2;
        reckonedPoints = new float[reckonedPointsDims[0]][reckonedPointsDims[1]];
        estimatedPointsDims[0] = windowLength;
        estimatedPointsDims[1] = 2;
        estimatedPoints = new float[estimatedPointsDims[0]][estimatedPointsDims[1]];
        // measurement is reset to zero at the top of every process call; the other matrices keep
        // their values from call to call.
        measurement = new Array2DRowRealMatrix(2, 1);
        initState = (Array2DRowRealMatrix) (new Array2DRowRealMatrix(angles
                .toDoubleMatrix(MathConstants.IDENTITY2))
                .scalarMultiply(0.01D));
        stateCov = new Array2DRowRealMatrix(angles.toDoubleMatrix(MathConstants.IDENTITY2));
        sensorCov = new Array2DRowRealMatrix(2, 2);
        innovation = new Array2DRowRealMatrix(2, 1);
        // initState is 0.01 times identity and stateCov is identity; process rewrites both
        // diagonals of processCov and measureNoiseCov before each kalman.update, so of these two
        // scales only the zero off-diagonals remain in use.
        processCov = (Array2DRowRealMatrix) (new Array2DRowRealMatrix(angles.toDoubleMatrix(MathConstants.IDENTITY2))
                .scalarMultiply(0.001D));
        measureNoiseCov = (Array2DRowRealMatrix) (new Array2DRowRealMatrix(angles.toDoubleMatrix(MathConstants.IDENTITY2))
                .scalarMultiply(0.0001D));
        initialized = 0;
        headingHistory = new float[windowLength + 1];
        headingCount = 0;
        fullHeadingHistory = 0;
        bearingHistory = new float[2];
        bearingCount = 0;
        sampleWriteIdx = 0;
        pathSamplesXDims[0] = sampleCount;
        pathSamplesXDims[1] = 3;
        pathSamplesX = new double[pathSamplesXDims[0]][pathSamplesXDims[1]];
        pathSamplesYDims[0] = sampleCount;
        pathSamplesYDims[1] = 3;
        pathSamplesY = new double[pathSamplesYDims[0]][pathSamplesYDims[1]];
        rotatedSamplesADims[0] = sampleCount;
        rotatedSamplesADims[1] = 2;
        rotatedSamplesA = new double[rotatedSamplesADims[0]][rotatedSamplesADims[1]];
        rotatedSamplesBDims[0] = sampleCount;
        rotatedSamplesBDims[1] = 2;
        rotatedSamplesB = new double[rotatedSamplesBDims[0]][rotatedSamplesBDims[1]];
        perpSamplesADims[0] = sampleCount;
        perpSamplesADims[1] = 2;
        perpSamplesA = new double[perpSamplesADims[0]][perpSamplesADims[1]];
        perpSamplesBDims[0] = sampleCount;
        perpSamplesBDims[1] = 2;
        perpSamplesB = new double[perpSamplesBDims[0]][perpSamplesBDims[1]];
        rawSamplesDims[0] = sampleCount;
        rawSamplesDims[1] = 3;
        rawSamplesA = new float[rawSamplesDims[0]][rawSamplesDims[1]];
        rawSamplesDims[0] = sampleCount;
        rawSamplesDims[1] = 3;
        rawSamplesB = new float[rawSamplesDims[0]][rawSamplesDims[1]];
        fitX = new float[sampleCount];
        fitY = new float[sampleCount];
        fitRotX = new float[sampleCount];
        fitRotY = new float[sampleCount];
        fitPerpX = new float[sampleCount];
        fitPerpY = new float[sampleCount];
        errSumX = 0.0F;
        errSumY = 0.0F;
        random = new Random();
        noiseVar = 0.001F;
        noiseMean = 0.0F;
        noiseSample = 0.0F;
        // true includes an intercept, so getIntercept gives each fitted line's offset.
        xFitter = new SimpleRegression(true);
        yFitter = new SimpleRegression(true);
        xRotFitter = new SimpleRegression(true);
        yRotFitter = new SimpleRegression(true);
        xPerpFitter = new SimpleRegression(true);
        yPerpFitter = new SimpleRegression(true);
        xFitSlope = 0.0F;
        yFitSlope = 0.0F;
        xFitOffset = 0.0F;
        yFitOffset = 0.0F;
        xRotSlope = 0.0F;
        yRotSlope = 0.0F;
        xRotOffset = 0.0F;
        yRotOffset = 0.0F;
        xPerpSlope = 0.0F;
        yPerpSlope = 0.0F;
        xPerpOffset = 0.0F;
        yPerpOffset = 0.0F;
        extentTracker = new ExtentTracker();
        savedBias = 0.0F;
        biasLocked = 0;
        rawHeadingA = 0.0F;
        rawHeadingB = 0.0F;
        rawHeadingC = 0.0F;
        rawHeadingD = 0.0F;
        rawHeadingE = 0.0F;
        rawHeadingF = 0.0F;
        candidateErrors = new float[6];
        candidateErrorsCopy = new float[6];
        segmentAnglesA = new float[sampleCount - 1];
        segmentAnglesB = new float[sampleCount - 1];
        turnAngles = new float[sampleCount - 1];
        sumSinA = 0.0F;
        sumCosA = 0.0F;
        meanTurn = 0.0F;
        meanHeadingOffset = 0.0F;
        sortedTurnDev = new float[sampleCount - 1];
        sortIndexes = new int[sampleCount - 1];
        turnDevs = new float[sampleCount - 1];
        minError = 0.0F;
        straightCount = 0;
        biasCount = 0;
        bearingWriteIdx = 0;
        candIdx = 0;
        bearingFull = 0;
        turnFull = 0;
        segFull = 0;
        bearingDiffA = 0.0F;
        bearingDiffB = 0.0F;
        bearingDiffC = 0.0F;
        segHeadings = new float[2];
        segHeadingIdx = 0;
        snapSpeedA = 0.0F;
        snapSpeedB = 0.0F;
        snapQuality = 0.0F;
        lastPointX = 0.0F;
        lastPointY = 0.0F;
        lastPointX2 = 0.0F;
        lastPointY2 = 0.0F;
        sampleTimes = new float[sampleCount];
        sampleErrors = new float[sampleCount];
        fitReady = 0;
        currentError = 0.0F;
        fitStatus = 0.0F;
        sampleHead = 0;
        ringBuffer = new float[sampleCount * 2];
        carryX = 0.0F;
        carryY = 0.0F;
        carryZ = 0.0F;
        segmentCount = 0;
        bearingJump = 0;
        prevDriftFlag = 0;
        driftFlag = 0;
        resetFlag = 0;
        prevResetFlag = 0;
        sampleFlag = 0;
        stationaryCount = 0;
        spareFlag = 0;
        reserveFlag = 0;
        extraFlag = 0;
        cornerIdx = 0;
        filterInX = new float[3];
        filterOutX = new float[3];
        filterInY = new float[3];
        filterOutY = new float[3];
        lastFilterX = 0.0F;
        lastFilterY = 0.0F;
        curveFlag = 0;
        prevSample = new float[8];
        prevMode = 0.0F;
        resetRequested = false;
        log = new ArrayList<String>();
        backtrackFlag = 0;
    }

    /**
     * Returns slot 0 of the two-slot estimatedPoints ring; which step that slot holds alternates
     * with the parity of writeIndex.
     */
    public double getEstimatedX() {
        return estimatedPoints[0][0];
    }

    public double getEstimatedY() {
        return estimatedPoints[0][1];
    }

    /**
     * Only sets a flag, so the bias lock is cleared at the start of the next process call rather
     * than here.
     */
    public void requestReset() {
        resetRequested = true;
    }

    /**
     * Consumes one record: input[0] a stamp, input[1..2] a fix position, input[3..4] segment
     * length and heading, input[5..7] the values kept as sampleSpeedA, sampleSpeedB and
     * sampleQuality. It writes the two newest raw fixes into rawPoints and their interpolated
     * versions into interpolatedPoints, row 1 being the newest, and on a new segment or a
     * standstill snap it writes the last corrected point, last fix and previous stamp into columns
     * 0, 5 and 2 of output.
     */
    void process(float[] input, float[][] rawPoints, float[][] interpolatedPoints, float[][] output) {
        // measurement goes to kalman.update as all zeros; nothing else in process writes it.
        measurement.setEntry(0, 0, 0.0);
        measurement.setEntry(1, 0, 0.0);
        // Clearing biasCount and biasLocked makes the next non-zero fit relock the bias and delays
        // offset dead reckoning of estimatedPoints until three further fits have run.
        if (resetRequested) {
            biasCount = 0;
            biasLocked = 0;
            resetRequested = false;
        }
        // Seeds both slots of all three tracks with StartPosition once, so the first matched
        // segment measures distance from that point rather than from the origin.
        if (initialized == 0) {
            prevSegPoints[0][0] = StartPosition.getX();
            prevSegPoints[1][0] = StartPosition.getX();
            prevSegPoints[0][1] = StartPosition.getY();
            prevSegPoints[1][1] = StartPosition.getY();
            reckonedPoints[0][0] = StartPosition.getX();
            reckonedPoints[1][0] = StartPosition.getX();
            reckonedPoints[0][1] = StartPosition.getY();
            reckonedPoints[1][1] = StartPosition.getY();
            estimatedPoints[0][0] = StartPosition.getX();
            estimatedPoints[1][0] = StartPosition.getX();
            estimatedPoints[0][1] = StartPosition.getY();
            estimatedPoints[1][1] = StartPosition.getY();
            initialized = 1;
        }
        // Defaults for this call; the blocks below raise moveFlag and change stateMode.
        stateMode = 2;
        moveFlag = 0;
        if (Math.abs(input[1] - 8.7789) < 0.0001) {
            curveFlag = 1;
        }
        // Values are copied into fields first so the change tests below compare them with the
        // prev* copies from the last call.
        posX = input[1];
        posY = input[2];
        courseAngle = input[3];
        speedValue = input[4];
        // new position fix
        if (posX != prevX || posY != prevY || input[7] != prevSample[7]) {
            // A new fix clears the reset and standstill counters, and a segment seen before this
            // fix turns into turnFlag now.
            resetFlag = 0;
            stationaryCount = 0;
            if (Math.abs(posY + 3.9684) < 0.0001 && Math.abs(posX - 9.7007) < 0.0001) {
                curveFlag = 1;
            }
            if (turnPending == 1) {
                turnFlag = 1;
                turnPending = 0;
            }
            // Both fix rings take the same point; interpPoints is moved later only when a range is
            // fitted onto a corrected segment.
            samplePoints[sampleIndex][0] = input[1];
            samplePoints[sampleIndex][1] = input[2];
            interpPoints[sampleIndex][0] = input[1];
            interpPoints[sampleIndex][1] = input[2];
            sampleDistance[sampleIndex] = input[0];
            sampleSpeedA[sampleIndex] = input[5];
            sampleSpeedB[sampleIndex] = input[6];
            sampleQuality[sampleIndex] = input[7];
            // driftFlag is 0 when the first speed value is at most 0.1, the second at least 3 and
            // quality at most 0.5, and 1 when any one of them is outside these bounds; 0.05, 3.2
            // and 0.3 give 0, while quality 0.7 gives 1.
            if (!(sampleSpeedA[sampleIndex] > 0.1) && !(sampleSpeedB[sampleIndex] < 3.0F)
                    && !(sampleQuality[sampleIndex] > 0.5)) {
                driftFlag = 0;
            } else {
                driftFlag = 1;
            }
            // Drift now or in the previous call sets the measureNoiseCov diagonal to 1e-6 and the
            // processCov diagonal to 1.0; later branches in this call may overwrite these.
            if (driftFlag == 1 || prevDriftFlag == 1) {
                measureNoiseCov.setEntry(0, 0, 1e-06);
                measureNoiseCov.setEntry(1, 1, 1e-06);
                processCov.setEntry(0, 0, 1.0);
                processCov.setEntry(1, 1, 1.0);
            }
            // The first fix whose stamp reaches the first segment's stamp becomes the start of the
            // current range; rangeStartSet is not cleared again in this class.
            if (sampleDistance[sampleIndex] >= startDistance && rangeStartSet == 0.0F && startSeen == 1) {
                rangeStart[rangeIndex] = sampleIndex;
                rangeStartSet = 1.0F;
            }
            // Set on the second fix, when sampleIndex is 1 before the increment and both slots
            // hold real fixes.
            if (sampleIndex == 1 && startFlag == 0) {
                startFlag = 1;
            }
            // After this increment sampleIndex names the oldest slot, which the next fix
            // overwrites.
            sampleIndex = (sampleIndex + 1) % historyLength;
        }
        // new step segment
        if (courseAngle != prevCourse || speedValue != prevSpeed) {
            // A changed length or heading opens a new segment, and turnPending carries it to the
            // next fix.
            turnPending = 1;
            // Slot writeIndex gets the new segment; the previous one, now the completed segment,
            // sits in the other slot.
            segmentLength[writeIndex] = input[3];
            segmentHeading[writeIndex] = input[4];
            headingHistory[headingCount] = input[4];
            segmentPosition[writeIndex] = input[0];
            // The first segment's stamp becomes startDistance, which the range-start test on new
            // fixes compares against.
            if (firstSegFlag == 0 && writeIndex == 0) {
                startDistance = input[0];
                startSeen = 1;
            }
            if (writeIndex == 1 && firstSegFlag == 0) {
                firstSegFlag = 1;
            }
            // fullHeadingHistory latches on the third segment, when all three heading slots are
            // filled and the averaged bearing can be used.
            if (headingCount == 2 && fullHeadingHistory == 0) {
                fullHeadingHistory = 1;
            }
            // Output reports the point corrected in an earlier call, the newest fix seen then and
            // the previous call's stamp, read before this segment changes them.
            output[0][0] = lastPointX;
            output[1][0] = lastPointY;
            output[0][5] = lastPointX2;
            output[1][5] = lastPointY2;
            output[0][2] = prevSample[0];
            // Both rings advance here, so every index-1 and index-2 read after this refers to the
            // new segment and the completed one.
            writeIndex = (writeIndex + 1) % windowLength;
            headingCount = (headingCount + 1) % (windowLength + 1);
        }
        // A segment waiting for a fix, or one just joined by a fix, marks the call as moving.
        if (turnFlag == 1 || turnPending == 1) {
            moveFlag = 1;
            stateMode = 0;
        }
        // An exact repeat of length, heading and stamp overrides that: no filter step runs and
        // stateMode 3 is recorded.
        if (courseAngle == prevCourse && speedValue == prevSpeed && prevSample[0] == input[0]) {
            moveFlag = 0;
            stateMode = 3;
        }
        // Saved only after the repeat test above, which needs the old stamp in prevSample[0].
        prevSample[0] = input[0];
        prevSample[5] = input[5];
        prevSample[6] = input[6];
        prevSample[7] = input[7];
        // Matching needs two fixes and two segments; agreements and fix readings start from
        // neutral defaults each time.
        if (startFlag == 1 && firstSegFlag == 1 && moveFlag == 1) {
            turnAgreement = 0.0F;
            headingAgreement = 0.0F;
            snapSpeedA = 10.0F;
            snapSpeedB = 0.0F;
            snapQuality = 10.0F;
            bearingJump = 0;
            // the last segment lies between the last two position fixes
            if (sampleDistance[(sampleIndex - 1 + historyLength) % historyLength] > segmentPosition[(writeIndex - 1 + windowLength) % windowLength]
                    && sampleDistance[(sampleIndex - 2 + historyLength) % historyLength] < segmentPosition[(writeIndex - 1 + windowLength) % windowLength]) {
                // Linear interpolation along the stamp: fixes at stamps 100 and 300 located at
                // (0,0) and (4,2), with the segment boundary at 200, give fraction 0.5 and
                // candidate (2,1).
                candidatePoints[candIdx][0] = samplePoints[(sampleIndex - 2 + historyLength) % historyLength][0]
                        + (segmentPosition[(writeIndex - 1 + windowLength) % windowLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        / (sampleDistance[(sampleIndex - 1 + historyLength) % historyLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        * (samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0] - samplePoints[(sampleIndex - 2 + historyLength) % historyLength][0]);
                candidatePoints[candIdx][1] = samplePoints[(sampleIndex - 2 + historyLength) % historyLength][1]
                        + (segmentPosition[(writeIndex - 1 + windowLength) % windowLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        / (sampleDistance[(sampleIndex - 1 + historyLength) % historyLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        * (samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1] - samplePoints[(sampleIndex - 2 + historyLength) % historyLength][1]);
                // Distance and bearing from the corrected start of the completed segment to the
                // candidate are what the fixes say that segment was; innovation entry 0 is that
                // distance minus the reported length, for example 0.8 - 0.7 = 0.1.
                fixDistance = (float) Math.sqrt(Math.pow(candidatePoints[candIdx][0] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0], 2.0)
                        + Math.pow(candidatePoints[candIdx][1] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1], 2.0));
                innovation.setEntry(0, 0, fixDistance - segmentLength[(writeIndex - 2 + windowLength) % windowLength]);
                fixBearing = angles.wrapAngle((float) Math.atan2(candidatePoints[candIdx][1] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1],
                        candidatePoints[candIdx][0] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0]));
                // candIdx advances before the reads below, so candIdx-1 is the candidate just
                // written and candIdx the previous one.
                candIdx = (candIdx + 1) % 2;
                if (candIdx == 0) {
                    segFull = 1;
                }
                // When a previous candidate exists with non-zero coordinates, the segment heading
                // and currentError come from the step between the two candidates; otherwise they
                // fall back to the bearing and distance from the corrected start.
                if (segFull == 1 && candidatePoints[(candIdx - 2 + 2) % 2][0] != 0.0F && candidatePoints[(candIdx - 2 + 2) % 2][1] != 0.0F) {
                    segHeadings[segHeadingIdx] = angles.wrapAngle((float) Math.atan2(candidatePoints[(candIdx - 1 + 2) % 2][1] - candidatePoints[(candIdx - 2 + 2) % 2][1],
                            candidatePoints[(candIdx - 1 + 2) % 2][0] - candidatePoints[(candIdx - 2 + 2) % 2][0]));
                    currentError = (float) Math.sqrt(Math.pow(candidatePoints[(candIdx - 1 + 2) % 2][0] - candidatePoints[(candIdx - 2 + 2) % 2][0], 2.0)
                            + Math.pow(candidatePoints[(candIdx - 1 + 2) % 2][1] - candidatePoints[(candIdx - 2 + 2) % 2][1], 2.0));
                    segHeadingIdx = (segHeadingIdx + 1) % 2;
                } else {
                    segHeadings[segHeadingIdx] = fixBearing;
                    currentError = fixDistance;
                    segHeadingIdx = (segHeadingIdx + 1) % 2;
                }
                if (segFull == 1 && segHeadingIdx == 0) {
                    turnFull = 1;
                }
                // turnFull latches on the first wrap of the heading ring after segFull; from then
                // bearingDiffB is the turn between the last two fix-based headings.
                if (turnFull == 1) {
                    // Angles go to degrees, through the Java remainder % 360, whose sign follows
                    // the dividend so -370 becomes -10, back to radians and then into
                    // angles.wrapAngle; process repeats this pattern throughout.
                    bearingDiffB = angles.wrapAngle((segHeadings[(segHeadingIdx - 1 + 2) % 2] - segHeadings[(segHeadingIdx - 2 + 2) % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                }
                // Expected bearing for the completed segment: once three headings exist, the
                // circular mean of the completed segment's heading and the one before it, so 80
                // and 100 degrees give 90; before that, the completed segment's heading alone.
                // headingOffset is added in both cases.
                if (fullHeadingHistory == 1) {
                    bearingHistory[bearingWriteIdx] = angles.wrapAngle((headingOffset + (float) Math.atan2(Math.sin(headingHistory[(headingCount - 2 + windowLength + 1) % (windowLength + 1)])
                            + Math.sin(headingHistory[(headingCount - 3 + windowLength + 1) % (windowLength + 1)]),
                            Math.cos(headingHistory[(headingCount - 2 + windowLength + 1) % (windowLength + 1)]) + Math.cos(headingHistory[(headingCount - 3 + windowLength + 1) % (windowLength + 1)])))
                            * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                } else {
                    bearingHistory[bearingWriteIdx] = angles.wrapAngle((segmentHeading[(writeIndex - 2 + windowLength) % windowLength] + headingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                }
                bearingWriteIdx = (bearingWriteIdx + 1) % 2;
                // bearingFull latches on the first wrap of bearingHistory; after the increment
                // bearingWriteIdx%2 is the older bearing and index-1 the newer one.
                if (bearingWriteIdx == 0) {
                    bearingFull = 1;
                }
                if (bearingFull == 1) {
                    bearingDiffA = angles.wrapAngle((bearingHistory[(bearingWriteIdx - 1 + 2) % 2] - bearingHistory[bearingWriteIdx % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                    bearingDiffC = angles.wrapAngle((fixBearing - bearingHistory[bearingWriteIdx % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                    // Only this between-fixes branch raises bearingJump, for a heading-based turn
                    // over 30 degrees; in the drift test below it keeps a low turn agreement from
                    // counting as drift.
                    if (Math.abs(bearingDiffA) > 30.0F * MathConstants.RADIANS_PER_DEGREE) {
                        bearingJump = 1;
                    }
                }
                // Innovation entry 1 is the fix bearing minus the newer expected bearing.
                innovation.setEntry(1, 0, angles.wrapAngle(fixBearing - bearingHistory[(bearingWriteIdx - 1 + 2) % 2]));
                // Both agreements pass the wrapped difference, centre 0 and spread 0.4472136 to
                // angles.gaussian; before both rings are full there is no difference to score and
                // both are set to 1.
                if (bearingFull == 1 && turnFull == 1) {
                    turnAgreement = angles.gaussian(angles.wrapAngle((bearingDiffA - bearingDiffB) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE),
                            0.0F, 0.4472136F);
                    headingAgreement = angles.gaussian(angles.wrapAngle((bearingDiffA - bearingDiffC) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE),
                            0.0F, 0.4472136F);
                } else {
                    turnAgreement = 1.0F;
                    headingAgreement = 1.0F;
                }
                // Snapshot of the newest fix's readings, used by the drift test and the noise
                // choice below and logged later.
                snapSpeedA = sampleSpeedA[(sampleIndex - 1 + historyLength) % historyLength];
                snapSpeedB = sampleSpeedB[(sampleIndex - 1 + historyLength) % historyLength];
                snapQuality = sampleQuality[(sampleIndex - 1 + historyLength) % historyLength];
                // With the speed tests passed, driftFlag becomes 1 when, with both rings full and
                // no bearing jump, turn agreement is under 0.5 while quality exceeds 0.5. Example:
                // 0.05, 3.5, quality 0.8 and agreement 0.2 give drift; agreement 0.7 gives none.
                // Failing either speed test also gives 1.
                if (!(snapSpeedA > 0.1) && !(snapSpeedB < 3.0F)
                        && (!(snapSpeedA <= 0.1) || bearingFull != 1 || turnFull != 1 || !(turnAgreement < 0.5) || !(snapQuality > 0.5) || bearingJump != 0)) {
                    driftFlag = 0;
                } else {
                    driftFlag = 1;
                }
                // With no offset yet the filter gets measureNoiseCov 1e-3 and processCov 1e-5;
                // with an offset, a reset in the previous call or drift now or before gives 1e-6
                // and 1.0, and a steady state gives 1e-4 for both.
                if (headingOffset != 0.0F) {
                    if (prevResetFlag == 1) {
                        measureNoiseCov.setEntry(0, 0, 1e-06);
                        measureNoiseCov.setEntry(1, 1, 1e-06);
                        processCov.setEntry(0, 0, 1.0);
                        processCov.setEntry(1, 1, 1.0);
                    } else if (driftFlag != 1 && prevDriftFlag != 1) {
                        if (!(snapSpeedA > 0.3) && !(snapQuality > 2.0F) || snapSpeedB != 3.0F) {
                            if (!(snapSpeedA > 0.1) && !(snapQuality > 1.0F)) {
                                measureNoiseCov.setEntry(0, 0, 0.0001);
                                measureNoiseCov.setEntry(1, 1, 0.0001);
                                processCov.setEntry(0, 0, 0.0001);
                                processCov.setEntry(1, 1, 0.0001);
                            } else {
                                measureNoiseCov.setEntry(0, 0, 0.0001);
                                measureNoiseCov.setEntry(1, 1, 0.0001);
                                processCov.setEntry(0, 0, 0.0001);
                                processCov.setEntry(1, 1, 0.0001);
                            }
                        } else {
                            measureNoiseCov.setEntry(0, 0, 0.0001);
                            measureNoiseCov.setEntry(1, 1, 0.0001);
                            processCov.setEntry(0, 0, 0.0001);
                            processCov.setEntry(1, 1, 0.0001);
                        }
                    } else {
                        measureNoiseCov.setEntry(0, 0, 1e-06);
                        measureNoiseCov.setEntry(1, 1, 1e-06);
                        processCov.setEntry(0, 0, 1.0);
                        processCov.setEntry(1, 1, 1.0);
                    }
                } else {
                    measureNoiseCov.setEntry(0, 0, 0.001);
                    measureNoiseCov.setEntry(1, 1, 0.001);
                    processCov.setEntry(0, 0, 1e-05);
                    processCov.setEntry(1, 1, 1e-05);
                }
                // A matched segment switches to mode 1 and records the two fix slots as the next
                // range, which the interpolation loop reads together with the previous range's
                // start.
                stateMode = 1;
                rangeIndex = (rangeIndex + 1) % 2;
                rangeEnd[rangeIndex] = (sampleIndex - 2 + historyLength) % historyLength;
                rangeStart[rangeIndex] = (sampleIndex - 1 + historyLength) % historyLength;
            }
            // Same matching when the segment stamp equals the older fix stamp: the fraction is 0
            // and the candidate is that fix. With distinct fix stamps at most one of the three
            // branches applies.
            if (sampleDistance[(sampleIndex - 2 + historyLength) % historyLength] == segmentPosition[(writeIndex - 1 + windowLength) % windowLength]) {
                candidatePoints[candIdx][0] = samplePoints[(sampleIndex - 2 + historyLength) % historyLength][0]
                        + (segmentPosition[(writeIndex - 1 + windowLength) % windowLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        / (sampleDistance[(sampleIndex - 1 + historyLength) % historyLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        * (samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0] - samplePoints[(sampleIndex - 2 + historyLength) % historyLength][0]);
                candidatePoints[candIdx][1] = samplePoints[(sampleIndex - 2 + historyLength) % historyLength][1]
                        + (segmentPosition[(writeIndex - 1 + windowLength) % windowLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        / (sampleDistance[(sampleIndex - 1 + historyLength) % historyLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        * (samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1] - samplePoints[(sampleIndex - 2 + historyLength) % historyLength][1]);
                fixDistance = (float) Math.sqrt(Math.pow(candidatePoints[candIdx][0] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0], 2.0)
                        + Math.pow(candidatePoints[candIdx][1] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1], 2.0));
                innovation.setEntry(0, 0, fixDistance - segmentLength[(writeIndex - 2 + windowLength) % windowLength]);
                fixBearing = angles.wrapAngle((float) Math.atan2(candidatePoints[candIdx][1] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1],
                        candidatePoints[candIdx][0] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0]));
                candIdx = (candIdx + 1) % 2;
                if (candIdx == 0) {
                    segFull = 1;
                }
                if (segFull == 1 && candidatePoints[(candIdx - 2 + 2) % 2][0] != 0.0F && candidatePoints[(candIdx - 2 + 2) % 2][1] != 0.0F) {
                    segHeadings[segHeadingIdx] = angles.wrapAngle((float) Math.atan2(candidatePoints[(candIdx - 1 + 2) % 2][1] - candidatePoints[(candIdx - 2 + 2) % 2][1],
                            candidatePoints[(candIdx - 1 + 2) % 2][0] - candidatePoints[(candIdx - 2 + 2) % 2][0]));
                    currentError = (float) Math.sqrt(Math.pow(candidatePoints[(candIdx - 1 + 2) % 2][0] - candidatePoints[(candIdx - 2 + 2) % 2][0], 2.0)
                            + Math.pow(candidatePoints[(candIdx - 1 + 2) % 2][1] - candidatePoints[(candIdx - 2 + 2) % 2][1], 2.0));
                    segHeadingIdx = (segHeadingIdx + 1) % 2;
                } else {
                    segHeadings[segHeadingIdx] = fixBearing;
                    currentError = fixDistance;
                    segHeadingIdx = (segHeadingIdx + 1) % 2;
                }
                if (segFull == 1 && segHeadingIdx == 0) {
                    turnFull = 1;
                }
                if (turnFull == 1) {
                    bearingDiffB = angles.wrapAngle((segHeadings[(segHeadingIdx - 1 + 2) % 2] - segHeadings[(segHeadingIdx - 2 + 2) % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                }
                if (fullHeadingHistory == 1) {
                    bearingHistory[bearingWriteIdx] = angles.wrapAngle((headingOffset + (float) Math.atan2(Math.sin(headingHistory[(headingCount - 2 + windowLength + 1) % (windowLength + 1)])
                            + Math.sin(headingHistory[(headingCount - 3 + windowLength + 1) % (windowLength + 1)]),
                            Math.cos(headingHistory[(headingCount - 2 + windowLength + 1) % (windowLength + 1)]) + Math.cos(headingHistory[(headingCount - 3 + windowLength + 1) % (windowLength + 1)])))
                            * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                } else {
                    bearingHistory[bearingWriteIdx] = angles.wrapAngle((segmentHeading[(writeIndex - 2 + windowLength) % windowLength] + headingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                }
                bearingWriteIdx = (bearingWriteIdx + 1) % 2;
                if (bearingWriteIdx == 0) {
                    bearingFull = 1;
                }
                if (bearingFull == 1) {
                    bearingDiffA = angles.wrapAngle((bearingHistory[(bearingWriteIdx - 1 + 2) % 2] - bearingHistory[bearingWriteIdx % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                    bearingDiffC = angles.wrapAngle((fixBearing - bearingHistory[bearingWriteIdx % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                }
                innovation.setEntry(1, 0, angles.wrapAngle(fixBearing - bearingHistory[(bearingWriteIdx - 1 + 2) % 2]));
                if (bearingFull == 1 && turnFull == 1) {
                    turnAgreement = angles.gaussian(angles.wrapAngle((bearingDiffA - bearingDiffB) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE),
                            0.0F, 0.4472136F);
                    headingAgreement = angles.gaussian(angles.wrapAngle((bearingDiffA - bearingDiffC) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE),
                            0.0F, 0.4472136F);
                } else {
                    turnAgreement = 1.0F;
                    headingAgreement = 1.0F;
                }
                snapSpeedA = sampleSpeedA[(sampleIndex - 1 + historyLength) % historyLength];
                snapSpeedB = sampleSpeedB[(sampleIndex - 1 + historyLength) % historyLength];
                snapQuality = sampleQuality[(sampleIndex - 1 + historyLength) % historyLength];
                // This branch and the next use looser drift thresholds: 0.2 for the first speed, 4
                // for the second, 0.3 for agreement and 1 for quality, and neither raises
                // bearingJump.
                if (!(snapSpeedA > 0.2) && !(snapSpeedB < 4.0F)
                        && (!(snapSpeedA <= 0.2) || bearingFull != 1 || turnFull != 1 || !(turnAgreement < 0.3) || !(snapQuality > 1.0F) || bearingJump != 0)) {
                    driftFlag = 0;
                } else {
                    driftFlag = 1;
                }
                if (headingOffset != 0.0F) {
                    if (prevResetFlag == 1) {
                        measureNoiseCov.setEntry(0, 0, 1e-06);
                        measureNoiseCov.setEntry(1, 1, 1e-06);
                        processCov.setEntry(0, 0, 1.0);
                        processCov.setEntry(1, 1, 1.0);
                    } else if (driftFlag != 1 && prevDriftFlag != 1) {
                        if (!(snapSpeedA > 0.3) && !(snapQuality > 2.0F) || snapSpeedB != 3.0F) {
                            if (!(snapSpeedA > 0.1) && !(snapQuality > 1.0F)) {
                                measureNoiseCov.setEntry(0, 0, 0.0001);
                                measureNoiseCov.setEntry(1, 1, 0.0001);
                                processCov.setEntry(0, 0, 0.0001);
                                processCov.setEntry(1, 1, 0.0001);
                            } else {
                                measureNoiseCov.setEntry(0, 0, 0.0001);
                                measureNoiseCov.setEntry(1, 1, 0.0001);
                                processCov.setEntry(0, 0, 0.0001);
                                processCov.setEntry(1, 1, 0.0001);
                            }
                        } else {
                            measureNoiseCov.setEntry(0, 0, 0.0001);
                            measureNoiseCov.setEntry(1, 1, 0.0001);
                            processCov.setEntry(0, 0, 0.0001);
                            processCov.setEntry(1, 1, 0.0001);
                        }
                    } else {
                        measureNoiseCov.setEntry(0, 0, 1e-06);
                        measureNoiseCov.setEntry(1, 1, 1e-06);
                        processCov.setEntry(0, 0, 1.0);
                        processCov.setEntry(1, 1, 1.0);
                    }
                } else {
                    measureNoiseCov.setEntry(0, 0, 0.001);
                    measureNoiseCov.setEntry(1, 1, 0.001);
                    processCov.setEntry(0, 0, 1e-05);
                    processCov.setEntry(1, 1, 1e-05);
                }
                stateMode = 1;
                rangeIndex = (rangeIndex + 1) % 2;
                rangeEnd[rangeIndex] = (sampleIndex - 2 + historyLength) % historyLength;
                rangeStart[rangeIndex] = (sampleIndex - 1 + historyLength) % historyLength;
            }
            // Segment stamp equal to the newer fix stamp: the fraction is 1, so the candidate is
            // the newer fix itself.
            if (sampleDistance[(sampleIndex - 1 + historyLength) % historyLength] == segmentPosition[(writeIndex - 1 + windowLength) % windowLength]) {
                candidatePoints[candIdx][0] = samplePoints[(sampleIndex - 2 + historyLength) % historyLength][0]
                        + (segmentPosition[(writeIndex - 1 + windowLength) % windowLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        / (sampleDistance[(sampleIndex - 1 + historyLength) % historyLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        * (samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0] - samplePoints[(sampleIndex - 2 + historyLength) % historyLength][0]);
                candidatePoints[candIdx][1] = samplePoints[(sampleIndex - 2 + historyLength) % historyLength][1]
                        + (segmentPosition[(writeIndex - 1 + windowLength) % windowLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        / (sampleDistance[(sampleIndex - 1 + historyLength) % historyLength] - sampleDistance[(sampleIndex - 2 + historyLength) % historyLength])
                        * (samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1] - samplePoints[(sampleIndex - 2 + historyLength) % historyLength][1]);
                fixDistance = (float) Math.sqrt(Math.pow(candidatePoints[candIdx][0] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0], 2.0)
                        + Math.pow(candidatePoints[candIdx][1] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1], 2.0));
                innovation.setEntry(0, 0, fixDistance - segmentLength[(writeIndex - 2 + windowLength) % windowLength]);
                fixBearing = angles.wrapAngle((float) Math.atan2(candidatePoints[candIdx][1] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1],
                        candidatePoints[candIdx][0] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0]));
                candIdx = (candIdx + 1) % 2;
                if (candIdx == 0) {
                    segFull = 1;
                }
                if (segFull == 1 && candidatePoints[(candIdx - 2 + 2) % 2][0] != 0.0F && candidatePoints[(candIdx - 2 + 2) % 2][1] != 0.0F) {
                    segHeadings[segHeadingIdx] = angles.wrapAngle((float) Math.atan2(candidatePoints[(candIdx - 1 + 2) % 2][1] - candidatePoints[(candIdx - 2 + 2) % 2][1],
                            candidatePoints[(candIdx - 1 + 2) % 2][0] - candidatePoints[(candIdx - 2 + 2) % 2][0]));
                    currentError = (float) Math.sqrt(Math.pow(candidatePoints[(candIdx - 1 + 2) % 2][0] - candidatePoints[(candIdx - 2 + 2) % 2][0], 2.0)
                            + Math.pow(candidatePoints[(candIdx - 1 + 2) % 2][1] - candidatePoints[(candIdx - 2 + 2) % 2][1], 2.0));
                    segHeadingIdx = (segHeadingIdx + 1) % 2;
                } else {
                    segHeadings[segHeadingIdx] = fixBearing;
                    currentError = fixDistance;
                    segHeadingIdx = (segHeadingIdx + 1) % 2;
                }
                if (segFull == 1 && segHeadingIdx == 0) {
                    turnFull = 1;
                }
                if (turnFull == 1) {
                    bearingDiffB = angles.wrapAngle((segHeadings[(segHeadingIdx - 1 + 2) % 2] - segHeadings[(segHeadingIdx - 2 + 2) % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                }
                if (fullHeadingHistory == 1) {
                    bearingHistory[bearingWriteIdx] = angles.wrapAngle((headingOffset + (float) Math.atan2(Math.sin(headingHistory[(headingCount - 2 + windowLength + 1) % (windowLength + 1)])
                            + Math.sin(headingHistory[(headingCount - 3 + windowLength + 1) % (windowLength + 1)]),
                            Math.cos(headingHistory[(headingCount - 2 + windowLength + 1) % (windowLength + 1)]) + Math.cos(headingHistory[(headingCount - 3 + windowLength + 1) % (windowLength + 1)])))
                            * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                } else {
                    bearingHistory[bearingWriteIdx] = angles.wrapAngle((segmentHeading[(writeIndex - 2 + windowLength) % windowLength] + headingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                }
                bearingWriteIdx = (bearingWriteIdx + 1) % 2;
                if (bearingWriteIdx == 0) {
                    bearingFull = 1;
                }
                if (bearingFull == 1) {
                    bearingDiffA = angles.wrapAngle((bearingHistory[(bearingWriteIdx - 1 + 2) % 2] - bearingHistory[bearingWriteIdx % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                    bearingDiffC = angles.wrapAngle((fixBearing - bearingHistory[bearingWriteIdx % 2]) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                }
                innovation.setEntry(1, 0, angles.wrapAngle(fixBearing - bearingHistory[(bearingWriteIdx - 1 + 2) % 2]));
                if (bearingFull == 1 && turnFull == 1) {
                    turnAgreement = angles.gaussian(angles.wrapAngle((bearingDiffA - bearingDiffB) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE),
                            0.0F, 0.4472136F);
                    headingAgreement = angles.gaussian(angles.wrapAngle((bearingDiffA - bearingDiffC) * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE),
                            0.0F, 0.4472136F);
                } else {
                    turnAgreement = 1.0F;
                    headingAgreement = 1.0F;
                }
                snapSpeedA = sampleSpeedA[(sampleIndex - 1 + historyLength) % historyLength];
                snapSpeedB = sampleSpeedB[(sampleIndex - 1 + historyLength) % historyLength];
                snapQuality = sampleQuality[(sampleIndex - 1 + historyLength) % historyLength];
                if (!(snapSpeedA > 0.2) && !(snapSpeedB < 4.0F)
                        && (!(snapSpeedA <= 0.2) || bearingFull != 1 || turnFull != 1 || !(turnAgreement < 0.3) || !(snapQuality > 1.0F) || bearingJump != 0)) {
                    driftFlag = 0;
                } else {
                    driftFlag = 1;
                }
                if (headingOffset != 0.0F) {
                    if (prevResetFlag == 1) {
                        measureNoiseCov.setEntry(0, 0, 1e-06);
                        measureNoiseCov.setEntry(1, 1, 1e-06);
                        processCov.setEntry(0, 0, 1.0);
                        processCov.setEntry(1, 1, 1.0);
                    } else if (driftFlag != 1 && prevDriftFlag != 1) {
                        if (!(snapSpeedA > 0.3) && !(snapQuality > 2.0F) || snapSpeedB != 3.0F) {
                            if (!(snapSpeedA > 0.1) && !(snapQuality > 1.0F)) {
                                measureNoiseCov.setEntry(0, 0, 0.0001);
                                measureNoiseCov.setEntry(1, 1, 0.0001);
                                processCov.setEntry(0, 0, 0.0001);
                                processCov.setEntry(1, 1, 0.0001);
                            } else {
                                measureNoiseCov.setEntry(0, 0, 0.0001);
                                measureNoiseCov.setEntry(1, 1, 0.0001);
                                processCov.setEntry(0, 0, 0.0001);
                                processCov.setEntry(1, 1, 0.0001);
                            }
                        } else {
                            measureNoiseCov.setEntry(0, 0, 0.0001);
                            measureNoiseCov.setEntry(1, 1, 0.0001);
                            processCov.setEntry(0, 0, 0.0001);
                            processCov.setEntry(1, 1, 0.0001);
                        }
                    } else {
                        measureNoiseCov.setEntry(0, 0, 1e-06);
                        measureNoiseCov.setEntry(1, 1, 1e-06);
                        processCov.setEntry(0, 0, 1.0);
                        processCov.setEntry(1, 1, 1.0);
                    }
                } else {
                    measureNoiseCov.setEntry(0, 0, 0.001);
                    measureNoiseCov.setEntry(1, 1, 0.001);
                    processCov.setEntry(0, 0, 1e-05);
                    processCov.setEntry(1, 1, 1e-05);
                }
                stateMode = 1;
                rangeIndex = (rangeIndex + 1) % 2;
                rangeEnd[rangeIndex] = (sampleIndex - 2 + historyLength) % historyLength;
                rangeStart[rangeIndex] = (sampleIndex - 1 + historyLength) % historyLength;
            }
        }
        // standing still: snap to the last position fix after a few steady fixes
        if (moveFlag == 0 && straightCount <= 6 && (posX != prevX || posY != prevY) && (driftFlag == 0 || prevDriftFlag == 0)
                && (Math.abs(posX - prevX) < 1.0F || Math.abs(posY - prevY) < 2.0F)) {
            // Snaps only from the fourth through the seventh qualifying fix, while straightCount
            // runs 3 to 6; a fix qualifies when it moved, this and the previous call are not both
            // drifting, and x changed by under 1 or y by under 2.
            if (straightCount >= 3) {
                lastPointX = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
                lastPointY = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
                lastPointX2 = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
                lastPointY2 = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
                // Both corrected-track slots collapse onto the fix, so the next dead-reckoned step
                // starts from it.
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][0] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][1] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
                prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
                prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
                output[0][0] = lastPointX;
                output[1][0] = lastPointY;
                output[0][5] = lastPointX2;
                output[1][5] = lastPointY2;
                output[0][2] = prevSample[0];
            }
            // Counting stops at 7, after which standstill fixes no longer snap until movement
            // resets the count.
            straightCount++;
        }
        // Filter step for a moving call; stateMode is 0 or 1 here, since a match sets 1 and
        // otherwise moveFlag was raised together with mode 0.
        if (moveFlag == 1) {
            straightCount = 0;
            // sensorCov gets diagonal 1 before every update; its off-diagonals stay 0 from
            // construction.
            sensorCov.setEntry(1, 1, 1.0);
            sensorCov.setEntry(0, 0, 1.0);
            // An unmatched step uses measureNoiseCov 1e-5 and processCov 1.0, overriding any drift
            // settings made earlier in this call.
            if (stateMode == 0) {
                measureNoiseCov.setEntry(0, 0, 1e-05);
                measureNoiseCov.setEntry(1, 1, 1e-05);
                processCov.setEntry(0, 0, 1.0);
                processCov.setEntry(1, 1, 1.0);
                // With an offset present, the third unmatched moving call since the latest fix
                // raises resetFlag and clears driftFlag; the next call reads resetFlag through
                // prevResetFlag.
                if (headingOffset != 0.0F) {
                    stationaryCount++;
                    if (stationaryCount == 3) {
                        resetFlag = 1;
                        stationaryCount = 0;
                        driftFlag = 0;
                    }
                }
            }
            // innovation is not cleared per call, so an unmatched step passes the mismatch from
            // the last match again.
            kalman.update(measurement, initState, innovation, stateCov, sensorCov, measureNoiseCov, processCov);
            prevStepLength = stepLength;
            // Step length is the completed segment's length plus state entry 0; the heading uses
            // the matched expected bearing only while no offset exists, otherwise the segment
            // heading plus offset.
            stepLength = (float) (segmentLength[(writeIndex - 2 + windowLength) % windowLength] + kalman.getState().getEntry(0, 0));
            if (stateMode == 1 && headingOffset == 0.0F) {
                stepHeading = angles.wrapAngle((float) ((bearingHistory[(bearingWriteIdx - 1 + 2) % 2] + headingOffset + kalman.getState().getEntry(1, 0)) * MathConstants.DEGREES_PER_RADIAN % 360.0
                        * MathConstants.RADIANS_PER_DEGREE));
            } else {
                stepHeading = angles.wrapAngle((float) ((segmentHeading[(writeIndex - 2 + windowLength) % windowLength] + headingOffset + kalman.getState().getEntry(1, 0)) * MathConstants.DEGREES_PER_RADIAN % 360.0
                        * MathConstants.RADIANS_PER_DEGREE));
            }
            // Four cases set the corrected end of the completed segment: with no offset it is the
            // newest fix in both modes; with an offset it is dead-reckoned from the corrected
            // start, so start (0,0) and a step of 0.7 at 90 degrees give about (0,0.7).
            if (stateMode == 0 && headingOffset == 0.0F) {
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][0] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][1] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
                lastPointX = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
                lastPointY = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
            }
            if (stateMode == 0 && headingOffset != 0.0F) {
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][0] = (float) (prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0] + stepLength * Math.cos(stepHeading));
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][1] = (float) (prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1] + stepLength * Math.sin(stepHeading));
                lastPointX = prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][0];
                lastPointY = prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][1];
            }
            if (stateMode == 1 && headingOffset != 0.0F) {
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][0] = (float) (prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0] + stepLength * Math.cos(stepHeading));
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][1] = (float) (prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1] + stepLength * Math.sin(stepHeading));
                lastPointX = prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][0];
                lastPointY = prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][1];
            }
            if (stateMode == 1 && headingOffset == 0.0F) {
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][0] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
                prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][1] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
                lastPointX = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
                lastPointY = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
            }
            // The same corrected point goes through the filter three times per moving call; a
            // constant input of 5 from rest yields 1.464, 4.393 and 5.607 on the first call, then
            // settles toward 5.
            for (int pass = 0; pass <= 2; pass++) {
                filterInX[cornerIdx] = lastPointX;
                filterOutX[cornerIdx] = filterNumCoeffs[0] * filterInX[cornerIdx] + filterNumCoeffs[1] * filterInX[(cornerIdx + 3 - 1) % 3] + filterNumCoeffs[2] * filterInX[(cornerIdx + 3 - 2) % 3]
                        - filterDenCoeffs[1] * filterOutX[(cornerIdx + 3 - 1) % 3] - filterDenCoeffs[2] * filterOutX[(cornerIdx + 3 - 2) % 3];
                lastFilterX = filterOutX[cornerIdx];
                filterInY[cornerIdx] = lastPointY;
                filterOutY[cornerIdx] = filterNumCoeffs[0] * filterInY[cornerIdx] + filterNumCoeffs[1] * filterInY[(cornerIdx + 3 - 1) % 3] + filterNumCoeffs[2] * filterInY[(cornerIdx + 3 - 2) % 3]
                        - filterDenCoeffs[1] * filterOutY[(cornerIdx + 3 - 1) % 3] - filterDenCoeffs[2] * filterOutY[(cornerIdx + 3 - 2) % 3];
                lastFilterY = filterOutY[cornerIdx];
                cornerIdx = (cornerIdx + 1) % 3;
            }
            // place the fixes of the last range onto the corrected segment
            if (stateMode == 1 && sampleDistance[(sampleIndex - 2 + historyLength) % historyLength] > segmentPosition[(writeIndex - 2 + windowLength) % windowLength]) {
                // Moves each fix of the range onto the corrected segment at its stamp's fraction
                // between the segment's start and end stamps: stamps 100 to 200, a fix at 150 and
                // corrected ends (0,0) and (2,0) give (1,0). The bounds are fix slots 0 or 1, and
                // when the start slot exceeds the end slot the loop runs zero times.
                for (int idx = (int) rangeStart[(rangeIndex - 1 + 2) % 2]; idx <= rangeEnd[rangeIndex]; idx++) {
                    interpPoints[idx][0] = (sampleDistance[idx] - segmentPosition[(writeIndex - 2 + windowLength) % windowLength])
                            / (segmentPosition[(writeIndex - 1 + windowLength) % windowLength] - segmentPosition[(writeIndex - 2 + windowLength) % windowLength])
                            * (prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][0] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0])
                            + prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0];
                    interpPoints[idx][1] = (sampleDistance[idx] - segmentPosition[(writeIndex - 2 + windowLength) % windowLength])
                            / (segmentPosition[(writeIndex - 1 + windowLength) % windowLength] - segmentPosition[(writeIndex - 2 + windowLength) % windowLength])
                            * (prevSegPoints[(writeIndex - 1 + windowLength) % windowLength][1] - prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1])
                            + prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1];
                    // A negative stamp offset means the fix lies before the segment start.
                    if (sampleDistance[idx] - segmentPosition[(writeIndex - 2 + windowLength) % windowLength] < 0.0F) {
                        backtrackFlag = 1;
                    }
                }
            }
            // Dead reckoning with the raw length and heading only, the track the heading fit
            // compares the corrected track against.
            reckonedPoints[(writeIndex - 1 + windowLength) % windowLength][0] = (float) (reckonedPoints[(writeIndex - 2 + windowLength) % windowLength][0]
                    + segmentLength[(writeIndex - 2 + windowLength) % windowLength] * Math.cos(segmentHeading[(writeIndex - 2 + windowLength) % windowLength]));
            reckonedPoints[(writeIndex - 1 + windowLength) % windowLength][1] = (float) (reckonedPoints[(writeIndex - 2 + windowLength) % windowLength][1]
                    + segmentLength[(writeIndex - 2 + windowLength) % windowLength] * Math.sin(segmentHeading[(writeIndex - 2 + windowLength) % windowLength]));
            // After three fits under the bias lock, estimatedPoints dead-reckons with the raw
            // segment length and the offset heading; before that its older slot mirrors the
            // corrected start.
            if (biasLocked == 1 && biasCount == 3) {
                estimatedPoints[(writeIndex - 1 + windowLength) % windowLength][0] = (float) (estimatedPoints[(writeIndex - 2 + windowLength) % windowLength][0]
                        + segmentLength[(writeIndex - 2 + windowLength) % windowLength] * Math.cos(angles.wrapAngle((segmentHeading[(writeIndex - 2 + windowLength) % windowLength] + headingOffset)
                        * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE)));
                estimatedPoints[(writeIndex - 1 + windowLength) % windowLength][1] = (float) (estimatedPoints[(writeIndex - 2 + windowLength) % windowLength][1]
                        + segmentLength[(writeIndex - 2 + windowLength) % windowLength] * Math.sin(angles.wrapAngle((segmentHeading[(writeIndex - 2 + windowLength) % windowLength] + headingOffset)
                        * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE)));
            } else {
                estimatedPoints[(writeIndex - 2 + windowLength) % windowLength][0] = prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0];
                estimatedPoints[(writeIndex - 2 + windowLength) % windowLength][1] = prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1];
            }
            // 23 fields: dead-reckoned start, estimated end, corrected point, newest fix, offset,
            // the three fix readings, turn agreement, mode, bearing turns A to C, the older
            // expected bearing, the latest segment heading, drift and reset flags, then the Kalman
            // heading state and heading innovation in degrees.
            String line = reckonedPoints[(writeIndex - 2 + windowLength) % windowLength][0] + ";" + reckonedPoints[(writeIndex - 2 + windowLength) % windowLength][1] + ";"
                    + estimatedPoints[(writeIndex - 1 + windowLength) % windowLength][0] + ";"
                    + estimatedPoints[(writeIndex - 1 + windowLength) % windowLength][1] + ";" + lastPointX + ";" + lastPointY + ";"
                    + samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0] + ";"
                    + samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1] + ";" + headingOffset + ";" + snapSpeedB + ";" + snapSpeedA + ";" + snapQuality + ";"
                    + turnAgreement + ";" + stateMode + ";" + bearingDiffA
                    + ";" + bearingDiffB + ";" + bearingDiffC + ";" + bearingHistory[bearingWriteIdx] + ";" + segHeadings[(segHeadingIdx - 1 + 2) % 2] + ";" + driftFlag + ";" + resetFlag + ";"
                    + kalman.getState().getEntry(1, 0) * MathConstants.DEGREES_PER_RADIAN + ";" + innovation.getEntry(1, 0) * MathConstants.DEGREES_PER_RADIAN
                    + "\n";
            log.add(line);
            // collect corrected and dead-reckoned points for the heading offset fit
            if (stateMode == 1) {
                // Each matched step adds the corrected and dead-reckoned starts of the completed
                // segment as one pair of fit samples, then may reject it below.
                fitReady = 1;
                rawSamplesA[sampleWriteIdx][0] = prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][0];
                rawSamplesA[sampleWriteIdx][1] = prevSegPoints[(writeIndex - 2 + windowLength) % windowLength][1];
                // The third columns add a new Gaussian draw onto what the slot already held, so
                // the noise accumulates across ring wraps.
                noiseSample = (float) (random.nextGaussian() * Math.sqrt(noiseVar) + noiseMean);
                rawSamplesA[sampleWriteIdx][2] = rawSamplesA[sampleWriteIdx][2] + noiseSample;
                rawSamplesB[sampleWriteIdx][0] = reckonedPoints[(writeIndex - 2 + windowLength) % windowLength][0];
                rawSamplesB[sampleWriteIdx][1] = reckonedPoints[(writeIndex - 2 + windowLength) % windowLength][1];
                noiseSample = (float) (random.nextGaussian() * Math.sqrt(noiseVar) + noiseMean);
                rawSamplesB[sampleWriteIdx][2] = rawSamplesB[sampleWriteIdx][2] + noiseSample;
                // Stamp and error tags let the checks below reject outliers and time gaps.
                sampleTimes[sampleWriteIdx] = segmentPosition[(writeIndex - 1 + windowLength) % windowLength];
                sampleErrors[sampleWriteIdx] = currentError;
                // bearingCount counts accepted samples up to 10, the number the fit waits for.
                if (bearingCount <= 9) {
                    bearingCount++;
                }
                sampleWriteIdx = (sampleWriteIdx + 1) % sampleCount;
                // A candidate step longer than 1.5 discards the whole collection. A doubtful
                // sample with full rings, such as error 0.05 or agreement 0.2, is dropped by
                // rewinding the write index so the next sample overwrites it. A stamp gap over
                // 1500 restarts the collection from this sample.
                if (sampleErrors[(sampleWriteIdx - 1 + sampleCount) % sampleCount] > 1.5) {
                    bearingCount = 0;
                    fitReady = 0;
                    fitStatus = 1.0F;
                } else if (bearingFull == 1 && turnFull == 1
                        && (sampleErrors[(sampleWriteIdx - 1 + sampleCount) % sampleCount] < 0.1 || snapSpeedA > 0.2 || turnAgreement < 0.3 || snapSpeedB < 3.0F || snapQuality > 1.0F)) {
                    sampleWriteIdx = (sampleWriteIdx - 1 + sampleCount) % sampleCount;
                    bearingCount--;
                    fitReady = 0;
                    fitStatus = 1.0F;
                } else if (bearingCount > 1 && sampleTimes[(sampleWriteIdx - 1 + sampleCount) % sampleCount] - sampleTimes[(sampleWriteIdx - 2 + sampleCount) % sampleCount] > 1500.0F) {
                    bearingCount = 1;
                    fitReady = 0;
                    fitStatus = 1.0F;
                }
            }
            // estimate the heading offset from line fits in three rotated frames
            if (bearingCount == 10 && fitReady == 1) {
                // Once ten samples are held, every further accepted sample triggers a refit over
                // the latest ten; clearing fitReady limits this to one fit per sample.
                fitReady = 0;
                fitStatus = 0.0F;
                xFitter.clear();
                yFitter.clear();
                xRotFitter.clear();
                yRotFitter.clear();
                xPerpFitter.clear();
                yPerpFitter.clear();
                // Starting at sampleWriteIdx reads the ring oldest first, so indexes 0 and 9 are
                // the ends of the fitted lines.
                for (int idx = 0; idx < sampleCount; idx++) {
                    pathSamplesX[idx][0] = rawSamplesA[(sampleWriteIdx + idx) % sampleCount][0];
                    pathSamplesX[idx][1] = rawSamplesA[(sampleWriteIdx + idx) % sampleCount][1];
                    pathSamplesX[idx][2] = rawSamplesA[(sampleWriteIdx + idx) % sampleCount][2];
                    pathSamplesY[idx][0] = rawSamplesB[(sampleWriteIdx + idx) % sampleCount][0];
                    pathSamplesY[idx][1] = rawSamplesB[(sampleWriteIdx + idx) % sampleCount][1];
                    pathSamplesY[idx][2] = rawSamplesB[(sampleWriteIdx + idx) % sampleCount][2];
                    // The 45-degree frame maps (x, y) to (c*x + c*y, -c*x + c*y) with c =
                    // 0.70710678, and the 90-degree frame maps it to (y, -x). SimpleRegression
                    // regresses y on x and reports a NaN slope when all x are equal, so a path
                    // parallel to the y axis fails in one frame but not in the turned ones.
                    rotatedSamplesA[idx][0] = 0.70710678 * pathSamplesX[idx][0] + 0.70710678 * pathSamplesX[idx][1];
                    rotatedSamplesA[idx][1] = -0.70710678 * pathSamplesX[idx][0] + 0.70710678 * pathSamplesX[idx][1];
                    rotatedSamplesB[idx][0] = 0.70710678 * pathSamplesY[idx][0] + 0.70710678 * pathSamplesY[idx][1];
                    rotatedSamplesB[idx][1] = -0.70710678 * pathSamplesY[idx][0] + 0.70710678 * pathSamplesY[idx][1];
                    perpSamplesA[idx][0] = pathSamplesX[idx][1];
                    perpSamplesA[idx][1] = -pathSamplesX[idx][0];
                    perpSamplesB[idx][0] = pathSamplesY[idx][1];
                    perpSamplesB[idx][1] = -pathSamplesY[idx][0];
                    xFitter.addData(pathSamplesX[idx][0], pathSamplesX[idx][1]);
                    yFitter.addData(pathSamplesY[idx][0], pathSamplesY[idx][1]);
                    xRotFitter.addData(rotatedSamplesA[idx][0], rotatedSamplesA[idx][1]);
                    yRotFitter.addData(rotatedSamplesB[idx][0], rotatedSamplesB[idx][1]);
                    xPerpFitter.addData(perpSamplesA[idx][0], perpSamplesA[idx][1]);
                    yPerpFitter.addData(perpSamplesB[idx][0], perpSamplesB[idx][1]);
                }
                xFitSlope = (float) xFitter.getSlope();
                yFitSlope = (float) yFitter.getSlope();
                xFitOffset = (float) xFitter.getIntercept();
                yFitOffset = (float) yFitter.getIntercept();
                xRotSlope = (float) xRotFitter.getSlope();
                yRotSlope = (float) yRotFitter.getSlope();
                xRotOffset = (float) xRotFitter.getIntercept();
                yRotOffset = (float) yRotFitter.getIntercept();
                xPerpSlope = (float) xPerpFitter.getSlope();
                yPerpSlope = (float) yPerpFitter.getSlope();
                xPerpOffset = (float) xPerpFitter.getIntercept();
                yPerpOffset = (float) yPerpFitter.getIntercept();
                // errSumX and errSumY add the absolute residuals of both paths in the unrotated
                // frame only, and their total gates the whole offset update.
                errSumX = 0.0F;
                errSumY = 0.0F;
                for (int idx = 0; idx < sampleCount; idx++) {
                    fitX[idx] = (float) (pathSamplesX[idx][0] * xFitSlope + xFitOffset);
                    fitY[idx] = (float) (pathSamplesY[idx][0] * yFitSlope + yFitOffset);
                    fitRotX[idx] = (float) (rotatedSamplesA[idx][0] * xRotSlope + xRotOffset);
                    fitRotY[idx] = (float) (rotatedSamplesB[idx][0] * yRotSlope + yRotOffset);
                    fitPerpX[idx] = (float) (perpSamplesA[idx][0] * xPerpSlope + xPerpOffset);
                    fitPerpY[idx] = (float) (perpSamplesB[idx][0] * yPerpSlope + yPerpOffset);
                    errSumX = (float) (Math.abs(fitX[idx] - pathSamplesX[idx][1]) + errSumX);
                    errSumY = (float) (Math.abs(fitY[idx] - pathSamplesY[idx][1]) + errSumY);
                }
                // A total below 100 accepts the fit; a NaN slope makes the total NaN and fails
                // this test.
                if (errSumX + errSumY < 100.0F) {
                    // Each candidate is the direction of the dead-reckoned fitted line minus that
                    // of the corrected one, measured between first and last sample. Corrected at
                    // 10 degrees and dead-reckoned at 40 give 30, so the chosen offset -30 turns a
                    // 40-degree segment heading into 10.
                    rawHeadingA = angles.wrapAngle((float) (Math.atan2(fitY[sampleCount - 1] - fitY[0], pathSamplesY[sampleCount - 1][0] - pathSamplesY[0][0])
                            - Math.atan2(fitX[sampleCount - 1] - fitX[0], pathSamplesX[sampleCount - 1][0] - pathSamplesX[0][0])) * MathConstants.DEGREES_PER_RADIAN
                            % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                    // The pi-shifted twin covers the reversed direction; with the three frames
                    // this gives six candidates.
                    rawHeadingD = angles.wrapAngle((rawHeadingA + MathConstants.PI) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                    rawHeadingB = angles.wrapAngle((float) (Math.atan2(fitRotY[sampleCount - 1] - fitRotY[0], rotatedSamplesB[sampleCount - 1][0] - rotatedSamplesB[0][0])
                            - Math.atan2(fitRotX[sampleCount - 1] - fitRotX[0], rotatedSamplesA[sampleCount - 1][0] - rotatedSamplesA[0][0])) * MathConstants.DEGREES_PER_RADIAN
                            % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                    rawHeadingE = angles.wrapAngle((rawHeadingB + MathConstants.PI) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                    rawHeadingC = angles.wrapAngle((float) (Math.atan2(fitPerpY[sampleCount - 1] - fitPerpY[0], perpSamplesB[sampleCount - 1][0] - perpSamplesB[0][0])
                            - Math.atan2(fitPerpX[sampleCount - 1] - fitPerpX[0], perpSamplesA[sampleCount - 1][0] - perpSamplesA[0][0])) * MathConstants.DEGREES_PER_RADIAN
                            % 360.0F * MathConstants.RADIANS_PER_DEGREE);
                    rawHeadingF = angles.wrapAngle((rawHeadingC + MathConstants.PI) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE);
                    // A second estimate taken from the samples themselves: the circular mean of
                    // per-step direction differences, used to pick among the line-fit candidates.
                    sumSinA = 0.0F;
                    sumCosA = 0.0F;
                    for (int idx = 0; idx < sampleCount - 1; idx++) {
                        segmentAnglesA[idx] = (float) Math.atan2(pathSamplesX[idx + 1][1] - pathSamplesX[idx][1], pathSamplesX[idx + 1][0] - pathSamplesX[idx][0]);
                        segmentAnglesB[idx] = (float) Math.atan2(pathSamplesY[idx + 1][1] - pathSamplesY[idx][1], pathSamplesY[idx + 1][0] - pathSamplesY[idx][0]);
                        turnAngles[idx] = angles.wrapAngle((segmentAnglesB[idx] - segmentAnglesA[idx]) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                                * MathConstants.RADIANS_PER_DEGREE) * MathConstants.DEGREES_PER_RADIAN;
                        sumSinA = (float) (Math.sin(turnAngles[idx] * MathConstants.RADIANS_PER_DEGREE) + sumSinA);
                        sumCosA = (float) (Math.cos(turnAngles[idx] * MathConstants.RADIANS_PER_DEGREE) + sumCosA);
                    }
                    // atan2 of summed sines and cosines keeps the mean right across ±180 degrees;
                    // 170 and -170 average to 180, not 0.
                    meanTurn = (float) Math.atan2(sumSinA, sumCosA);
                    for (int idx = 0; idx < sampleCount - 1; idx++) {
                        // turnAngles is in degrees and meanTurn in radians, hence the conversion
                        // before subtracting.
                        sortedTurnDev[idx] = Math.abs(angles.wrapAngle((turnAngles[idx] * MathConstants.RADIANS_PER_DEGREE - meanTurn)
                                * MathConstants.DEGREES_PER_RADIAN % 360.0F * MathConstants.RADIANS_PER_DEGREE));
                        turnDevs[idx] = sortedTurnDev[idx];
                    }
                    Arrays.sort(sortedTurnDev);
                    // Each sorted deviation is traced to a turnAngles slot with an equal value;
                    // for equal deviations the later slot wins each time.
                    for (int idx = 0; idx < sampleCount - 1; idx++) {
                        for (int other = 0; other < sampleCount - 1; other++) {
                            if (sortedTurnDev[idx] == turnDevs[other]) {
                                sortIndexes[idx] = other;
                            }
                        }
                    }
                    // mean over all but the two largest deviations
                    sumSinA = 0.0F;
                    sumCosA = 0.0F;
                    for (int idx = 0; idx < sampleCount - 1 - 2; idx++) {
                        sumSinA = (float) (Math.sin(turnAngles[sortIndexes[idx]] * MathConstants.RADIANS_PER_DEGREE) + sumSinA);
                        sumCosA = (float) (Math.cos(turnAngles[sortIndexes[idx]] * MathConstants.RADIANS_PER_DEGREE) + sumCosA);
                    }
                    // savedBias keeps the pre-fit headingBias so the lock can restore it on the
                    // third fit.
                    savedBias = headingBias;
                    meanHeadingOffset = (float) Math.atan2(sumSinA, sumCosA);
                    // Each candidate is scored by its wrapped distance from the trimmed mean: with
                    // a mean of 30 degrees, A at 31 scores 1 degree and D at -149 scores 179.
                    candidateErrors[0] = Math.abs(angles.wrapAngle((rawHeadingA - meanHeadingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE));
                    candidateErrors[1] = Math.abs(angles.wrapAngle((rawHeadingD - meanHeadingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE));
                    candidateErrors[2] = Math.abs(angles.wrapAngle((rawHeadingC - meanHeadingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE));
                    candidateErrors[3] = Math.abs(angles.wrapAngle((rawHeadingF - meanHeadingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE));
                    candidateErrors[4] = Math.abs(angles.wrapAngle((rawHeadingB - meanHeadingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE));
                    candidateErrors[5] = Math.abs(angles.wrapAngle((rawHeadingE - meanHeadingOffset) * MathConstants.DEGREES_PER_RADIAN % 360.0F
                            * MathConstants.RADIANS_PER_DEGREE));
                    candidateErrorsCopy[0] = candidateErrors[0];
                    candidateErrorsCopy[1] = candidateErrors[1];
                    candidateErrorsCopy[2] = candidateErrors[2];
                    candidateErrorsCopy[3] = candidateErrors[3];
                    candidateErrorsCopy[4] = candidateErrors[4];
                    candidateErrorsCopy[5] = candidateErrors[5];
                    // Sorting puts the minimum first; the copy keeps candidate order for the
                    // matches below, where on a tie the last matching test wins.
                    Arrays.sort(candidateErrors);
                    minError = candidateErrors[0];
                    // The offset is the negated candidate, which rotates dead-reckoned headings
                    // onto the corrected track.
                    if (minError == candidateErrorsCopy[0]) {
                        headingOffset = -rawHeadingA;
                    }
                    if (minError == candidateErrorsCopy[1]) {
                        headingOffset = -rawHeadingD;
                    }
                    if (minError == candidateErrorsCopy[2]) {
                        headingOffset = -rawHeadingC;
                    }
                    if (minError == candidateErrorsCopy[3]) {
                        headingOffset = -rawHeadingF;
                    }
                    if (minError == candidateErrorsCopy[4]) {
                        headingOffset = -rawHeadingB;
                    }
                    if (minError == candidateErrorsCopy[5]) {
                        headingOffset = -rawHeadingE;
                    }
                    // headingBias follows each fit until the third locked fit, which restores the
                    // pre-fit value.
                    headingBias = headingOffset;
                    // biasCount counts only fits after the lock and stops at 3.
                    if (biasCount <= 2 && biasLocked == 1) {
                        biasCount++;
                    }
                    if (biasLocked == 1 && biasCount == 3) {
                        headingBias = savedBias;
                    }
                }
                // This sits outside the error gate, so a non-zero headingBias kept from an earlier
                // fit also sets the lock.
                if (headingBias != 0.0F) {
                    biasLocked = 1;
                }
            }
        }
        // Stored after all comparisons so the next call detects changes against this record.
        prevX = posX;
        prevY = posY;
        prevCourse = courseAngle;
        prevSpeed = speedValue;
        // turnFlag lasts one call, while turnPending keeps a later segment waiting for its fix.
        turnFlag = 0;
        // The newest fix becomes the raw point that the next segment writes to output column 5.
        lastPointX2 = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
        lastPointY2 = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
        // Flags of this call that the next call's drift and noise choices read.
        prevDriftFlag = driftFlag;
        prevResetFlag = resetFlag;
        prevMode = stateMode;
        // Row 1 gets the newest slot and row 0 the oldest, which is slot sampleIndex after its
        // increment.
        interpolatedPoints[1][0] = interpPoints[(sampleIndex - 1 + historyLength) % historyLength][0];
        interpolatedPoints[1][1] = interpPoints[(sampleIndex - 1 + historyLength) % historyLength][1];
        interpolatedPoints[0][0] = interpPoints[sampleIndex][0];
        interpolatedPoints[0][1] = interpPoints[sampleIndex][1];
        // Same row order as interpolatedPoints, but with the unmoved fixes.
        rawPoints[1][0] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][0];
        rawPoints[1][1] = samplePoints[(sampleIndex - 1 + historyLength) % historyLength][1];
        rawPoints[0][0] = samplePoints[sampleIndex][0];
        rawPoints[0][1] = samplePoints[sampleIndex][1];
    }

    /**
     * Ring sizes read by the constructor; with a length of 2, index-2 and index itself name the
     * same older slot, and the fit's limit of 10 accepted samples is written as a literal matching
     * sampleCount.
     */
    private int historyLength; // 2
    private int windowLength; // 2
    private int sampleCount; // 10
}
