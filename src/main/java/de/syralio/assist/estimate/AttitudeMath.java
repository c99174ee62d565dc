/*
 * Stateless helpers for the attitude code: Euler angles to a scalar-first quaternion, quaternion
 * to a 3x3 direction cosine matrix, a one-turn angle wrap, float/double matrix copies and a normal
 * density. Vectors are column arrays of shape [n][1], so the vector methods read and write column
 * 0 only.
 */
package de.syralio.assist.estimate;

public class AttitudeMath {
	/**
	 * Reads roll, pitch and yaw from rows 0, 1 and 2 and writes the Z-Y-X half-angle product into
	 * rows 0 to 3, scalar first; zero angles give (1, 0, 0, 0).
	 */
	public void eulerToQuaternion(float[][] eulerVector, float[][] quaternion) {
		float cosPsi = (float) Math.cos(eulerVector[2][0] / 2);
		float sinPsi = (float) Math.sin(eulerVector[2][0] / 2);
		float cosTheta = (float) Math.cos(eulerVector[1][0] / 2);
		float sinTheta = (float) Math.sin(eulerVector[1][0] / 2);
		float cosPhi = (float) Math.cos(eulerVector[0][0] / 2);
		float sinPhi = (float) Math.sin(eulerVector[0][0] / 2);

		quaternion[0][0] = cosPsi * cosTheta * cosPhi + sinPsi * sinTheta * sinPhi;
		quaternion[1][0] = cosPsi * cosTheta * sinPhi - sinPsi * sinTheta * cosPhi;
		quaternion[2][0] = cosPsi * sinTheta * cosPhi + sinPsi * cosTheta * sinPhi;
		quaternion[3][0] = -cosPsi * sinTheta * sinPhi + sinPsi * cosTheta * cosPhi;
	}

	/**
	 * The diagonal is not divided by the norm, so the result is a rotation matrix only for a unit
	 * quaternion; (1, 0, 0, 0) gives the identity.
	 */
	public void quaternionToDcm(float[][] quaternion, float[][] directionCosineMatrix) {
		float a = quaternion[0][0];
		float b = quaternion[1][0];
		float c = quaternion[2][0];
		float d = quaternion[3][0];

		directionCosineMatrix[0][0] = a * a + b * b - c * c - d * d;
		directionCosineMatrix[1][0] = 2 * (b * c + a * d);
		directionCosineMatrix[2][0] = 2 * (b * d - a * c);

		directionCosineMatrix[0][1] = 2 * (b * c - a * d);
		directionCosineMatrix[1][1] = a * a + c * c - b * b - d * d;
		directionCosineMatrix[2][1] = 2 * (c * d + a * b);

		directionCosineMatrix[0][2] = 2 * (b * d + a * c);
		directionCosineMatrix[1][2] = 2 * (c * d - a * b);
		directionCosineMatrix[2][2] = a * a + d * d - b * b - c * c;
	}

	/**
	 * Shifts by at most one full turn, so only inputs between -3π and 3π end inside [-π, π]: 4
	 * becomes about -2.28, but 10 becomes about 3.72.
	 */
	public float wrapAngle(float angle) {
		float pi = (float) (4.0f * Math.atan(1.0));

		if (angle < -pi) {
			angle += 2.0f * pi;
		}
		if (angle > pi) {
			angle -= (2.0f * pi);
		}

		return angle;
	}

	/**
	 * The column count comes from row 0, so the input must be rectangular and have at least one
	 * row.
	 */
	public float[][] toFloatMatrix(double[][] in) {
		float[][] out = new float[in.length][in[0].length];

		for (int row = 0; row < out.length; row++) {
			for (int column = 0; column < out[0].length; column++) {
				out[row][column] = (float) in[row][column];
			}
		}

		return out;
	}

	public double[][] toDoubleMatrix(float[][] in) {
		double[][] out = new double[in.length][in[0].length];

		for (int row = 0; row < out.length; row++) {
			for (int column = 0; column < out[0].length; column++) {
				out[row][column] = in[row][column];
			}
		}

		return out;
	}

	/**
	 * Normal probability density; a value equal to the mean with sd 1 gives 1/√(2π) ≈ 0.399.
	 */
	public float gaussian(float value, float mean, float sd) {
		float pi = (float) (4.0f * Math.atan(1.0));
		double fac = 1 / (Math.sqrt(pi * 2) * sd);
		double exp = Math.exp(-(Math.pow((value - mean), 2)) / (2 * Math.pow(sd, 2)));
		return (float) (fac * exp);
	}
}
