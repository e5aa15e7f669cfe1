package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * The server failed while processing a request. getData() holds the server's dump of the failure
 * (text bytes), or null.
 */
public class ServerInternalErrorException extends IOException
{
	private static final long serialVersionUID = 1L;

	private final byte[] data;

	public ServerInternalErrorException(String message, byte[] data)
	{
		super(message);
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}
}
