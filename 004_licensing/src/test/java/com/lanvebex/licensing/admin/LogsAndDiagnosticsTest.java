package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/** The server log for a range, dumps of the server's JVM, message counters, load statistics. */
public class LogsAndDiagnosticsTest {
	private UsageFixture f;

	@After
	public void stop() {
		f.server.stop();
	}

	@Test
	public void logsDumpsAndCounters() throws Exception {
		f = new UsageFixture();
		// Two take events, 10 and 5 minutes before now, give getLogs entries to show.
		f.usage("10 take MODELER alice pc1 cad.exe", "5 take MODELER bob pc2 cad.exe");
		// Files.createDirectory needs a new folder, so the file count below sees only the dumps
		// written into it.
		Path out = Files.createDirectory(f.dir.resolve("out"));
		ConsoleRunner run = ConsoleRunner.type(f.connect(), f.enroll(), "getLicenseUsage -short", "getLogs",
				"getLogs -from 2020/01/01 -to 2020/01/02", "getLogs -from yesterday", "monitor -dumpHeap -dumpThreads -outDir " + out,
				"monitor -incCasual " + UsageFixture.EDITOR + " DRAFTER design 3 sketch 15", "monitor -getCounters", "disconnect");
		// The limit -1 keeps trailing empty strings, so a command that prints nothing still has
		// its own empty slot: answers[5] for the 2020 range.
		String[] answers = run.output.split("> ", -1);
		assertTrue(run.output, answers[4].contains("usage: ") && answers[4].contains("take MODELER bob pc2 cad.exe"));
		assertEquals("", answers[5]);
		assertTrue(answers[6], answers[6].contains("yesterday") && !answers[6].contains("admin connected"));
		// Exactly two files are expected: the heap dump (.hprof, over 100000 bytes) and a thread
		// dump that must list the main thread.
		File[] dumps = out.toFile().listFiles();
		assertEquals(2, dumps.length);
		for (File dump : dumps)
			if (dump.getName().endsWith(".hprof"))
				assertTrue(dump.length() > 100000);
			else
				assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("\"main\" id="));
		// answers[9] is getCounters: it must show the counter of the earlier usage request and the
		// casual counter set by -incCasual, reported as DRAFTER/design/sketch day 3.
		assertTrue(answers[9], answers[9].contains("IGetLicenseUsage") && answers[9].contains("DRAFTER/design/sketch day 3"));

		// a read-only session may read the load statistics but not reset the counters
		Path script = f.dir.resolve("load.js");
		// The script's first connect argument is true, the read-only session the comment above
		// describes; getMonitoringData(0) prints the load statistics.
		Files.write(script, ("admin.connect(true, 'localhost', " + f.server.getPort() + ");\nprintln(admin.getMonitoringData(0));\n")
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(ConsoleRunner.run(new String[] { "-Script", script.toString() }).output.contains("number of measures 1 count"));
		run = ConsoleRunner.type(f.connect() + " -readOnly", "monitor -resetMessageCounters", "disconnect");
		assertTrue(run.output, run.output.contains("Operation not permitted."));
	}
}
