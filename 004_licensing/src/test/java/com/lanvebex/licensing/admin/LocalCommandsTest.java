/*
 * Checks the commands that run without a server (help, sleep and quit) and the -KeyStore option
 * that keeps passwords between console runs. The first test types a session and counts help texts
 * in its output. The second runs the console three times with one key store file against a server
 * with passwords. It checks when a password prompt appears and what the file holds.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.util.Misc;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** help, quit, sleep and the key store. */
public class LocalCommandsTest {
	@Test
	public void helpSleepQuit() throws Exception {
		long start = System.nanoTime();
		ConsoleRunner run = ConsoleRunner.type("help", "help getConfig nothing", "sleep x", "sleep 2", "quit", "help stopServer");
		// sleep 2 must hold the session at least 2000 ms; the nanosecond difference is turned into
		// milliseconds.
		assertTrue((System.nanoTime() - start) / 1_000_000 >= 2000);
		// The text before the nothing error holds only the help and help getConfig output.
		String all = run.output.substring(0, run.output.indexOf("Unknown command: nothing"));
		for (String usage : new String[] { "connect <host> <port> [-proxy", "getServerInfo ", "disconnect ", "getConfig ", "setConfig [-licensingPort",
				"stopServer ", "help [<command>...]", "quit " })
			assertTrue(all, all.contains(usage));
		assertEquals(run.output, 2, run.output.split("Displays the configuration of the connected server\\.").length - 1);
		assertEquals(run.output, 1, run.output.split("setConfig \\[-licensingPort").length - 1);
		assertTrue(run.output, run.output.contains("Invalid number: x"));
		// Stops the connected license server appears once, from the full help, so help stopServer
		// after quit never ran.
		assertEquals(run.output, 1, run.output.split("Stops the connected license server").length - 1);
		assertEquals(100, run.exitCode);
	}

	@Test
	public void keyStoreKeepsPasswordsUntilCleared() throws Exception {
		LicenseServer server = LicenseServer.start("-port", "0");
		File keyStore = File.createTempFile("admin", ".ks");
		try {
			SessionCommandsTest.setPasswords(server, "full1", "restricted1");
			String[] ks = { "-KeyStore", keyStore.getPath() };
			String connect = ConsoleRunner.connect(server);
			// Both connects prompt once, so the first run shows exactly two password prompts.
			ConsoleRunner first = ConsoleRunner.run(ks, connect + " -readOnly", "restricted1", connect, "full1");
			assertEquals(first.output, 2, first.output.split("Password: ").length - 1);
			assertTrue(first.output, first.output.matches("(?s)(.*Password: \\s+Server version){2}.*"));
			// The key store bytes must not hold full1 in its basic-credentials encoding as plain
			// text.
			assertFalse(new String(Files.readAllBytes(keyStore.toPath()), "ISO-8859-1").contains(Misc.encodeBasicCredentials("full1")));

			// Both connects succeed with no prompt, from the stored passwords. keyStore alone
			// reports the missing -clear option, and -clear localhost removes the stored entry.
			ConsoleRunner second = ConsoleRunner.run(ks, connect, connect + " -readOnly", "keyStore", "keyStore -clear localhost");
			assertTrue(second.output, second.output.matches("(?s)(.*Server version){2}.*Read-only session.*Missing option: -clear.*"));
			assertFalse(second.output, second.output.contains("Password: "));

			// After the clear, the connect prompts for a password again.
			ConsoleRunner third = ConsoleRunner.run(ks, connect, "full1", "help keyStore");
			assertTrue(third.output, third.output.matches("(?s).*Password: .*Server version.*keyStore -clear \\[<host>...\\].*"));
		} finally {
			server.stop();
			keyStore.delete();
		}
	}
}
