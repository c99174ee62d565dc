/*
 * Turns each sensor sample into step-level pose data: process takes Euler angles in degrees, gyro
 * and accelerometer axes, timestamps and a sigma, remaps and normalizes them, low-pass filters the
 * acceleration and flags whether the device is near 1 g and barely rotating. StepDetector consumes
 * these flags and signals; on each detected step its 11-row state is copied into 50-slot ring
 * buffers, optionally driving AttitudeTracker for a heading, and PeakDetector reads those buffers
 * and writes into the caller's result array. All state lives in fields, so process must be called
 * once per sample in time order.
 */
package de.syralio.assist.estimate;

import de.syralio.assist.sensor.math.MathConstants;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public class PoseEstimator {
	 private Array2DRowRealMatrix accelVector = new Array2DRowRealMatrix(3, 1);
	 private Array2DRowRealMatrix rawAccelVector = new Array2DRowRealMatrix(3, 1);
	 private Array2DRowRealMatrix gyroVector = new Array2DRowRealMatrix(3, 1);
	
	 private float recordedSigma;
	 private float halfStepInterval;
	
	 private float accelMagnitude;
	 private float rawAccelMagnitude;
	 private float gyroMagnitude;
	
	 /**
	  * Denominator (a0 = 1) and numerator of a second-order IIR filter; both sum to about 0.02217,
	  * so a constant input settles with gain near 1, while the zeroed buffers make early outputs
	  * rise from zero.
	  */
	 private static float[] denominatorCoefficients = new float[] { 1,
	 -1.7786318f,
	 0.80080265f };
	 private static float[] numeratorCoefficients = new float[] { 0.0055427174f, 0.011085435f, 0.0055427174f };
	 /**
	  * Per-axis rings of three filter outputs and inputs; historyIndex[i] points at the slot for
	  * the current sample.
	  */
	 private float[][] filteredHistory = new float[3][3];
	 private float[][] rawHistory = new float[3][3];
	
	 /**
	  * Ring buffers of 50 step records, written together at stepIndex so one slot index across
	  * them describes one step.
	  */
	 private float[] stepBearings = new float[50];
	 private float[] stepLengths = new float[50];
	 private float[][] eulerAngles = new float[3][1];
	 private float[] stepMagnitudes = new float[50];
	
	 private int[] historyIndex = new int[] { 0, 0, 0 };
	 private int stepIndex = 0;
	
	 /**
	  * Mode 1 propagates step heading through AttitudeTracker; being static, the value is shared
	  * by all instances.
	  */
	 private static int orientationMode = 0;
	 private int orientationReady = 0;
	 private float[][] initialBias = new float[3][1];
	 private float[][] initQuaternion = new float[4][1];
	 private float[][] attitudeAngles = new float[3][1];
	
	 private float[][] rawAngles = new float[3][1];
	
	 private int accelInRange = 0;
	 private int gyroStill = 0;
	 private int detectedStep = 0;
	 private float[][] stepEstimate = new float[11][1];
	
	 private int[] stepIndices = new int[50];
	 private float[] stepDurations = new float[50];
	 private float[] stepHeadings = new float[50];
	
	 private double startTime;
	 private int sampleCount = 0;
	
	 /**
	  * Per-sample histories; sampleCount stops at 200, so slot 199 is overwritten by every sample
	  * after the 200th.
	  */
	 private float[][] gyroHistory = new float[3][200];
	 private float[] intervalHistory = new float[200];
	
	 private float sampleInterval;
	 private float timeElapsed;
	 private float timeDelta;
	 private float[][] firstQuaternion = new float[4][1];
	
	 private float[][] scratchVector = new float[3][1];
	
	
	 StepDetector stepDetector = new StepDetector();
	 AttitudeMath mathHelper = new AttitudeMath();
	 AttitudeSolver attitudeSolver = new AttitudeSolver();
	 AttitudeTracker attitudeTracker = new AttitudeTracker();
	 PeakDetector peakDetector = new PeakDetector();
	
	 private Array2DRowRealMatrix deltaVector = new Array2DRowRealMatrix(3, 1);
	
	 private Array2DRowRealMatrix quaternionState = new Array2DRowRealMatrix(4, 1);
	
	 private int sampleIndex = 0;
	 private float gravity = 0;
	
	 private float[][] biasVector = new float[3][1];
	
	 SimpleRegression accelFilterX = new SimpleRegression(true);
	 SimpleRegression accelFilterY = new SimpleRegression(true);
	
	 private int filterIndex = 0;
	 private float[] filterStateA = new float[7];
	 private float[] filterStateB = new float[7];
	 private int filterCounter = 0;
	 private float accelPeak = 0;
	 private float gyroPeak = 0;
	 private float magnetPeak = 0;
	 private float lastPeak = 0;
	 private int peakCount = 0;
	
	 private float lastAccelNorm = 0;
	 private float lastGyroNorm = 0;
	
	 private float[][] covarianceA = new float[3][4];
	 private float[][] covarianceB = new float[3][4];
	 private float[][] covarianceC = new float[3][4];
	
	 private float[] quaternionBufferA = new float[4];
	 private float[] quaternionBufferB = new float[4];
	 private int quaternionCount = 0;
	
	 private float[][] bearingVector = new float[3][1];
	
	 private float bearingA = 0f;
	 private float bearingB = 0f;
	
	 private Array2DRowRealMatrix vectorScratchA = new Array2DRowRealMatrix(3, 1);
	 private Array2DRowRealMatrix vectorScratchB = new Array2DRowRealMatrix(3, 1);
	
	 private int outputFlag = 0;
	
	
	
	
	 public PoseEstimator() {
	
	 }
	
	 public void process(float yawAngle, float pitchAngle, float rollAngle, float gyroZ,
	 float gyroY, float gyroX, float accelX, float accelY, float accelZ,
	 double timestamp, double timeLast, double sigma, float[] result) {
	 int i;
	 int hasStep;
	
	
	 // Runs on the first call only: gravity and biases are fetched once and kept for the life of
	 // this instance.
	 if (sampleIndex == 0) {
	 gravity = HeadingModel.gravity();
	
	 biasVector[0][0] = HeadingEstimator.biasX();
	 biasVector[1][0] = HeadingEstimator.biasY();
	 biasVector[2][0] = HeadingEstimator.biasZ();
	
	 sampleIndex = 1;
	
	 System.out.println("bias " + biasVector[0][0] + " " + biasVector[1][0]
	 + " " + biasVector[2][0] + " gravity " + gravity);
	 }
	
	
	 // Cleared on every call, so a 1 in result[3] means PeakDetector set it during this sample.
	 result[3] = 0;
	
	 /*rotation*/
	 eulerAngles[0][0] = mathHelper.wrapAngle(rollAngle * MathConstants.RADIANS_PER_DEGREE);
	 eulerAngles[1][0] = mathHelper.wrapAngle(pitchAngle * MathConstants.RADIANS_PER_DEGREE);
	 // Yaw is negated; rows hold roll, pitch, yaw as AttitudeMath.eulerToQuaternion expects.
	 eulerAngles[2][0] = mathHelper.wrapAngle(-yawAngle * MathConstants.RADIANS_PER_DEGREE);
	
	 // normalized to the estimated gravity
	 rawAccelVector.setEntry(0, 0, accelY / gravity * 9.81f);
	 // Device y becomes x and negated x becomes y; a reading equal to gravity maps to 9.81, e.g.
	 // accelZ 9.7 with gravity 9.7 gives 9.81.
	 rawAccelVector.setEntry(1, 0, -accelX / gravity * 9.81f);
	 rawAccelVector.setEntry(2, 0, accelZ / gravity * 9.81f);

	
	 // Parameters arrive as gyroZ, gyroY, gyroX; row 0 takes gyroY, row 1 negated gyroZ, row 2
	 // gyroX.
	 gyroVector.setEntry(0, 0, gyroY);
	 gyroVector.setEntry(1, 0, -gyroZ);
	 gyroVector.setEntry(2, 0, gyroX);
	
	
	 if (sampleCount == 0) {
	 startTime = timestamp;
	 }
	
	 if (sampleCount > 0) {
	 // Both stamps are made relative to startTime in double before the float cast, keeping
	 // precision for large absolute stamps; the /1000 turns a difference of 20 into 0.02.
	 timeElapsed = (float) (timestamp - startTime);
	 timeDelta = (float) (timeLast - startTime);
	
	 sampleInterval = (timeElapsed - timeDelta) / 1000;
	
	 gyroHistory[0][sampleCount - 1] = (float) gyroVector.getEntry(0, 0);
	 gyroHistory[1][sampleCount - 1] = (float) gyroVector.getEntry(1, 0);
	 gyroHistory[2][sampleCount - 1] = (float) gyroVector.getEntry(2, 0);
	
	 intervalHistory[sampleCount - 1] = sampleInterval;
	
	 // Captured on the second call, the first one with a measured interval.
	 if (sampleCount == 1) {
	 mathHelper.eulerToQuaternion(eulerAngles, firstQuaternion);
	 }
	 // recordedSigma stays 0 through the first sample and afterwards follows the latest sigma.
	 recordedSigma = (float) sigma;
	 }
	
	 // second-order IIR low-pass filter per axis over a ring buffer of three samples
	 for (i = 0; i <= 2; i++) {
	 rawHistory[i][historyIndex[i]] = (float) rawAccelVector.getEntry(i, 0);
	 // Computes y[n] = b0·x[n] + b1·x[n−1] + b2·x[n−2] − a1·y[n−1] − a2·y[n−2]; adding 3 before %
	 // 3 keeps the index non-negative, so at index 0 the earlier samples sit in slots 2 and 1.
	 filteredHistory[i][historyIndex[i]] = numeratorCoefficients[0] * rawHistory[i][historyIndex[i]]
	 + numeratorCoefficients[1] * rawHistory[i][(historyIndex[i] + 3 - 1) % 3]
	 + numeratorCoefficients[2] * rawHistory[i][(historyIndex[i] + 3 - 2) % 3]
	 - denominatorCoefficients[1] * filteredHistory[i][(historyIndex[i] + 3 - 1) % 3]
	 - denominatorCoefficients[2] * filteredHistory[i][(historyIndex[i] + 3 - 2) % 3];
	
	 accelVector.setEntry(i, 0, filteredHistory[i][historyIndex[i]]);
	
	 historyIndex[i] = (historyIndex[i] + 1) % 3;
	 }
	
	 // After the filter accelVector holds the filtered signal and rawAccelVector the raw one; the
	 // band check uses the raw magnitude.
	 accelMagnitude = (float) accelVector.getFrobeniusNorm();
	 rawAccelMagnitude = (float) rawAccelVector.getFrobeniusNorm();
	 gyroMagnitude = (float) gyroVector.getFrobeniusNorm();
	
	 // In mode 1 readiness waits for the second sample, when the quaternion state is seeded from
	 // the current Euler angles and the biases are frozen; other modes are ready at once.
	 if (orientationMode == 1) {
	 if (orientationReady == 0) {
	 if (sampleCount > 0) {
	 orientationReady = 1;
	
	 mathHelper.eulerToQuaternion(eulerAngles, initQuaternion);
	
	 quaternionState = new Array2DRowRealMatrix(mathHelper.toDoubleMatrix(initQuaternion));
	
	 initialBias[0][0] = biasVector[0][0];
	 initialBias[1][0] = biasVector[1][0];
	 initialBias[2][0] = biasVector[2][0];
	 }
	 }
	 } else {
	 orientationReady = 1;
	 }
	
	 if (orientationReady == 1) {
	 // The flag is 1 only when the raw magnitude lies strictly between the two bounds; a value
	 // equal to either bound counts as out of range.
	 if (rawAccelMagnitude > 9.5157f) {
	 if (rawAccelMagnitude < 10.1043005f) {
	 accelInRange = 1;
	 } else {
	 accelInRange = 0;
	 }
	 } else {
	 accelInRange = 0;
	 }
	
	
	 if (gyroMagnitude < MathConstants.TWENTY_DEGREES) {
	 gyroStill = 1;
	 } else {
	 gyroStill = 0;
	 }
	
	
	 stepDetector.update(accelInRange, gyroStill, accelVector,
	 gyroVector, eulerAngles, sampleInterval, recordedSigma);
	
	 hasStep = stepDetector.hasStep();
	 if (hasStep == 1) {
	 detectedStep = stepDetector.getStepIndex();
	
	 // Rows 0–2 give the step magnitude, 3–5 minus the frozen bias feed AttitudeTracker as rates,
	 // 8 the bearing, 9 the duration and 10 the length.
	 stepEstimate = mathHelper.toFloatMatrix(stepDetector.getState().getData());
	
	
	 accelMagnitude = (float) Math.sqrt(Math.pow(stepEstimate[0][0], 2) + Math.pow(stepEstimate[1][0], 2) + Math.pow(stepEstimate[2][0], 2));
	
	 // Replaces the measured interval with the step duration for the records below and for the
	 // half-interval in mode 1; the next sample recomputes it.
	 sampleInterval = stepEstimate[9][0];
	
	 stepDurations[stepIndex] = sampleInterval;
	 stepMagnitudes[stepIndex] = accelMagnitude;
	 stepIndices[stepIndex] = detectedStep;
	 stepBearings[stepIndex] = mathHelper.wrapAngle(stepEstimate[8][0]);
	 stepLengths[stepIndex] = stepEstimate[10][0];
	
	 if (orientationMode == 1) {
	 halfStepInterval = (float) (sampleInterval * 0.5);
	
	 deltaVector.setEntry(0, 0, stepEstimate[3][0] - initialBias[0][0]);
	 deltaVector.setEntry(1, 0, stepEstimate[4][0] - initialBias[1][0]);
	 deltaVector.setEntry(2, 0, stepEstimate[5][0] - initialBias[2][0]);
	
	 // Integrates over half the step duration starting from the quaternion kept from the previous
	 // step, and stores the returned one as the next prior.
	 attitudeTracker.update(deltaVector, halfStepInterval,
	 quaternionState);
	
	 quaternionState = attitudeTracker.getQuaternion();
	 attitudeAngles = mathHelper.toFloatMatrix(attitudeTracker.getAttitude().getData());
	
	 rawAngles[0][0] = (float) Math.atan2(stepEstimate[1][0], stepEstimate[2][0]);
	 rawAngles[1][0] = (float) Math.asin(-stepEstimate[0][0] / Math.sqrt(Math.pow(stepEstimate[1][0], 2) + Math.pow(stepEstimate[2][0], 2)));
	
	 stepHeadings[stepIndex] = attitudeAngles[2][0];
	 }
	
	 // Receives stepIndex before it advances, so the slot just written is the newest step it sees.
	 peakDetector.update(stepMagnitudes, stepIndex,
	 orientationMode, stepIndices, stepLengths, stepBearings,
	 stepHeadings, stepDurations, gravity, result);
	
	 outputFlag = 0;
	
	 if (result[3] == 1) {
	 outputFlag = 1;
	 }
	
	
	 // Wraps from 49 back to 0, overwriting the oldest step.
	 stepIndex = (stepIndex + 1) % 50; // increment after use
	 }
	 }
	
	 // The cap keeps the sampleCount − 1 index into the 200-slot histories in bounds.
	 if (sampleCount < 200) {
	 sampleCount = sampleCount + 1;
	 }
	 }
}
