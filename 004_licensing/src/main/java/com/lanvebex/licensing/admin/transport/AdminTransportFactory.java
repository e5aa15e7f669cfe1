package com.lanvebex.licensing.admin.transport;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageCallbacks;
import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IAdminTransportFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Creates HTTP admin transports, bare or behind a proxy of a caller's interface (the UI's
 * HostConnection): the transport's methods run on the transport, the others (Object's too, but
 * equals is identity) on the caller's handler.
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
					// one proxy per connection: equal only to itself (lists of connections look it up)
					if (method.getDeclaringClass() == Object.class && method.getName().equals("equals"))
						return proxy == args[0];
					if (method.getDeclaringClass() == Object.class || !method.getDeclaringClass().isInstance(transport))
						return handler.invoke(proxy, method, args);
					try {
						return method.invoke(transport, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}
}
