package com.lanvebex.licensing.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The licensing parameters of a server, in insertion order, looked up by name.
 */
public class LicensingParameters implements Iterable<LicensingParameter>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<String, LicensingParameter> parameters = new LinkedHashMap<String, LicensingParameter>();

	/** Adds a parameter; one of the same name is replaced in place. */
	public void add(LicensingParameter parameter)
	{
		parameters.put(parameter.getName(), parameter);
	}

	/** The parameter of this name, null if none. */
	public LicensingParameter get(String name)
	{
		return parameters.get(name);
	}

	public int size()
	{
		return parameters.size();
	}

	public boolean isEmpty()
	{
		return parameters.isEmpty();
	}

	@Override
	public Iterator<LicensingParameter> iterator()
	{
		return parameters.values().iterator();
	}
}
