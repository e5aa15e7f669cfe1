package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * A name with a flag, e.g. a user and whether tracing is on for it.
 */
public class StringBooleanPair implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String string;
	private final boolean flag;

	public StringBooleanPair(String string, boolean flag)
	{
		this.string = string;
		this.flag = flag;
	}

	public String get()
	{
		return string;
	}

	public boolean is()
	{
		return flag;
	}
}
