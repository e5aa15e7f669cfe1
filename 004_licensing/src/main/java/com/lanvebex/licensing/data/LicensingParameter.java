package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * A named integer setting of the licensing server with its allowed range [min, max].
 */
public class LicensingParameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final int minValue;
	private final int maxValue;
	private int value;

	public LicensingParameter(String name, int minValue, int maxValue, int value)
	{
		this.name = name;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public int getMinValue()
	{
		return minValue;
	}

	public int getMaxValue()
	{
		return maxValue;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * @throws IllegalArgumentException when value is outside [min, max]; the value is then kept
	 */
	public void setValue(int value)
	{
		if( value < minValue || value > maxValue )
			throw new IllegalArgumentException(name + ": " + value + " not in [" + minValue + ", " + maxValue + "]");
		this.value = value;
	}
}
