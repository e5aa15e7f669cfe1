package com.lanvebex.licensing.monitoring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of the server's counter tree: a name, a long value (0 for a plain folder node) and
 * children. The subclasses tell how the value is meant: count, number, date, text or timing.
 */
public class Item implements Iterable<Item>, Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	protected long value;
	private final List<Item> children = new ArrayList<Item>();

	public Item(String name)
	{
		this.name = name;
	}

	/** Adds a child and returns it. */
	public <T extends Item> T add(T child)
	{
		children.add(child);
		return child;
	}

	public long getLongValue()
	{
		return value;
	}

	@Override
	public Iterator<Item> iterator()
	{
		return children.iterator();
	}
}
