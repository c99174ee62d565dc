/*
 * Mutable three-float vector that is filled in place from sensor value arrays.
 */
package de.syralio.assist.sensor;

public class Vector3
{
	public float x;
	public float y;
	public float z;

	public Vector3()
	{
		set(0, 0, 0);
	}

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * An array shorter than 3 leaves all three components unchanged.
	 */
	public void setFromArray(float[] values)
	{
		if(values.length >= 3)
		{
			x = values[0];
			y = values[1];
			z = values[2];
		}
	}

	@Override
	public String toString()
	{
		return format("");
	}

	/**
	 * With "," the result is ",1.0,2.0,3.0", and toString passes an empty separator.
	 */
	public String format(String separator)
	{
		return separator + x + separator + y + separator + z;
	}
}
