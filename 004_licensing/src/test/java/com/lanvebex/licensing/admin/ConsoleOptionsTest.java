/*
 * Checks the console's own command-line options by running the console in a JVM of its own through
 * ConsoleRunner against a server named licsrv1. Helpers write script and input files into a
 * temporary folder and read output files back. Each test compares output text and exit codes, and
 * the script test also polls the server's port until it stops listening.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console's own options: -Input, -Output, -Tee, -Run, -NoPasswordPrompt, -Script. */
public class ConsoleOptionsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LicenseServer server;

	@Before
	public void startServer() throws Exception {
		server = LicenseServer.start("-port", "0", "-name", "licsrv1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Lines are joined with \n and written as UTF-8; the returned path is given to the console as
	 * an argument.
	 */
	private String write(String name, String... lines) throws Exception {
		Path file = folder.getRoot().toPath().resolve(name);
		Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void inputAndOutputFilesStopAtTheFirstFailure() throws Exception {
		// bogus fails, so getServerInfo after it must never run.
		String input = write("in.txt", ConsoleRunner.connect(server), "getConfig", "bogus", "getServerInfo");
		String output = folder.getRoot() + "/out.txt";
		ConsoleRunner run = ConsoleRunner.run(new String[] { "-Input", input, "-Output", output });
		// With -Output nothing reaches standard output. The pattern allows only whitespace after
		// the bogus error, which shows the run stopped there.
		assertEquals("", run.output);
		assertTrue(read(output), read(output).matches("(?s).*> getConfig\\s+Computer name: +licsrv1 .*Unknown command: bogus\\s+"));
		assertEquals(100, run.exitCode);

		ConsoleRunner missing = ConsoleRunner.run(new String[] { "-Input", folder.getRoot() + "/none.txt" });
		assertTrue(missing.output, missing.output.contains("File not found or not readable: "));
		// An unreadable input file ends the console with exit code 3.
		assertEquals(3, missing.exitCode);
	}

	@Test
	public void runWithTeeAndNoPasswordPrompt() throws Exception {
		SessionCommandsTest.setPasswords(server, "full1", "restricted1");
		String tee = folder.getRoot() + "/tee.txt";
		// -Run splits its argument on ';' into commands. With -NoPasswordPrompt the password is
		// not read from the next command, so full1 runs as a command and getConfig finds no
		// connection.
		ConsoleRunner run = ConsoleRunner.run(new String[] { "-NoPasswordPrompt", "-Tee", tee, "-Run",
				ConsoleRunner.connect(server) + ";full1;getConfig;help quit" }, "getServerInfo");
		String expected = "(?s).*Password: \\s+Invalid password\\.\\s+> full1\\s+Unknown command: full1\\s+> getConfig\\s+"
				+ "Not connected to a server\\.\\s+> help quit\\s+quit\\s+Leaves the console\\..*";
		assertTrue(run.output, run.output.matches(expected));
		assertTrue(read(tee), read(tee).matches(expected));
		// The typed line getServerInfo never appears, so -Run commands are used instead of
		// standard input.
		assertFalse(run.output, run.output.contains("getServerInfo"));
		assertEquals(100, run.exitCode);
	}

	@Test
	public void scriptRunsTheCommands() throws Exception {
		SessionCommandsTest.setPasswords(server, "full1", "restricted1");
		// -ScriptArgs reach the function as strings, hence parseInt on the port. Each error code
		// is printed right after the call that set it, and the returned 42 becomes the exit code.
		String script = write("check.js",
				"function check(port, password) {",
				"  admin.connect('localhost', parseInt(port), 'wrong');",
				"  println('wrong password: ' + admin.getErrorCode());",
				"  admin.connect('localhost', parseInt(port), password);",
				"  admin.setConfig(parseInt(port), parseInt(port));",
				"  println('refused: ' + admin.getErrorCode() + ' ' + admin.getErrorString());",
				"  admin.setConfig(5100, null);",
				"  println('licensing port: ' + admin.getConfig().getLicensingPort());",
				"  admin.help(['quit']);",
				"  admin.stopServer();",
				"  return 42;",
				"}");
		String port = String.valueOf(server.getPort());
		ConsoleRunner run = ConsoleRunner.run(new String[] { "-Script", script, "-ScriptFunction", "check", "-ScriptArgs", port, "full1" });
		assertTrue(run.output, run.output.matches("(?s).*wrong password: 3\\s+refused: 13 Port " + port + " is given twice.*"
				+ "licensing port: 5100\\s+quit\\s+Leaves the console\\..*"));
		assertEquals(42, run.exitCode);
		// Polls at most 100 times 100 ms, about 10 seconds, before the final check.
		for (int i = 0; i < 100 && isListening(server.getPort()); i++) // the server stops once it has answered
			Thread.sleep(100);
		assertFalse(isListening(server.getPort()));

		ConsoleRunner missing = ConsoleRunner.run(new String[] { "-Script", script, "-ScriptFunction", "nope" });
		assertTrue(missing.output, missing.output.contains("Function nope not found in the script."));
		// A function name not in the script ends the console with exit code 5.
		assertEquals(5, missing.exitCode);
	}

	/**
	 * Any IOException on connect, refused or otherwise, counts as not listening.
	 */
	private static boolean isListening(int port) {
		try (java.net.Socket socket = new java.net.Socket("localhost", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}
}
