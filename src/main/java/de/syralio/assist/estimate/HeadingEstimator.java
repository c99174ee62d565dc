package de.syralio.assist.estimate;

/**
 * Gate on the sensor samples: the mean gyroscope reading over the first samples is its bias.
 */
public class HeadingEstimator {

	private static final int SAMPLES = 50;

	/**
	 * The bias is static, so every reader sees the last completed mean. A new instance keeps the
	 * old bias until its own 50 samples are in.
	 */
	private static float biasX = 0f;
	private static float biasY = 0f;
	private static float biasZ = 0f;

	private int count = 0;
	private double sumX = 0;
	private double sumY = 0;
	private double sumZ = 0;

	public void update(double ax, double ay, double az, double gx, double gy, double gz) {
		if (count < SAMPLES) {
			sumX += gx;
			sumY += gy;
			sumZ += gz;
			count++;
			// The mean is taken once, at exactly 50 samples, and later samples are ignored. For
			// example, a z sum of 0.5 gives a biasZ of 0.01.
			if (count == SAMPLES) {
				biasX = (float) (sumX / SAMPLES);
				biasY = (float) (sumY / SAMPLES);
				biasZ = (float) (sumZ / SAMPLES);
			}
		}
	}

	/**
	 * 1 once the samples are in, 0 before.
	 */
	public int getState() {
		return count == SAMPLES ? 1 : 0;
	}

	public static float biasX() {
		return biasX;
	}

	public static float biasY() {
		return biasY;
	}

	public static float biasZ() {
		return biasZ;
	}
}
