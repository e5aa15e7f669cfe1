/*
 * Checks getConfig and setConfig on a server named licsrv1 that is started and stopped around each
 * test. Each test types one console session mixing valid changes, refusals and a cancelled
 * confirmation. It then matches the last getConfig block in the output. The second test also opens
 * sessions directly to see which password each access level now needs.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.standin.LicenseServer;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** getConfig, setConfig: ports, flags, remote admin, passwords, failover; refusals. */
public class ConfigCommandsTest {
	private LicenseServer server;

	@Before
	public void startServer() throws IOException {
		server = LicenseServer.start("-port", "0", "-name", "licsrv1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is closed before it is returned; nothing
	 * reserves it afterwards.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void setPortsAndFlagsThenGetThem() throws Exception {
		int adminPort = freePort();
		// The order of steps is: a bad flag value is refused, then a full change is confirmed.
		// Setting the licensing port to the new admin port is refused as given twice, and
		// answering no to the 6000 change cancels it before getConfig.
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server),
				"setConfig -enableLicenseStats maybe",
				"setConfig -licensingPort 5100 -adminPort " + adminPort + " -enableRemoteAdmin Restricted"
						+ " -enableLicenseStats yes -automaticRecycle yes -enableOffline no", "yes",
				"setConfig -licensingPort " + adminPort, "yes",
				"setConfig -licensingPort 6000", "no",
				"getConfig");
		assertTrue(run.output, run.output.contains("Invalid value maybe for option -enableLicenseStats (yes or no is expected)."));
		assertTrue(run.output, run.output.contains("Port " + adminPort + " is given twice"));
		assertTrue(run.output, run.output.contains("Operation cancelled."));
		// lastIndexOf keeps only the final getConfig block, so earlier output cannot satisfy the
		// pattern.
		String config = run.output.substring(run.output.lastIndexOf("Computer name:"));
		assertTrue(config, config.matches("(?s).*Computer name: +licsrv1 .*Licensing port: +5100 .*Administration port: +" + adminPort
				+ " .*Password protection: +no .*Remote administration: +Restricted .*Automatic recycling: +yes .*License statistics: +yes"
				+ " .*Offline licenses: +no .*"));
		// The server is now reached on the new admin port, so the admin port change took effect.
		assertEquals(adminPort, server.getPort());
		assertEquals(100, run.exitCode);
	}

	@Test
	public void setPasswordsAndFailoverCluster() throws Exception {
		// The first setConfig prompts for each password twice. "bad" fails as the current
		// password, and full1 passes before full2 and other differ. The two-name failover change
		// is refused for lack of member 3.
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server),
				"setConfig -password -restrictedPassword", "full1", "full1", "restricted1", "restricted1", "yes",
				"setConfig -password", "bad",
				"setConfig -password", "full1", "full2", "other",
				"setConfig -failoverMode yes -clusterName1 node1 -clusterName2 node2", "yes",
				"setConfig -failoverMode yes -clusterName1 node1 -clusterName2 node2 -clusterName3 licsrv1", "yes",
				"getConfig", "getServerInfo");
		assertTrue(run.output, run.output.contains("Invalid full access password."));
		assertTrue(run.output, run.output.contains("The two new passwords differ."));
		assertTrue(run.output, run.output.contains("The name of failover cluster member 3 is missing."));
		String config = run.output.substring(run.output.lastIndexOf("Computer name:"));
		assertTrue(config, config.matches("(?s).*Failover port: .*Password protection: +full and restricted access .*"
				+ "Failover cluster member 1: +node1 .*Failover cluster member 3: +licsrv1 .*"
				+ "Failover cluster: not operational\\s+Failover cluster members: node1 node2 licsrv1.*"));
		// a new session needs the full password now (the restricted one for read-only)
		try {
			// With readOnly false the restricted password must raise ServerAuthenticationRequired;
			// the same password with readOnly true opens a session.
			SessionCommandsTest.open(server, "restricted1", false);
			fail("the restricted password opened a read-write session");
		} catch (ServerAuthenticationRequired expected) {
			SessionCommandsTest.open(server, "restricted1", true).disconnect();
		}
	}
}
