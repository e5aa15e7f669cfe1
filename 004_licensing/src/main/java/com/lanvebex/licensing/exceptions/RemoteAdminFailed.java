/*
 * An IOException subclass carrying only a message, so code handling I/O failures also catches it.
 */
package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server refuses remote administration.
 */
public class RemoteAdminFailed extends IOException
{
	private static final long serialVersionUID = 1L;

	public RemoteAdminFailed(String message)
	{
		super(message);
	}
}
