package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server asks for an authentication method this program does not have; the message names it.
 */
public class UnsupportedAuthenticationMethod extends IOException
{
	private static final long serialVersionUID = 1L;

	public UnsupportedAuthenticationMethod(String message)
	{
		super(message);
	}
}
