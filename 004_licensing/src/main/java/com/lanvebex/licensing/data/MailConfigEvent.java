package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * A server event that can send a mail: whether it is active, the mail subject and body header,
 * and the event's own parameters.
 */
public class MailConfigEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A named value of an event. A range parameter has the bounds [min, max] as its parameter
	 * values; any other parameter accepts one of its parameter values, or anything of its type
	 * when it has none. The type is that of the initial value (Integer or String).
	 */
	public static class Parameter<T extends Comparable<T>> implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String parameterName;
		private final Class<T> type;
		private final boolean range;
		private final T[] parameterValues;
		private T parameterValue;

		@SafeVarargs
		@SuppressWarnings("unchecked")
		public Parameter(String parameterName, T parameterValue, boolean range, T... parameterValues)
		{
			this.parameterName = parameterName;
			this.type = (Class<T>) parameterValue.getClass();
			this.parameterValue = parameterValue;
			this.range = range;
			this.parameterValues = parameterValues;
		}

		public String getParameterName()
		{
			return parameterName;
		}

		public T getParameterValue()
		{
			return parameterValue;
		}

		/** Sets the value without checking it. */
		public void setParameterValue(Object value)
		{
			parameterValue = type.cast(value);
		}

		/** The bounds [min, max] of a range, the allowed values otherwise. */
		public T[] getParameterValues()
		{
			return parameterValues;
		}

		public boolean isRange()
		{
			return range;
		}

		/** The two bounds as text, null when not a range. */
		public String[] getRangeBounds()
		{
			return range ? new String[] {String.valueOf(parameterValues[0]), String.valueOf(parameterValues[1])} : null;
		}

		/** Converts text to the parameter's type and sets it if allowed; tells whether it was. */
		public boolean testValueAndSet(String text)
		{
			return testValueAndSet((Object) text);
		}

		/** Sets value if it is of the parameter's type (or text of it) and allowed; tells whether it was. */
		public boolean testValueAndSet(Object value)
		{
			if( value instanceof String && type == Integer.class )
				try
				{
					value = Integer.valueOf(((String) value).trim());
				}
				catch( NumberFormatException e )
				{
					return false;
				}
			if( !type.isInstance(value) )
				return false;
			T v = type.cast(value);
			boolean ok;
			if( range )
				ok = v.compareTo(parameterValues[0]) >= 0 && v.compareTo(parameterValues[1]) <= 0;
			else
			{
				ok = parameterValues.length == 0;
				for( T p : parameterValues )
					ok |= p.equals(v);
			}
			if( ok )
				parameterValue = v;
			return ok;
		}
	}

	private final String eventName;
	private boolean active;
	private String subject;
	private String bodyHeader;
	private final Parameter<?>[] values;

	public MailConfigEvent(String eventName, boolean active, String subject, String bodyHeader, Parameter<?>... values)
	{
		this.eventName = eventName;
		this.active = active;
		this.subject = subject;
		this.bodyHeader = bodyHeader;
		this.values = values;
	}

	public String getEventName()
	{
		return eventName;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getBodyHeader()
	{
		return bodyHeader;
	}

	public void setBodyHeader(String bodyHeader)
	{
		this.bodyHeader = bodyHeader;
	}

	/** The event's parameters, in the order of its message placeholders. */
	public Parameter<?>[] getValues()
	{
		return values;
	}
}
