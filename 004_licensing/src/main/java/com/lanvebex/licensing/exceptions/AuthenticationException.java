package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server refuses the connection for a customer authentication reason. getReason() tells which:
 * 1 means no authentication certificate was sent (the caller may look for one and retry).
 */
public class AuthenticationException extends IOException
{
	private static final long serialVersionUID = 1L;

	private final int reason;

	public AuthenticationException(String message, int reason)
	{
		super(message);
		this.reason = reason;
	}

	public int getReason()
	{
		return reason;
	}
}
