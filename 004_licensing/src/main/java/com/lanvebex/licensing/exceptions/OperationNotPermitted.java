package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server refuses the request: not permitted (read-only connection or missing rights).
 */
public class OperationNotPermitted extends IOException
{
	private static final long serialVersionUID = 1L;

	public OperationNotPermitted()
	{
	}

	public OperationNotPermitted(String message)
	{
		super(message);
	}
}
