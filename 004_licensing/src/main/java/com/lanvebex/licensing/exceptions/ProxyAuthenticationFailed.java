package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The proxy between the program and the server refuses the credentials (HTTP 407, or a SOCKS
 * proxy's refusal of its login).
 */
public class ProxyAuthenticationFailed extends IOException
{
	private static final long serialVersionUID = 1L;

	public ProxyAuthenticationFailed(String message)
	{
		super(message);
	}
}
