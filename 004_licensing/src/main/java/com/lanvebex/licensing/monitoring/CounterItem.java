package com.lanvebex.licensing.monitoring;

/**
 * A count of events since the server started.
 */
public class CounterItem extends Item
{
	private static final long serialVersionUID = 1L;

	public CounterItem(String name)
	{
		super(name);
	}

	public synchronized void increment()
	{
		value++;
	}
}
