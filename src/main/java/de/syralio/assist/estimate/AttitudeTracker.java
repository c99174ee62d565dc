/*
 * Propagates an attitude quaternion by one rate sample and exposes the result both as a quaternion
 * and as roll, pitch and yaw in radians. Each update builds a 4x4 skew-symmetric matrix from rate
 * times interval, applies it to the caller's prior quaternion in the bilinear form shown below,
 * converts the result to a direction cosine matrix with AttitudeMath and reads the three angles
 * from that matrix. Update reads only the prior passed in, so callers must feed the returned
 * quaternion back as the next prior.
 */
package de.syralio.assist.estimate;

import de.syralio.assist.sensor.math.MathConstants;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.DecompositionSolver;

public class AttitudeTracker {

	AttitudeMath mathHelper = new AttitudeMath();

	/**
	 * Rebuilt on every update; all sixteen entries are set each time, so nothing from an earlier
	 * call leaks through.
	 */
	private Array2DRowRealMatrix omegaMatrix = new Array2DRowRealMatrix(4, 4);

	private Array2DRowRealMatrix attitude = new Array2DRowRealMatrix(3, 1);

	private float[][] dcm = new float[3][3];

	/**
	 * Replaced by a new matrix on each update, so a reference taken from getQuaternion keeps the
	 * old value; before the first update it is all zeros.
	 */
	private Array2DRowRealMatrix quaternion = new Array2DRowRealMatrix(4, 1);

	private Array2DRowRealMatrix quaternionMatrix;

	public AttitudeTracker() {
		quaternionMatrix = new Array2DRowRealMatrix(mathHelper.toDoubleMatrix(MathConstants.TWICE_IDENTITY4));
	}

	public Array2DRowRealMatrix getAttitude() {
		return this.attitude;
	}

	public Array2DRowRealMatrix getQuaternion() {
		return this.quaternion;
	}

	/**
	 * omegaVector holds x, y, z rates in rows 0 to 2; multiplying by deltaTime here makes Ω an
	 * angle increment rather than a rate.
	 */
	public void update(Array2DRowRealMatrix omegaVector, float deltaTime, Array2DRowRealMatrix quaternionPrior) {

		omegaMatrix.setEntry(0, 0, 0.0);
		omegaMatrix.setEntry(0, 1, -omegaVector.getEntry(0, 0) * deltaTime);
		omegaMatrix.setEntry(0, 2, -omegaVector.getEntry(1, 0) * deltaTime);
		omegaMatrix.setEntry(0, 3, -omegaVector.getEntry(2, 0) * deltaTime);

		omegaMatrix.setEntry(1, 0, omegaVector.getEntry(0, 0) * deltaTime);
		omegaMatrix.setEntry(1, 1, 0.0);
		omegaMatrix.setEntry(1, 2, omegaVector.getEntry(2, 0) * deltaTime);
		omegaMatrix.setEntry(1, 3, -omegaVector.getEntry(1, 0) * deltaTime);

		omegaMatrix.setEntry(2, 0, omegaVector.getEntry(1, 0) * deltaTime);
		omegaMatrix.setEntry(2, 1, -omegaVector.getEntry(2, 0) * deltaTime);
		omegaMatrix.setEntry(2, 2, 0.0);
		omegaMatrix.setEntry(2, 3, omegaVector.getEntry(0, 0) * deltaTime);

		omegaMatrix.setEntry(3, 0, omegaVector.getEntry(2, 0) * deltaTime);
		omegaMatrix.setEntry(3, 1, omegaVector.getEntry(1, 0) * deltaTime);
		omegaMatrix.setEntry(3, 2, -omegaVector.getEntry(0, 0) * deltaTime);
		omegaMatrix.setEntry(3, 3, 0.0);

		// q' = (M + Omega) * (M - Omega)^-1 * q
		DecompositionSolver solver = new LUDecomposition(quaternionMatrix.subtract(omegaMatrix)).getSolver();

		quaternion = quaternionMatrix.add(omegaMatrix).multiply((Array2DRowRealMatrix) solver.getInverse()).multiply(quaternionPrior);

		mathHelper.quaternionToDcm(mathHelper.toFloatMatrix(quaternion.getData()), dcm);

		// Roll from the third row, pitch from its first entry and yaw from the first column,
		// inverting the Z-Y-X product of eulerToQuaternion.
		attitude.setEntry(0, 0, Math.atan2(dcm[2][1], dcm[2][2]));
		attitude.setEntry(1, 0, -Math.asin(dcm[2][0]));
		attitude.setEntry(2, 0, Math.atan2(dcm[1][0], dcm[0][0]));

		// Java's % keeps the dividend's sign, so -370 degrees becomes -10 degrees, not 350.
		attitude.setEntry(0, 0, (attitude.getEntry(0, 0) * MathConstants.DEGREES_PER_RADIAN) % 360.0 * MathConstants.RADIANS_PER_DEGREE);
		attitude.setEntry(1, 0, (attitude.getEntry(1, 0) * MathConstants.DEGREES_PER_RADIAN) % 360.0 * MathConstants.RADIANS_PER_DEGREE);
		attitude.setEntry(2, 0, (attitude.getEntry(2, 0) * MathConstants.DEGREES_PER_RADIAN) % 360.0 * MathConstants.RADIANS_PER_DEGREE);

		attitude.setEntry(0, 0, mathHelper.wrapAngle((float) attitude.getEntry(0, 0)));
		attitude.setEntry(1, 0, mathHelper.wrapAngle((float) attitude.getEntry(1, 0)));
		attitude.setEntry(2, 0, mathHelper.wrapAngle((float) attitude.getEntry(2, 0)));

		// Folds pitch back into [-π/2, π/2] by reflection: 2.0 becomes π − 2.0 ≈ 1.14, and -2.0
		// becomes about -1.14.
		if (attitude.getEntry(1, 0) < -MathConstants.PI / 2.0f) {
			attitude.setEntry(1, 0, -attitude.getEntry(1, 0) - MathConstants.PI);
		}
		if (attitude.getEntry(1, 0) > MathConstants.PI / 2.0f) {
			attitude.setEntry(1, 0, -attitude.getEntry(1, 0) + MathConstants.PI);
		}

	}

}
