package com.lanvebex.licensing.admin.transport;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;

import java.lang.reflect.Proxy;

/**
 * The message factory: every {@code createXxxMessage()} and {@code createMessage(Class)} returns a
 * new {@link AdminMessage} of the asked interface.
 */
public final class AdminMessageFactory {
	private AdminMessageFactory() {
	}

	public static IAdminMessageFactory create() {
		return (IAdminMessageFactory) Proxy.newProxyInstance(IAdminMessageFactory.class.getClassLoader(),
				new Class<?>[] { IAdminMessageFactory.class }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class)
						return method.getName().equals("equals") ? proxy == args[0]
								: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "AdminMessageFactory";
					Class<?> type = args != null ? (Class<?>) args[0] : method.getReturnType();
					return AdminMessage.create(type);
				});
	}
}
