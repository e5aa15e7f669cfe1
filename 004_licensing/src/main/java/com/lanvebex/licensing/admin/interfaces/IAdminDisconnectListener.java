package com.lanvebex.licensing.admin.interfaces;

/**
 * Told when a transport loses its server.
 */
public interface IAdminDisconnectListener {

	void connectionClosed(String reason);
}
