package de.syralio.assist.estimate;

/**
 * Start point of the path, set from the first fix; all of PathTracker's point rings start here.
 */
public class StartPosition {

	private static float x = 0f;
	private static float y = 0f;

	/**
	 * The values are stored as float and are static, so one start point is shared by all trackers
	 * until set again.
	 */
	public static void set(double startX, double startY) {
		x = (float) startX;
		y = (float) startY;
	}

	public static float getX() {
		return x;
	}

	public static float getY() {
		return y;
	}
}
