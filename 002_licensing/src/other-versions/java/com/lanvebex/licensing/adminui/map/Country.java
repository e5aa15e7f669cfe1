/*
 * Immutable record of one map entry: a display name, an integer x/y map position and an area, all
 * fixed by the constructor and only read through getters.
 */
package com.lanvebex.licensing.adminui.map;

class Country
{
	private final String name;
	private final int x;
	private final int y;
	// km²
	private final double superficie;

	public Country(String name, int x, int y, double superficie)
	{
		this.name = name;
		this.x = x;
		this.y = y;
		this.superficie = superficie;
	}

	public String getName()
	{
		return name;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public double getSuperficie()
	{
		return superficie;
	}
}
