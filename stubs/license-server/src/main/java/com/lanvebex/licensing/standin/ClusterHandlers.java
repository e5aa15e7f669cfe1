// Part of the license-server stand-in (the license server the admin console and UI administer).
package com.lanvebex.licensing.standin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel.Abilities;
import com.lanvebex.licensing.admin.interfaces.IModifyClusterMember;
import com.lanvebex.licensing.data.ServerParametersStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three members of the failover cluster (names and computer ids, kept in the configuration):
 * rename a member (1), update its computer id (2), move it to another machine (3), repair it (4).
 * Refusals are NLS key stems under the client's own prefix with their parameters (the console
 * shows "ModifyClusterCommand.&lt;stem&gt;.Text").
 * <p>
 * A computer id is the id of the machine that answers to the member's name (in this stand-in,
 * LicenseServer.computerId of the name): renaming keeps the member's id (same machine), an update
 * reads it again, a move takes the new machine's. Repairing copies a member's data from the
 * others, which needs them connected: no peer ever connects to this stand-in, so it is refused.
 */
final class ClusterHandlers {
	static final int CHANGE_NAME = 1, UPDATE = 2, CHANGE_MACHINE = 3, REPAIR = 4;

	private ClusterHandlers() {
	}

	static void register(LicenseServer server) {
		server.changes(IModifyClusterMember.class, ClusterHandlers::modify);
		server.abilities.add(Abilities.Failover_repair);
	}

	static void modify(Request r) {
		LicenseServer server = r.server;
		Integer operation = (Integer) r.get("Operation");
		String host = text(r.get("HostName"));
		String newHost = text(r.get("NewHostName"));
		ServerParametersStruct next;
		try {
			next = (ServerParametersStruct) server.config.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		String[] error = apply(next, server.computerName, operation == null ? 0 : operation, host, newHost);
		r.put("Completed", error == null);
		if (error != null) {
			r.put("ErrorMessage", error[0]);
			r.put("ErrorParameters", Arrays.copyOfRange(error, 1, error.length));
			server.log.add("cluster member " + host + " not modified: " + String.join(" ", error));
			return;
		}
		server.config = next;
		server.log.add("cluster member " + host + " modified (operation " + operation + "), members now "
				+ String.join(" ", next.getClusterNames()));
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString().trim();
	}

	/**
	 * Applies the operation to the configuration given (a copy).
	 * @param self this server's computer name
	 * @return null when done, else {NLS key stem, parameters...}
	 */
	static String[] apply(ServerParametersStruct c, String self, int operation, String host, String newHost) {
		if (!c.isFailoverMode())
			return new String[] { "Error.NotFailover" };
		int member = member(c, host);
		if (member == 0)
			return new String[] { "Error.UnknownMember", host };
		boolean local = host.equalsIgnoreCase(self);
		switch (operation) {
		case CHANGE_NAME:
		case CHANGE_MACHINE:
			if (newHost.isEmpty())
				return new String[] { "Error.MissingNewName" };
			if (member(c, newHost) != 0)
				return new String[] { "Error.AlreadyMember", newHost };
			if (local)
				return new String[] { "Error.LocalMember", host };
			c.setClusterName(member, newHost);
			if (operation == CHANGE_MACHINE)
				c.setClusterID(member, LicenseServer.computerId(newHost));
			return null;
		case UPDATE:
			c.setClusterID(member, local ? c.getComputerID() : LicenseServer.computerId(c.getClusterName(member)));
			return null;
		case REPAIR:
			if (!local)
				return new String[] { "Error.MemberNotConnected", host };
			List<String> peers = new ArrayList<>();
			for (int i = 1; i <= 3; i++)
				if (i != member)
					peers.add(c.getClusterName(i));
			return new String[] { "Error.PeersNotConnected", peers.get(0), peers.get(1) };
		default:
			return new String[] { "Error.InvalidOperation", String.valueOf(operation) };
		}
	}

	/** @return the member (1 to 3) of that name, in any case, 0 if none */
	private static int member(ServerParametersStruct c, String name) {
		for (int i = 1; i <= 3; i++)
			if (!name.isEmpty() && c.getClusterName(i).equalsIgnoreCase(name))
				return i;
		return 0;
	}
}
