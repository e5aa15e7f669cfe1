package com.lanvebex.licensing.util;

/**
 * Null-tolerant string helpers.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/** s, or "" when s is null. */
	public static String emptyForNull(String s)
	{
		return s == null ? "" : s;
	}
}
