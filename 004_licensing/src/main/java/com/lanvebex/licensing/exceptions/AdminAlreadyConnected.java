package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server refuses the connection: another administrator is already connected; the message names it.
 */
public class AdminAlreadyConnected extends IOException
{
	private static final long serialVersionUID = 1L;

	public AdminAlreadyConnected(String message)
	{
		super(message);
	}
}
