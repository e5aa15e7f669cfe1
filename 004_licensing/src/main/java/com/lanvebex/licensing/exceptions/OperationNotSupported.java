package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server does not support the request.
 */
public class OperationNotSupported extends IOException
{
	private static final long serialVersionUID = 1L;

	public OperationNotSupported()
	{
	}

	public OperationNotSupported(String message)
	{
		super(message);
	}
}
