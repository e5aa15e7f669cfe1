package com.lanvebex.licensing.admin.transport;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one implementation of every message interface: a proxy handler backed by a map of values,
 * sent to the server as (interface name, values).
 * <ul>
 * <li>{@code setX(v)} stores v under "X" ({@code setX(a, b, ...)} stores the array of arguments);</li>
 * <li>{@code getX()}, {@code isX()}, {@code hasX()} read "X" (0 or false when absent);</li>
 * <li>any other method, e.g. {@code activate(true, 5)} or {@code selectAll()}, is recorded as a
 * call: its arguments are appended to the list stored under its name.</li>
 * </ul>
 * A value that cannot be sent (a helper the caller implements, e.g. {@code setHelper}) stays on
 * this side; the server answers what it would have called on it under {@link #HELPER_CALLS}, and
 * these calls are made on the helper when the answer arrives. The server learns whether there is
 * a helper from {@link #HAS_HELPER}: without one, it answers in bulk (e.g. the usage as bytes).
 */
public class AdminMessage implements InvocationHandler, Serializable {
	private static final long serialVersionUID = 1L;

	/** The calls the server made on the message's helper: a list of {method name, arguments}. */
	public static final String HELPER_CALLS = "HelperCalls";

	/** True when the caller set a helper (sent in place of the helper, which stays here). */
	public static final String HAS_HELPER = "HasHelper";

	private final String type;
	private final HashMap<String, Object> values = new HashMap<>();
	private transient Map<String, Object> localValues;

	public AdminMessage(String type) {
		this.type = type;
	}

	/** Creates a message of the given message interface. */
	public static <T> T create(Class<T> messageInterface) {
		return messageInterface.cast(Proxy.newProxyInstance(messageInterface.getClassLoader(),
				new Class<?>[] { messageInterface }, new AdminMessage(messageInterface.getName())));
	}

	/** @return the handler behind a message created by {@link #create}. */
	public static AdminMessage of(Object message) {
		return (AdminMessage) Proxy.getInvocationHandler(message);
	}

	/** @return the message interface's name */
	public String getType() {
		return type;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}

	/** @return the argument lists of the calls recorded under a method name, oldest first */
	@SuppressWarnings("unchecked")
	public List<Object[]> getCalls(String methodName) {
		Object calls = values.get(methodName);
		return calls == null ? new ArrayList<>() : (List<Object[]>) calls;
	}

	/** Replaces the values by those of the answer and makes the calls it holds on the helpers. */
	void takeAnswer(AdminMessage answer) throws Exception {
		values.clear();
		values.putAll(answer.values);
		Object calls = values.remove(HELPER_CALLS);
		if (calls == null || localValues == null)
			return;
		Object helper = localValues.get("Helper");
		for (Object o : (List<?>) calls) {
			Object[] call = (Object[]) o;
			Object[] args = (Object[]) call[1];
			for (Method m : helper.getClass().getMethods())
				if (m.getName().equals(call[0]) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					m.invoke(helper, args);
					break;
				}
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		int count = args == null ? 0 : args.length;
		if (method.getDeclaringClass() == Object.class) {
			switch (name) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return type.substring(type.lastIndexOf('.') + 1) + values;
			}
		}
		if (method.isDefault())
			return InvocationHandler.invokeDefault(proxy, method, args);
		if (name.startsWith("set") && count > 0) {
			Object value = count == 1 ? args[0] : args;
			// a helper stays here even when serialisable (e.g. a result list that refers to its action)
			if ((value == null || value instanceof Serializable) && !name.equals("setHelper"))
				values.put(name.substring(3), value);
			else {
				if (localValues == null)
					localValues = new HashMap<>();
				localValues.put(name.substring(3), value);
				if (name.equals("setHelper"))
					values.put(HAS_HELPER, value != null);
			}
			return null;
		}
		if (count == 0 && method.getReturnType() != void.class) {
			String property = name.startsWith("get") || name.startsWith("has") ? name.substring(3)
					: name.startsWith("is") ? name.substring(2) : name;
			Object value = values.get(property);
			return value != null ? value : defaultValue(method.getReturnType());
		}
		List<Object[]> calls = getCalls(name);
		calls.add(args == null ? new Object[0] : args);
		values.put(name, (Serializable) calls);
		return defaultValue(method.getReturnType());
	}

	/** @return 0 or false for a primitive type, else null */
	private static Object defaultValue(Class<?> c) {
		return c.isPrimitive() && c != void.class ? Array.get(Array.newInstance(c, 1), 0) : null;
	}
}
