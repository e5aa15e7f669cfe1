// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.admin.interfaces.ISetConfig;
import com.lanvebex.licensing.data.LicensingParameter;
import com.lanvebex.licensing.data.LicensingParameters;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.util.Base64;
import com.lanvebex.licensing.util.Misc;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * The server's configuration (ServerParametersStruct) and its licensing parameters (named integer
 * settings, each with its range): read them, check and apply new ones. Refusals of a new
 * configuration are NLS key stems under the client's own prefix (the console shows
 * "SetConfigCommand.&lt;stem&gt;.Text" with the parameters).
 */
final class ConfigHandlers {
	/** Licensing parameter: minutes an unused admin session is kept (LicenseServer drops it after). */
	static final String ADMIN_SESSION_TIMEOUT = "AdminSessionTimeout";

	/** The licensing parameters of each server; a set is replaced as a whole, never modified in place. */
	private static final Map<LicenseServer, LicensingParameters> PARAMETERS = Collections.synchronizedMap(new WeakHashMap<>());

	private ConfigHandlers() {
	}

	static void register(LicenseServer server) {
		server.reads(IGetConfig.class, ConfigHandlers::getConfig);
		server.changes(ISetConfig.class, ConfigHandlers::setConfig);
		PARAMETERS.put(server, defaultParameters());
		// automatic recycling (a retention period), offline use on or off and a read-only password are applied
		server.abilities.add(Abilities.AutomaticRecycle);
		server.abilities.add(Abilities.GlobalOfflineDisabling);
		server.abilities.add(Abilities.ReadOnlyCredentials);
	}

	/**
	 * The licensing parameters of this server, with their ranges and default values. Only the
	 * admin session timeout acts here: no licensing client ever connects to this stand-in, so the
	 * client settings are kept and reported, nothing more.
	 */
	private static LicensingParameters defaultParameters() {
		LicensingParameters p = new LicensingParameters();
		p.add(new LicensingParameter(ADMIN_SESSION_TIMEOUT, 5, 1440, (int) (LicenseServer.SESSION_TIMEOUT / 60_000)));
		p.add(new LicensingParameter("ClientHeartbeatPeriod", 30, 3600, 180)); // seconds
		p.add(new LicensingParameter("MaxClientConnections", 1, 100_000, 5000));
		return p;
	}

	/** @return the value of the server's licensing parameter of that name */
	static int parameter(LicenseServer server, String name) {
		return PARAMETERS.get(server).get(name).getValue();
	}

	/** @return a copy of the parameters (the caller may change it) */
	private static LicensingParameters copy(LicensingParameters parameters) {
		LicensingParameters copy = new LicensingParameters();
		for (LicensingParameter p : parameters)
			copy.add(new LicensingParameter(p.getName(), p.getMinValue(), p.getMaxValue(), p.getValue()));
		return copy;
	}

	static void getConfig(Request r) {
		r.put("ServerParameters", r.server.config);
		r.put("LicensingParameters", copy(PARAMETERS.get(r.server)));
		// the log is kept in memory (ServerLog): there is no log directory
		r.put("LogDirectory", "");
	}

	/** Applies the configuration sent if it is valid; a new admin port is listened on after the answer. */
	static void setConfig(Request r) throws IOException {
		LicenseServer server = r.server;
		ServerParametersStruct sent = (ServerParametersStruct) r.get("ServerParameters");
		LicensingParameters current = PARAMETERS.get(server);
		LicensingParameters parameters = copy(current);
		String[] error = check(sent, server.computerName);
		if (error == null)
			error = apply(parameters, (LicensingParameters) r.get("LicensingParameters"));
		HttpServer moved = null;
		if (error == null && sent.getAdminPort() != server.config.getAdminPort())
			try {
				moved = server.bind(sent.getAdminPort());
			} catch (BindException e) {
				error = new String[] { "Error.AdminPortInUse", String.valueOf(sent.getAdminPort()) };
			}
		r.put("Completed", error == null);
		if (error != null) {
			r.put("ErrorMessage", error[0]);
			r.put("ErrorParameters", Arrays.copyOfRange(error, 1, error.length));
			return;
		}
		ServerParametersStruct applied = new ServerParametersStruct(server.computerName, server.computerId);
		applied.setLicensingPort(sent.getLicensingPort());
		applied.setAdminPort(sent.getAdminPort());
		applied.setFailoverPort(sent.getFailoverPort());
		applied.setFailoverMode(sent.isFailoverMode());
		for (int i = 1; i <= 3; i++) {
			String name = sent.getClusterName(i);
			applied.setClusterName(i, name);
			applied.setClusterID(i, name.isEmpty() ? 0 : LicenseServer.computerId(name));
		}
		applied.setEnableRemoteAdmin(sent.getEnableRemoteAdmin());
		applied.setEnableLicenseStats(sent.isEnableLicenseStats());
		applied.setRetentionPeriod(sent.getRetentionPeriod());
		applied.setDisableOffline(sent.isDisableOffline());
		applied.setAdminRWCredentials(sent.getAdminRWCredentials());
		applied.setAdminROCredentials(sent.getAdminROCredentials());
		List<String> changed = changes(server.config, applied);
		for (LicensingParameter p : parameters)
			change(changed, p.getName(), current.get(p.getName()).getValue(), p.getValue());
		server.log.add("configuration changed by " + r.session.host + ": " + (changed.isEmpty() ? "nothing" : String.join(", ", changed)));
		server.config = applied;
		PARAMETERS.put(server, parameters);
		if (moved != null) {
			HttpServer next = moved;
			r.afterAnswer(() -> server.moveTo(next));
		}
	}

	/** @return null if the configuration is valid, else {NLS key stem, parameters...} */
	static String[] check(ServerParametersStruct c, String computerName) {
		int[] ports = c.isFailoverMode()
				? new int[] { c.getLicensingPort(), c.getAdminPort(), c.getFailoverPort() }
				: new int[] { c.getLicensingPort(), c.getAdminPort() };
		for (int i = 0; i < ports.length; i++) {
			if (ports[i] < 1 || ports[i] > 65535)
				return error("Error.InvalidPort", ports[i]);
			for (int j = 0; j < i; j++)
				if (ports[i] == ports[j])
					return error("Error.SamePort", ports[i]);
		}
		if (c.getEnableRemoteAdmin() < 0 || c.getEnableRemoteAdmin() > 2)
			return error("Error.InvalidRemoteAdmin", c.getEnableRemoteAdmin());
		for (String credentials : new String[] { c.getAdminRWCredentials(), c.getAdminROCredentials() })
			if (!credentials.isEmpty() && !isBasicCredentials(credentials))
				return error("Error.InvalidCredentials");
		if (c.getAdminRWCredentials().isEmpty() && !c.getAdminROCredentials().isEmpty())
			return error("Error.NoFullAccessPassword");
		if (c.isFailoverMode()) {
			String[] names = c.getClusterNames();
			boolean member = false;
			for (int i = 0; i < 3; i++) {
				if (names[i].trim().isEmpty())
					return error("Error.MissingClusterName", i + 1);
				for (int j = 0; j < i; j++)
					if (names[i].equalsIgnoreCase(names[j]))
						return error("Error.SameClusterName", names[i]);
				member |= names[i].equalsIgnoreCase(computerName);
			}
			if (!member)
				return error("Error.NotClusterMember", computerName);
		}
		return null;
	}

	/**
	 * Sets the values sent (none: null) on the server's own parameters (a copy), each checked
	 * against the server's own range, not the one the client sent back.
	 * @return null if all are valid, else {NLS key stem, parameters...}
	 */
	static String[] apply(LicensingParameters own, LicensingParameters sent) {
		if (sent == null)
			return null;
		for (LicensingParameter p : sent) {
			LicensingParameter mine = own.get(p.getName());
			if (mine == null)
				return error("Error.UnknownLicensingParameter", p.getName());
			if (p.getValue() < mine.getMinValue() || p.getValue() > mine.getMaxValue())
				return error("Error.InvalidLicensingParameter", p.getName(), p.getValue(), mine.getMinValue(), mine.getMaxValue());
			mine.setValue(p.getValue());
		}
		return null;
	}

	private static String[] error(String stem, Object... parameters) {
		String[] error = new String[parameters.length + 1];
		error[0] = stem;
		for (int i = 0; i < parameters.length; i++)
			error[i + 1] = String.valueOf(parameters[i]);
		return error;
	}

	/** @return true for credentials as Misc.encodeBasicCredentials writes them */
	private static boolean isBasicCredentials(String credentials) {
		try {
			String text = new String(Base64.decode(credentials), StandardCharsets.UTF_8);
			return text.startsWith(":") && Misc.encodeBasicCredentials(text.substring(1)).equals(credentials);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** @return what differs between two configurations, for the log */
	private static List<String> changes(ServerParametersStruct a, ServerParametersStruct b) {
		List<String> changes = new ArrayList<>();
		change(changes, "licensing port", a.getLicensingPort(), b.getLicensingPort());
		change(changes, "admin port", a.getAdminPort(), b.getAdminPort());
		change(changes, "failover port", a.getFailoverPort(), b.getFailoverPort());
		change(changes, "failover mode", a.isFailoverMode(), b.isFailoverMode());
		change(changes, "cluster", String.join(" ", a.getClusterNames()), String.join(" ", b.getClusterNames()));
		change(changes, "remote admin", a.getEnableRemoteAdmin(), b.getEnableRemoteAdmin());
		change(changes, "license stats", a.isEnableLicenseStats(), b.isEnableLicenseStats());
		change(changes, "retention period", a.getRetentionPeriod(), b.getRetentionPeriod());
		change(changes, "offline disabled", a.isDisableOffline(), b.isDisableOffline());
		if (!a.getAdminRWCredentials().equals(b.getAdminRWCredentials()))
			changes.add("full access password " + (b.getAdminRWCredentials().isEmpty() ? "removed" : "set"));
		if (!a.getAdminROCredentials().equals(b.getAdminROCredentials()))
			changes.add("restricted access password " + (b.getAdminROCredentials().isEmpty() ? "removed" : "set"));
		return changes;
	}

	private static void change(List<String> changes, String what, Object before, Object after) {
		if (!Objects.equals(before, after))
			changes.add(what + " " + before + " -> " + after);
	}
}
