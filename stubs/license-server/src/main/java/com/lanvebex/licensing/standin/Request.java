// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.transport.AdminMessage;
import com.sun.net.httpserver.HttpExchange;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * One admin message being answered: the message (its request values, then the answer put into
 * it), who sent it, and what to do once the answer is sent.
 */
final class Request {
	final LicenseServer server;
	final AdminMessage message;
	private final HttpExchange exchange;
	private String clientHost;
	/** The client's session; null only for a Connect that opens one. */
	Session session;
	Runnable afterAnswer;

	Request(LicenseServer server, HttpExchange exchange, AdminMessage message) {
		this.server = server;
		this.exchange = exchange;
		this.message = message;
	}

	/** @return the message interface's simple name, e.g. "IConnect" */
	String type() {
		return message.getType().substring(message.getType().lastIndexOf('.') + 1);
	}

	Object get(String name) {
		return message.get(name);
	}

	void put(String name, Object value) {
		message.put(name, value);
	}

	String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	/** @return the encoded credentials of the Authorization header, "" if none */
	String credentials() {
		String authorization = header("Authorization");
		return authorization != null && authorization.startsWith("Basic ") ? authorization.substring(6).trim() : "";
	}

	String clientHost() {
		if (clientHost == null)
			clientHost = exchange.getRemoteAddress().getAddress().getHostName();
		return clientHost;
	}

	/** @return false for a client on this machine, unless the server treats every client as remote */
	boolean isClientRemote() throws SocketException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		return server.allClientsRemote || !(address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null);
	}

	/** Runs the action (on a thread of its own) once the answer has been sent. */
	void afterAnswer(Runnable action) {
		afterAnswer = action;
	}
}
