// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IStopLicenseServer;
import com.lanvebex.licensing.admin.transport.HttpAdminTransport;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.exceptions.AdminAlreadyConnected;
import com.lanvebex.licensing.exceptions.InvalidAdminLevelException;
import com.lanvebex.licensing.exceptions.RemoteAdminFailed;
import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.natives.Util;

import java.io.IOException;

/**
 * The server itself: admission of admins and the server's identity (IConnect), stop.
 */
final class ServerHandlers {
	private ServerHandlers() {
	}

	static void register(LicenseServer server) {
		server.reads(IConnect.class, ServerHandlers::connect);
		server.changes(IStopLicenseServer.class, ServerHandlers::stop);
	}

	/**
	 * Opens a session (or renews the open one: heartbeat, server info) and describes the server.
	 */
	static void connect(Request r) throws IOException {
		LicenseServer server = r.server;
		if (r.session == null)
			r.session = admit(r);
		Session readWrite = server.readWriteSession();
		long now = System.currentTimeMillis();
		ServerParametersStruct config = server.config;

		r.put("Session", r.session.id);
		r.put("Abilities", r.server.abilities.stream().map(Enum::name).toArray(String[]::new));
		r.put("ReadOnlyMode", r.session.readOnly);
		r.put("ReadWriteHost", readWrite == null ? "" : readWrite.host);
		// on premises unless started with -cloud; a nomad server when started with -nomad
		r.put("InCloud", server.cloud);
		r.put("Nomad", NomadHandlers.isNomad(server));
		r.put("NomadId", NomadHandlers.nomadId(server));
		r.put("ManagedByCustomer", CloudHandlers.isManagedByCustomer(server));
		r.put("Version", Util.getVersion());
		r.put("Release", Util.getRelease());
		r.put("ServicePack", Util.getServicePack());
		r.put("GenerationDate", Util.getGenerationDate());
		r.put("ComputerName", server.computerName);
		r.put("ComputerID", server.computerId);
		r.put("TargetID", server.computerId);
		r.put("Status", server.status());
		r.put("FailoverMode", config.isFailoverMode());
		for (int i = 1; i <= 3; i++) {
			r.put("ClusterName" + i, config.getClusterName(i));
			r.put("ClusterID" + i, config.getClusterID(i));
		}
		r.put("CustomCertificate", server.customCertificate);
		r.put("Uptime", now - server.startTime);
		r.put("ServerClock", now);
		r.put("OSName", System.getProperty("os.name"));
		r.put("OSVersion", System.getProperty("os.version"));
		r.put("OSArch", System.getProperty("os.arch"));
	}

	/**
	 * Lets a new admin in, or refuses: remote-admin policy (0 none, 1 full, 2 restricted to
	 * read-only), credentials (read-write needs the full ones when set; read-only the restricted
	 * or the full ones when any is set), one read-write admin at a time.
	 */
	private static Session admit(Request r) throws IOException {
		ServerParametersStruct config = r.server.config;
		boolean readOnly = r.header(HttpAdminTransport.READ_ONLY) != null;
		if (r.isClientRemote()) {
			if (config.getEnableRemoteAdmin() == 0)
				throw new RemoteAdminFailed("remote administration is disabled");
			if (config.getEnableRemoteAdmin() == 2 && !readOnly)
				throw new InvalidAdminLevelException("remote administration is restricted to read-only access");
		}
		String sent = r.credentials();
		String full = config.getAdminRWCredentials();
		String restricted = config.getAdminROCredentials();
		boolean granted = readOnly
				? full.isEmpty() && restricted.isEmpty() || matches(full, sent) || matches(restricted, sent)
				: full.isEmpty() || matches(full, sent);
		if (!granted)
			throw new ServerAuthenticationRequired(sent.isEmpty() ? "credentials required" : "wrong credentials");
		Session readWrite = r.server.readWriteSession();
		if (!readOnly && readWrite != null)
			throw new AdminAlreadyConnected(readWrite.host);
		return r.server.openSession(r.clientHost(), readOnly);
	}

	private static boolean matches(String stored, String sent) {
		return !stored.isEmpty() && stored.equals(sent);
	}

	/** Answers, then stops the server. */
	static void stop(Request r) {
		r.server.log.add("stop asked by " + r.session);
		r.afterAnswer(r.server::stop);
	}
}
