package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server asks for administration credentials (HTTP 401), or refuses the ones sent.
 */
public class ServerAuthenticationRequired extends IOException
{
	private static final long serialVersionUID = 1L;

	public ServerAuthenticationRequired(String message)
	{
		super(message);
	}
}
