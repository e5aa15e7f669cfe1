package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server refuses the connection: the administration level asked for is not granted.
 */
public class InvalidAdminLevelException extends IOException
{
	private static final long serialVersionUID = 1L;

	public InvalidAdminLevelException(String message)
	{
		super(message);
	}
}
