package de.syralio.assist.estimate;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Collects one state row per sensor pass for the peak detector, which makes the per-step decision.
 * Rows: 0-2 acceleration, 3-5 angular rate, 6-8 roll, pitch and heading in rad, 9 the time step
 * in seconds, 10 the elapsed time.
 */
public class StepDetector {

	/**
	 * This one matrix is overwritten on every pass. getState returns it, so a caller that keeps it
	 * sees the next pass's values.
	 */
	private Array2DRowRealMatrix state = new Array2DRowRealMatrix(11, 1);

	private int stepIndex = 0;
	private int hasStep = 0;
	private double elapsed = 0;

	public void update(int accelInRange, int gyroStill, RealMatrix accel, RealMatrix gyro,
			float[][] euler, float dt, float sigma) {
		// elapsed is the sum of every dt since construction. For example, three passes of 0.02
		// give 0.06.
		elapsed += dt;
		for (int i = 0; i < 3; i++) {
			state.setEntry(i, 0, accel.getEntry(i, 0));
			state.setEntry(i + 3, 0, gyro.getEntry(i, 0));
			// euler is read as a column, one angle per row in [i][0].
			state.setEntry(i + 6, 0, euler[i][0]);
		}
		state.setEntry(9, 0, dt);
		state.setEntry(10, 0, elapsed);
		stepIndex++;
		// Nothing here clears the flag, so it stays 1 after the first update.
		hasStep = 1;
	}

	/**
	 * 1 when a new state row is ready.
	 */
	public int hasStep() {
		return hasStep;
	}

	public int getStepIndex() {
		return stepIndex;
	}

	public RealMatrix getState() {
		return state;
	}
}
