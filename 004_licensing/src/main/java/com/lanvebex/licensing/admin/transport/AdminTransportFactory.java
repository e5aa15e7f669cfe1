package com.lanvebex.licensing.admin.transport;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageCallbacks;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IAdminTransportFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Creates HTTP admin transports, bare or behind a proxy of a caller's interface (the UI's
 * HostConnection): the transport's methods run on the transport, the others on the caller's
 * handler.
 */
public class AdminTransportFactory implements IAdminTransportFactory {
	@Override
	public IAdminTransport createAdminTransport() {
		return new HttpAdminTransport(null);
	}

	@Override
	public <T> T createAdminTransport(Class<T> proxyInterface, InvocationHandler handler, IAdminMessageCallbacks callbacks) {
		IAdminTransport transport = new HttpAdminTransport(callbacks);
		return proxyInterface.cast(Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class<?>[] { proxyInterface },
				(proxy, method, args) -> {
					if (!method.getDeclaringClass().isInstance(transport))
						return handler.invoke(proxy, method, args);
					try {
						return method.invoke(transport, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}
}
