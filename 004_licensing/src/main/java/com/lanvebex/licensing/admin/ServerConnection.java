/*
 * Wraps one admin transport that is fixed at construction, exposing it and delegating the
 * connection check to it.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;

/**
 * Class that represents a connection with a server
 *
 */
public class ServerConnection
{
	private final IAdminTransport transport;

	public ServerConnection(IAdminTransport transport)
	{
		this.transport = transport;
	}

	public final boolean isConnected()
	{
		return transport.isConnected();
	}

	public final IAdminTransport getTransport()
	{
		return this.transport;
	}
}
