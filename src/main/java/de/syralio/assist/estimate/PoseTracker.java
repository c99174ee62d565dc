package de.syralio.assist.estimate;

/**
 * Runs the step model on the sensor passes and the path filter on every pass.
 * State layout as in PositionTracker: 0 time in ms, 1-2 latest fix, 3-5 orientation in degrees,
 * 6-8 gyroscope, 9-11 accelerometer, 12 fix time, 13 line-of-sight length, 14 sigma.
 */
public class PoseTracker {

	private PathTracker pathTracker;

	private PoseEstimator poseEstimator = new PoseEstimator();

	private float[] stepResult = new float[4];
	private float[] input = new float[8];

	private float stepLength = 0f;
	private float stepHeading = 0f;

	private double startTime = -1;
	private double timeLast = 0;

	public PoseTracker(PathTracker pathTracker) {
		this.pathTracker = pathTracker;
	}

	public void update(double[] state, int rangingValid, int positionValid, float[][] rawPoints,
			float[][] interpPoints, float[][] output) {
		// A value of -1 marks the time origin as unset. The first pass of either kind sets it.
		if (startTime < 0) {
			startTime = state[0];
		}
		if (rangingValid == 1) {
			// The gyroscope is passed in reverse order (8, 7, 6), the accelerometer in order (9,
			// 10, 11). On the first sensor pass timeLast is still 0.
			poseEstimator.process((float) state[3], (float) state[4], (float) state[5],
					(float) state[8], (float) state[7], (float) state[6],
					(float) state[9], (float) state[10], (float) state[11],
					state[0], timeLast, state[14], stepResult);
			// Position passes overwrite state[0], so the last sensor pass's time is kept here.
			timeLast = state[0];
			// stepResult[3] == 1 flags a new step, with its length in [1] and heading in [2].
			// Other results keep the last step.
			if (stepResult[3] == 1) {
				stepLength = stepResult[1];
				stepHeading = stepResult[2];
			}
		}

		// Time relative to the first sample: raw epoch milliseconds lose their precision in a float.
		input[0] = (float) (state[0] - startTime);
		input[1] = (float) state[1];
		input[2] = (float) state[2];
		// Length and heading of the last step are held until the next one.
		input[3] = stepLength;
		input[4] = stepHeading;
		// The order is the reverse of the state: input 5 is sigma (14), 6 the line-of-sight length
		// (13), 7 the fix time (12).
		input[5] = (float) state[14];
		input[6] = (float) state[13];
		input[7] = (float) state[12];

		// The same input array is refilled on every call.
		pathTracker.process(input, rawPoints, interpPoints, output);
	}
}
