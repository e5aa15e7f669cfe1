// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import java.util.UUID;

/**
 * An open admin session: the client's host and access level; sent back by the client in the
 * X-Admin-Session header.
 */
final class Session {
	final String id = UUID.randomUUID().toString();
	final String host;
	final boolean readOnly;
	long lastUsed = System.currentTimeMillis();

	Session(String host, boolean readOnly) {
		this.host = host;
		this.readOnly = readOnly;
	}

	@Override
	public String toString() {
		return host + (readOnly ? " (read-only)" : " (read-write)");
	}
}
