package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The clocks of the program's host and the server differ too much; the message tells by how much.
 */
public class UnsynchronizedHostsException extends IOException
{
	private static final long serialVersionUID = 1L;

	public UnsynchronizedHostsException(String message)
	{
		super(message);
	}
}
