package com.lanvebex.licensing.monitoring;

/**
 * A point in time, milliseconds since the epoch; 0 when it has not happened.
 */
public class DateItem extends Item
{
	private static final long serialVersionUID = 1L;

	public DateItem(String name, long time)
	{
		super(name);
		this.value = time;
	}

	public void setValue(long time)
	{
		this.value = time;
	}
}
