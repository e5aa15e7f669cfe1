package com.lanvebex.licensing.monitoring;

/**
 * Timing of a repeated operation: how many samples, their sum, smallest and largest (in
 * milliseconds). With no sample the minimum is Long.MAX_VALUE and the maximum Long.MIN_VALUE.
 * getLongValue() is the count.
 */
public class TimeCounterItem extends Item
{
	private static final long serialVersionUID = 1L;

	private long accum;
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;

	public TimeCounterItem(String name)
	{
		super(name);
	}

	/** Records one duration. */
	public synchronized void add(long duration)
	{
		value++;
		accum += duration;
		min = Math.min(min, duration);
		max = Math.max(max, duration);
	}

	public long getCount()
	{
		return value;
	}

	public long getAccumValue()
	{
		return accum;
	}

	public long getMinValue()
	{
		return min;
	}

	public long getMaxValue()
	{
		return max;
	}
}
