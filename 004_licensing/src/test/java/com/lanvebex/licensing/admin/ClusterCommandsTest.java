/*
 * Checks modifyCluster against a server named m1, first outside failover mode and then as member 1
 * of a three-member cluster. One console session renames, updates, moves and repairs members, with
 * getConfig calls in between. Each command's output is then picked out by its prompt position and
 * matched.
 */
package com.lanvebex.licensing.admin;

import static com.lanvebex.licensing.standin.LicenseStoreTest.targetId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Failover cluster maintenance against the stand-in: the members it keeps, its refusals. */
public class ClusterCommandsTest {
	private LicenseServer server;

	@Before
	public void setUp() throws Exception {
		server = LicenseServer.start("-port", "0", "-name", "m1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void modifyClusterChangesTheMembersOrSaysWhyNot() throws Exception {
		// The yes lines answer confirmation prompts and stay inside their command's output piece.
		ConsoleRunner r = ConsoleRunner.type(ConsoleRunner.connect(server), "modifyCluster -update m2", "yes", "yes",
				"setConfig -failoverMode yes -clusterName1 m1 -clusterName2 m2 -clusterName3 m3", "yes",
				"modifyCluster", "modifyCluster -repair m2 -update m2",
				"modifyCluster -changeName m2 m2b", "yes", "getConfig",
				"modifyCluster -update m2b", "yes", "yes", "modifyCluster -changeMachine m3 m4", "yes", "yes",
				"modifyCluster -repair m4", "yes", "modifyCluster -changeName m1 m9", "yes", "getConfig", "disconnect");
		// out[0] precedes the first prompt and out[1] is the connect output, so out[2] is the
		// first modifyCluster. The order continues: setConfig is 3, the bare modifyCluster 4, the
		// -repair/-update pair 5, getConfig 7 and the last getConfig 12.
		String[] out = r.output.split("> ");
		assertEquals(r.output, 100, r.exitCode);
		// No "!" and no "Exception" text, so none of the refusals came from an error.
		assertFalse(r.output, r.output.contains("!") || r.output.contains("Exception"));
		assertTrue(out[2].endsWith("The server is not in failover mode.\n"));
		assertTrue(out[4].startsWith("One of the options -repair, -update, -changeName or -changeMachine is needed."));
		assertTrue(out[5].startsWith("Options -repair and -update cannot be given together."));
		// a new name keeps the member's computer id; an update reads it again; a move takes the new machine's
		assertTrue(out[7].matches("(?s).*member 2: +m2b +" + targetId("m2") + ".*"));
		// After the update and the move, each member's ID is that of its current name.
		assertTrue(out[12].matches("(?s).*member 1: +m1 +" + targetId("m1") + ".*member 2: +m2b +" + targetId("m2b")
				+ ".*member 3: +m4 +" + targetId("m4") + ".*"));
		assertTrue(out[10].endsWith("Member m4 is not connected: it cannot be repaired.\n"));
		assertTrue(out[11].endsWith("m1 is the server you are connected to: connect to another member to change it.\n"));
	}
}
