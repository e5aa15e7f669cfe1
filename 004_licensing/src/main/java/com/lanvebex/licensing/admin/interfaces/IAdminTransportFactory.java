package com.lanvebex.licensing.admin.interfaces;

import java.lang.reflect.InvocationHandler;

/**
 * Creates transports to license servers.
 */
public interface IAdminTransportFactory {

	IAdminTransport createAdminTransport();

	/**
	 * @return a proxy implementing proxyInterface: transport methods run on a new transport,
	 *         the others on handler; callbacks are told of every message executed
	 */
	<T> T createAdminTransport(Class<T> proxyInterface, InvocationHandler handler, IAdminMessageCallbacks callbacks);
}
