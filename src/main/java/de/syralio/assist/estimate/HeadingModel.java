package de.syralio.assist.estimate;

/**
 * Gate on the sensor samples: the mean magnitude of the acceleration over the first samples is
 * the gravity the step model scales with.
 */
public class HeadingModel {

	private static final int SAMPLES = 50;

	private static float gravity = 0f;

	private int count = 0;
	private double sum = 0;

	public void update(double ax, double ay, double az, double gx, double gy, double gz) {
		if (count < SAMPLES) {
			// Taking the magnitude makes orientation irrelevant: (0, 0, 9.81) and (9.81, 0, 0)
			// both add 9.81.
			sum += Math.sqrt(ax * ax + ay * ay + az * az);
			count++;
			if (count == SAMPLES) {
				gravity = (float) (sum / SAMPLES);
			}
		}
	}

	/**
	 * 1 once the samples are in and the gravity is positive, 0 before.
	 */
	public int getState() {
		// After 50 samples no more are taken, so a mean of zero keeps the gate at 0 for good.
		return count == SAMPLES && gravity > 0 ? 1 : 0;
	}

	public static float gravity() {
		return gravity;
	}
}
