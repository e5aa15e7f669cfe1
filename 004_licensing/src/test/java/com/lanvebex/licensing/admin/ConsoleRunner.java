package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.standin.LicenseServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the console as its main() does, in a JVM of its own, typing the given lines, against a
 * license-server stand-in that the test starts on a free port.
 */
final class ConsoleRunner {
	final int exitCode;
	final String output;

	private ConsoleRunner(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** Runs the console with the given arguments; lines are typed one per line, then end of input. */
	static ConsoleRunner run(String[] args, String... lines) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), AdminConsole.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("DSLM_AdvancedUnixConsole", "NO");
		Process process = builder.start();
		try (OutputStream in = process.getOutputStream()) {
			in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the console ended before reading all its input
		}
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new ConsoleRunner(process.waitFor(), output);
	}

	/** Runs the console without arguments. */
	static ConsoleRunner type(String... lines) throws IOException, InterruptedException {
		return run(new String[0], lines);
	}

	/** @return the connect command for the server */
	static String connect(LicenseServer server) {
		return "connect localhost " + server.getPort();
	}
}
