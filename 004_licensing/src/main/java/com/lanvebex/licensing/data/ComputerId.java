/*
 * Wraps a long target id so it can act as a value key and print through Misc.formatTargetId.
 */
package com.lanvebex.licensing.data;

import java.io.Serializable;

import com.lanvebex.licensing.util.Misc;

/**
 * The target id of a computer, shown as Misc.formatTargetId shows it.
 */
public final class ComputerId implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long id;

	public ComputerId(long id)
	{
		this.id = id;
	}

	@Override
	public String toString()
	{
		return Misc.formatTargetId(id);
	}

	@Override
	public boolean equals(Object o)
	{
		// It is equal only to another ComputerId with the same id, and hashCode uses Long.hashCode
		// to match.
		return o instanceof ComputerId && ((ComputerId) o).id == id;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(id);
	}
}
