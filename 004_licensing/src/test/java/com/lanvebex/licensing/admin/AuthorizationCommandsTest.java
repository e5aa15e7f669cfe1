/*
 * Each test starts its own LicenseServer on port 0 and drives the console through ConsoleRunner
 * with one typed script. The type helper frames the script with a connect line and a final
 * disconnect, then checks the exit code and the absence of stray markers. Each test asserts on the
 * console's full output. Every script holds exactly one refused command, whose message is checked
 * along with the success messages and the lists read back afterwards.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The authorization commands typed at the console against the license-server stand-in: each
 * change sends the whole set, which the server checks and keeps; the lists read it back.
 */
public class AuthorizationCommandsTest {
	private static final String EDITOR = "5E756A80-1C80-478D-B83A-1D5913677621";
	private LicenseServer server;

	/**
	 * A new server per test keeps authorizations created by one test out of the lists read by the
	 * next.
	 */
	@Before
	public void startServer() throws Exception {
		server = LicenseServer.start("-port", "0");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Connects, types the commands, disconnects; the one mistake of each test makes the exit code 100. */
	private String type(String... commands) throws Exception {
		// The first line connects to this test's server; every following line is a command, and
		// "disconnect" ends the session.
		List<String> lines = new ArrayList<>();
		lines.add(ConsoleRunner.connect(server));
		lines.addAll(Arrays.asList(commands));
		lines.add("disconnect");
		ConsoleRunner run = ConsoleRunner.type(lines.toArray(new String[0]));
		assertEquals(run.output, 100, run.exitCode);
		// Fails if the output holds word characters or dots enclosed in exclamation marks, such as
		// !a.b!.
		assertTrue(run.output, !run.output.matches("(?s).*![\\w.]+!.*"));
		return run.output;
	}

	private static void assertHas(String output, String... texts) {
		for (String text : texts)
			assertTrue(text + " in\n" + output, output.contains(text));
	}

	@Test
	public void usersAndUserGroups() throws Exception {
		// The quoted " bob " shows up later as plain bob, so the surrounding spaces are dropped.
		// "deleteUser alice" then removes her from both groups, leaving devs [bob] and admins
		// [carol]. Each delete needs the following "yes" to confirm.
		String out = type("createUserGroup devs -users alice \" bob \"", "createUserGroup ops -users carol alice",
				// the same user twice (names differ in case only): the server refuses the repeated member
				"createUserGroup twice -users Carol carol",
				"renameUserGroup ops admins", "deleteUser alice", "yes", "listUsers", "listUserGroups",
				"deleteUserGroup admins", "yes", "listUserGroups");
		// The twice group is refused by the server with return code 13, so Carol never becomes a
		// user; listUsers shows only bob and carol.
		assertHas(out, "User group devs saved.", "User group ops saved.",
				"The server refused the authorizations with twice (return code 13).", "User group ops renamed to admins.",
				"User alice deleted.", "Users: bob, carol", "User group devs: [bob]\nUser group admins: [carol]",
				"User group admins deleted.\n> User group devs: [bob]\n");
	}

	@Test
	public void hostsAndHostGroups() throws Exception {
		// PC1 is stored as pc1, so "deleteHost pc1" also empties it out of office (renamed front),
		// leaving lab [pc2.example.com] and front [pc3].
		String out = type("createHostGroup lab -hosts PC1 pc2.example.com", "createHostGroup office -hosts pc3 pc1",
				// host names are compared in lower case: the same host twice
				"createHostGroup twice -hosts PC9 pc9",
				"renameHostGroup office front", "deleteHost pc1", "yes", "listHosts", "listHostGroups",
				"deleteHostGroup front", "yes", "listHostGroups");
		// For hosts the duplicate is reported as "A host is named more than once." rather than as
		// a server return code.
		assertHas(out, "Host group lab saved.", "Host group office saved.", "A host is named more than once.",
				"Host group office renamed to front.", "Host pc1 deleted.", "Hosts: pc2.example.com, pc3",
				"Host group lab: [pc2.example.com]\nHost group front: [pc3]",
				"Host group front deleted.\n> Host group lab: [pc2.example.com]\n");
	}

	@Test
	public void ipRangesAndGroups() throws Exception {
		String out = type("createIPRange net1 -range 10.0.0.0/24", "createIPRange net2 -range 192.168.1.10-192.168.1.20",
				"createIPRangeGroup nets -iPRange net1 net2",
				// a range that does not exist
				"createIPRangeGroup more -iPRange net1 nowhere",
				"renameIPRange net2 lan", "renameIPRangeGroup nets allnets", "listIPRanges", "listIPRangeGroups",
				"deleteIPRange net1", "yes", "deleteIPRangeGroup allnets", "yes", "listIPRangeGroups", "listIPRanges");
		// The final listIPRanges prints only lan, followed by the next prompt, since net1 was
		// deleted.
		assertHas(out, "IP range net1 saved: 10.0.0.0/24", "IP range group nets saved.", "No IP range is named nowhere.",
				"IP range net2 renamed to lan.", "IP range group nets renamed to allnets.",
				"IP range net1: 10.0.0.0/24\nIP range lan: 192.168.1.10-192.168.1.20", "IP range group allnets: [net1, lan]",
				"IP range net1 deleted.", "IP range group allnets deleted.", "No IP range group.",
				"> IP range lan: 192.168.1.10-192.168.1.20\n>");
	}

	@Test
	public void authorizationLists() throws Exception {
		// Quotas follow a comma, as in carol,2. The list output shows them as carol(2) and
		// devs(5).
		String out = type("createUserGroup devs -users alice bob",
				"createAuthorizationList cad -type LIMIT -editorId " + EDITOR + " -product CAD -modelType ConcurrentUser -users carol,2 -userGroups devs,5",
				// a list of an editor takes no model: refused by the console's own checks, nothing sent
				"createAuthorizationList EdBad -type ALLOW -editorId " + EDITOR + " -modelType NamedUser -users zoe",
				"createAuthorizationList pcs -type ALLOW -editorId " + EDITOR + " -hosts pc1 pc2",
				// a user group that does not exist
				"createAuthorizationList cam -type DENY -editorId " + EDITOR + " -product CAM -modelType Token -userGroups testers",
				"renameAuthorizationList cad cadLimits", "listAuthorizationLists",
				"deleteAuthorizationList pcs", "yes", "listAuthorizationLists");
		assertHas(out, "Authorization list cad saved.", "Authorization list pcs saved.", "No user group is named testers.",
				"Authorization list cad renamed to cadLimits.",
				"cadLimits: LIMIT list of product CAD, model ConcurrentUser, editor " + EDITOR
						+ "\n    users [carol(2)], hosts [], IP ranges [], user groups [devs(5)], host groups [], IP range groups []",
				"pcs: ALLOW list of editor " + EDITOR + "\n    users [], hosts [pc1, pc2],",
				"Authorization list pcs deleted.\n> cadLimits: LIMIT");
		// The rule behind the EdBad refusal is a console check: a list with -product needs
		// -modelType, and an editor-only list must not have one.
		assertHas(out, "A list of a product needs -modelType; a list of an editor takes neither -modelType nor -licenseId.");
		// Neither refused list reaches the listing: cam names a missing group, and EdBad is
		// stopped by the console.
		assertTrue(out, !out.contains("cam:") && !out.contains("EdBad"));
	}

	@Test
	public void offlineRestrictions() throws Exception {
		String model = " -editorId " + EDITOR + " -product CAD -modelType ConcurrentUser";
		// One definition of each kind: with keyword and duration, with a DENY rule and users, and
		// one with an out-of-range duration.
		String out = type("createOfflineRestrictions travel" + model + " -keyword secret -maxDuration 7",
				"createOfflineRestrictions interns -editorId " + EDITOR + " -product CAM -modelType NamedUser -rule DENY -users ann ben",
				// more than 30 days
				"createOfflineRestrictions long -editorId " + EDITOR + " -product CAE -modelType Token -maxDuration 31",
				"renameOfflineRestrictions travel trips", "listOfflineRestrictions",
				"deleteOfflineRestrictions interns", "yes", "listOfflineRestrictions");
		// Without -keyword or -maxDuration, the interns restrictions list an empty keyword and a
		// maximum duration of -1.
		assertHas(out, "Offline restrictions travel saved.", "Offline restrictions interns saved.",
				"Invalid maximum duration: 0 to 30 days.", "Offline restrictions travel renamed to trips.",
				"trips: offline restrictions of product CAD, model ConcurrentUser, editor " + EDITOR
						+ "\n    keyword \"secret\", maximum duration 7 days",
				"interns: offline restrictions of product CAM, model NamedUser, editor " + EDITOR
						+ "\n    keyword \"\", maximum duration -1 days (-1: none)\n    DENY users [ann, ben], hosts []",
				"Offline restrictions interns deleted.\n> trips: offline");
		assertTrue(out, !out.contains("long:"));
	}
}
