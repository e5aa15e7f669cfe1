package com.lanvebex.licensing.monitoring;

/**
 * A text reported by the server (a version, a mode).
 */
public class StringItem extends Item
{
	private static final long serialVersionUID = 1L;

	private String text;

	public StringItem(String name, String text)
	{
		super(name);
		this.text = text;
	}

	public String getStringValue()
	{
		return text;
	}

	public void setValue(String text)
	{
		this.text = text;
	}
}
