package de.syralio.assist.estimate;

/**
 * Gate on the position fixes: the first fix becomes the start position, and the state turns ready.
 */
public class GravityEstimator {

	private int state = 0;

	public void update(double x, double y) {
		// Only the first fix sets the start. Later fixes change neither StartPosition nor the
		// state.
		if (state == 0) {
			StartPosition.set(x, y);
			state = 1;
		}
	}

	/**
	 * 0 while more fixes are needed, 1 once the start position is set.
	 */
	public int getState() {
		return state;
	}
}
