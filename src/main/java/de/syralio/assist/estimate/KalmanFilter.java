package de.syralio.assist.estimate;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Linear Kalman filter of the step correction: (0,0) the step length, (1,0) the heading in rad.
 * The covariance is taken from initState on the first update and kept from then on.
 */
public class KalmanFilter {

	private RealMatrix state;
	private RealMatrix covariance;

	/**
	 * One predict and correct step: x = F x0, P = F P F' + Q, K = P H' (H P H' + R)^-1,
	 * x = x + K (z - H x), P = (I - K H) P.
	 */
	public void update(RealMatrix measurement, RealMatrix initState, RealMatrix innovation,
			RealMatrix stateCov, RealMatrix sensorCov, RealMatrix measureNoiseCov, RealMatrix processCov) {
		// Only the first call's initState is used. On later calls it is ignored and the covariance
		// carries over.
		if (covariance == null) {
			covariance = initState.copy();
		}
		// The roles follow the parameter order: measurement is the prior state, stateCov the
		// transition F, sensorCov the observation H, and innovation the observation z.
		RealMatrix predicted = stateCov.multiply(measurement);
		RealMatrix predictedCov = stateCov.multiply(covariance).multiply(stateCov.transpose()).add(processCov);
		RealMatrix residualCov = sensorCov.multiply(predictedCov).multiply(sensorCov.transpose()).add(measureNoiseCov);
		RealMatrix gain = predictedCov.multiply(sensorCov.transpose())
				.multiply(new LUDecomposition(residualCov).getSolver().getInverse());
		state = predicted.add(gain.multiply(innovation.subtract(sensorCov.multiply(predicted))));
		// The identity is sized from the covariance, so initState must be square with one row per
		// state entry.
		RealMatrix identity = MatrixUtils.createRealIdentityMatrix(covariance.getRowDimension());
		covariance = identity.subtract(gain.multiply(sensorCov)).multiply(predictedCov);
	}

	public RealMatrix getState() {
		return state;
	}
}
