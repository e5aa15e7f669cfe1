package com.lanvebex.licensing.monitoring;

/**
 * A number measured by the server (a size, a current level).
 */
public class LongItem extends Item
{
	private static final long serialVersionUID = 1L;

	public LongItem(String name, long value)
	{
		super(name);
		this.value = value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}
}
