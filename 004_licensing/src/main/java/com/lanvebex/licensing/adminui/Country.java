/*
 * Holds one country's display name, pixel position and superficie. The name is looked up once
 * through MapTab.getNLS.
 */
package com.lanvebex.licensing.adminui;

public class Country
{
	private String name_fr;
	int pixel_x;
	int pixel_y;
	double superficie;
	
	public Country(String name_fr, int pixel_x, int pixel_y, double superficie)
	{
		// getName returns this looked-up text, not the key that was passed in.
		this.name_fr = MapTab.getNLS(name_fr);
		this.pixel_x = pixel_x;
		this.pixel_y = pixel_y;
		this.superficie = superficie;
	}
	
	public String getName()
	{
		return name_fr;
	}
	
	public int getX()
	{
		return pixel_x;
	}
	
	public int getY()
	{
		return pixel_y;
	}
	
	public double getSuperficie()
	{
		return superficie;
	}
}
