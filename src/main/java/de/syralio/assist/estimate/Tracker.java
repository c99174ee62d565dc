package de.syralio.assist.estimate;

import de.syralio.assist.data.Position;

/**
 * Callbacks of the position tracker.
 */
public interface Tracker {

	/**
	 * FusionManager implements this and forwards both calls to its own callback.
	 */
	interface PositionCallback {
		/**
		 * A position fix that went into the tracker.
		 */
		void onPosition(Position p);

		/**
		 * An estimate of the tracker: type 1 the fused IMU position, type 2 the path estimate.
		 */
		void onEstimate(Position p, int type);
	}
}
