package de.syralio.assist.estimate;

import de.syralio.assist.sensor.math.MathConstants;

/**
 * Integrates a body rate into a quaternion each step and derives roll, pitch and yaw from the
 * resulting direction cosine matrix.
 */
public class AttitudeTracker {

	AttitudeMath mathHelper = new AttitudeMath();

	private org.apache.a.a.b.c omegaMatrix = new org.apache.a.a.b.c(4, 4);

	private org.apache.a.a.b.c attitude = new org.apache.a.a.b.c(3, 1);

	private float[][] dcm = new float[3][3];

	private org.apache.a.a.b.c quaternion = new org.apache.a.a.b.c(4, 1);

	private org.apache.a.a.b.c quaternionMatrix;

	public AttitudeTracker() {
		// Twice the 4x4 identity is the M in the Cayley-style update below, so (M - Omega) stays
		// invertible for small rate*dt.
		quaternionMatrix = new org.apache.a.a.b.c(mathHelper.toDoubleMatrix(MathConstants.TWICE_IDENTITY4));
	}

	public org.apache.a.a.b.c getAttitude() {
		return this.attitude;
	}

	public org.apache.a.a.b.c getQuaternion() {
		return this.quaternion;
	}

	/**
	 * omegaVector is a 3x1 body rate and deltaTime its step; quaternionPrior is not modified, a
	 * new quaternion replaces the field.
	 */
	public void update(org.apache.a.a.b.c omegaVector, float deltaTime, org.apache.a.a.b.c quaternionPrior) {

		// Skew-symmetric 4x4 rate matrix scaled by deltaTime; its sign layout must match the
		// quaternion order used in quaternionToDcm.
		omegaMatrix.b(0, 0, 0.0);
		omegaMatrix.b(0, 1, -omegaVector.b(0, 0) * deltaTime);
		omegaMatrix.b(0, 2, -omegaVector.b(1, 0) * deltaTime);
		omegaMatrix.b(0, 3, -omegaVector.b(2, 0) * deltaTime);

		omegaMatrix.b(1, 0, omegaVector.b(0, 0) * deltaTime);
		omegaMatrix.b(1, 1, 0.0);
		omegaMatrix.b(1, 2, omegaVector.b(2, 0) * deltaTime);
		omegaMatrix.b(1, 3, -omegaVector.b(1, 0) * deltaTime);

		omegaMatrix.b(2, 0, omegaVector.b(1, 0) * deltaTime);
		omegaMatrix.b(2, 1, -omegaVector.b(2, 0) * deltaTime);
		omegaMatrix.b(2, 2, 0.0);
		omegaMatrix.b(2, 3, omegaVector.b(0, 0) * deltaTime);

		omegaMatrix.b(3, 0, omegaVector.b(2, 0) * deltaTime);
		omegaMatrix.b(3, 1, omegaVector.b(1, 0) * deltaTime);
		omegaMatrix.b(3, 2, -omegaVector.b(0, 0) * deltaTime);
		omegaMatrix.b(3, 3, 0.0);

		// q' = (M + Omega) * (M - Omega)^-1 * q
		org.apache.a.a.b.e inverseMatrix = new org.apache.a.a.b.g(quaternionMatrix.b(omegaMatrix)).a();

		// Reassigns the field, so callers holding the previous getQuaternion() result keep the old
		// value.
		quaternion = quaternionMatrix.a(omegaMatrix).c((org.apache.a.a.b.c) inverseMatrix.a()).c(quaternionPrior);

		mathHelper.quaternionToDcm(mathHelper.toFloatMatrix(quaternion.a()), dcm);

		// Roll from row 2, pitch from -asin of dcm[2][0], yaw from the first column; dcm[2][0]
		// must stay in [-1, 1] or asin returns NaN.
		attitude.b(0, 0, Math.atan2(dcm[2][1], dcm[2][2]));
		attitude.b(1, 0, -Math.asin(dcm[2][0]));
		attitude.b(2, 0, Math.atan2(dcm[1][0], dcm[0][0]));

		// Converting to degrees, taking % 360 and back keeps the sign, so -370 degrees becomes -10
		// degrees, not 350.
		attitude.b(0, 0, (attitude.b(0, 0) * MathConstants.DEGREES_PER_RADIAN) % 360.0 * MathConstants.RADIANS_PER_DEGREE);
		attitude.b(1, 0, (attitude.b(1, 0) * MathConstants.DEGREES_PER_RADIAN) % 360.0 * MathConstants.RADIANS_PER_DEGREE);
		attitude.b(2, 0, (attitude.b(2, 0) * MathConstants.DEGREES_PER_RADIAN) % 360.0 * MathConstants.RADIANS_PER_DEGREE);

		attitude.b(0, 0, mathHelper.wrapAngle((float) attitude.b(0, 0)));
		attitude.b(1, 0, mathHelper.wrapAngle((float) attitude.b(1, 0)));
		attitude.b(2, 0, mathHelper.wrapAngle((float) attitude.b(2, 0)));

		// Pitch outside +-pi/2 is folded back using the angle's supplement.
		if (attitude.b(1, 0) < -MathConstants.PI / 2.0f) {
			attitude.b(1, 0, -attitude.b(1, 1) - MathConstants.PI);
		}
		if (attitude.b(1, 0) > MathConstants.PI / 2.0f) {
			attitude.b(1, 1, -attitude.b(1, 0) + MathConstants.PI);
		}

	}

}
