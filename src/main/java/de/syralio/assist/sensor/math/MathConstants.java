/*
 * Float constants for converting between degrees and radians, plus fixed 4x4 and 2x2 matrices.
 */
package de.syralio.assist.sensor.math;

public class MathConstants
{
	/**
	 * Four times atan(1) equals pi, which is then rounded to float.
	 */
	public static final float PI = (float)(4f*Math.atan(1f));
	public static final float RADIANS_PER_DEGREE = PI/180f;
	public static final float DEGREES_PER_RADIAN = 180f/PI;
	public static final float[][] TWICE_IDENTITY4 = { {2,0,0,0}, {0,2,0,0}, {0,0,2,0}, {0,0,0,2} };
	public static final float[][] IDENTITY2 = { {1,0}, {0,1} };
	/**
	 * Five and twenty degrees expressed in radians.
	 */
	public static final float FIVE_DEGREES = 5*RADIANS_PER_DEGREE;
	public static final float TWENTY_DEGREES = 20*RADIANS_PER_DEGREE;
}
