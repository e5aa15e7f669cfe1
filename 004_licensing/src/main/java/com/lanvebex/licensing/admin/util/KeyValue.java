package com.lanvebex.licensing.admin.util;

/**
 * A named value, e.g. one counter of a monitoring item.
 */
public class KeyValue
{
	private final String key;
	private final String value;

	public KeyValue(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}
}
