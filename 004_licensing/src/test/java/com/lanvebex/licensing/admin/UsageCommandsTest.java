/*
 * Each test builds a UsageFixture, writes its usage file as minutes-ago events, enrolls the two
 * licenses, and types console commands whose output is split on the "> " prompt, one answer per
 * command after connect and enroll. The tests cover the usage tree (holders, processes, refusal
 * beyond the quantity, offline use), cloud recycling of named users by age, DENY and ALLOW lists
 * with the refusals they log, and a script run through the admin object. Each test assigns f
 * itself, and stop() then uses it.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** License usage computed by the stand-in from its usage file and the enrolled licenses. */
public class UsageCommandsTest {
	private UsageFixture f;

	@After
	public void stop() {
		f.server.stop();
	}

	@Test
	public void usageTreeFromTheUsageFile() throws Exception {
		f = new UsageFixture();
		// MODELER has quantity 2: alice, with two processes on one license, and bob fill it, so
		// carol's take at 70 minutes is refused.
		f.usage("90 take MODELER alice pc1 cad.exe",
				"85 take MODELER alice pc1 cam.exe", // the same license, a second process
				"80 take MODELER bob pc2 cad.exe",
				"70 take MODELER carol pc3 cad.exe", // refused: 2 licenses, both in use
				"60 take DRAFTER alice pc1 draw.exe",
				"50 release DRAFTER alice pc1 draw.exe",
				"40 offline DRAFTER bob pc9 7");
		ConsoleRunner run = ConsoleRunner.type(f.connect(), f.enroll(), "getLicenseUsage -all", "getLicenseUsage -user alice",
				"getLicenseUsage -feature NOSUCH", "getLicenseUsage -user alice -all", "disconnect");
		String out = run.output;
		assertTrue(out, out.contains("MODELER release 0") && out.contains("count: 2 in use: 2"));
		assertTrue(out, out.contains("alice@pc1") && out.contains("bob@pc2") && !out.contains("carol"));
		assertTrue(out, out.contains("process cad.exe of alice on pc1"));
		// DRAFTER (NamedUser): alice stays assigned without process, bob holds it offline
		assertTrue(out, out.contains("DRAFTER release 0") && out.contains("count: 2 in use: 1"));
		assertTrue(out, out.contains("offline on pc9 for bob"));
		// -user alice: her two holdings only
		String[] answers = out.split("> ", -1); // banner, connect, enroll, then one answer per command
		String alice = answers[4];
		assertTrue(alice, alice.contains("alice@pc1") && alice.contains("DRAFTER") && !alice.contains("bob"));
		// an unknown feature gives an empty tree, not an error
		String none = answers[5];
		assertFalse(none, none.contains("Editor "));
		// -user alice -all: each process line names its own process
		assertTrue(answers[6], answers[6].matches("(?s).*process cad\\.exe of alice on pc1.*process cam\\.exe of alice on pc1.*"));
		assertFalse(out, out.contains("!"));
		assertEquals(out, 0, run.exitCode);
	}

	@Test
	public void recycleNamedUsersInTheCloud() throws Exception {
		// "-cloud" is appended after the fixture's six fixed server arguments.
		f = new UsageFixture("-cloud");
		// 57600 minutes = 40 days and 1440 minutes = 1 day; with the 30-day lock stated here, only
		// alice's assignment can be recycled.
		f.usage("57600 assign DRAFTER alice T1", // 40 days ago: recyclable
				"1440 assign DRAFTER bob T1"); // 1 day ago: locked for 30 days
		String recycle = "recycle " + UsageFixture.EDITOR + " ";
		ConsoleRunner run = ConsoleRunner.type(f.connect(), f.enroll(), recycle + "alice T1", recycle + "bob T1", recycle + "nobody T1",
				"getLicenseUsage", "disconnect");
		String[] answers = run.output.split("> ", -1);
		// answers[3] to [5] answer the three recycle commands and answers[6] the usage, where only
		// T1/bob remains.
		assertTrue(answers[3], answers[3].contains("Following licenses have been recycled") && answers[3].contains("DRAFTER"));
		assertTrue(answers[4], answers[4].contains("DRAFTER") && answers[4].contains("(T1) is locked until"));
		assertTrue(answers[5], answers[5].contains("No license has been recycled"));
		assertTrue(answers[6], answers[6].contains("T1/bob") && !answers[6].contains("alice"));
	}

	@Test
	public void authorizationsRefuseUsage() throws Exception {
		f = new UsageFixture();
		// The lists are created after the usage file is written; the refusals they cause must
		// still appear in the usage and the log read afterwards.
		f.usage("90 take MODELER alice pc1 cad.exe",
				"85 take DRAFTER alice pc1 draw.exe", // admitted by the ALLOW list analysts
				"80 take MODELER carol pc3 cad.exe", // refused: the DENY list names carol
				"70 release MODELER carol pc3 cad.exe"); // refused: carol holds nothing
		ConsoleRunner run = ConsoleRunner.type(f.connect(), f.enroll(), "createAuthorizationList NoCarol -type DENY -editorId "
				+ UsageFixture.EDITOR + " -product MODELER -modelType ConcurrentUser -users carol", "createAuthorizationList analysts -type ALLOW -editorId "
				+ UsageFixture.EDITOR + " -product DRAFTER -modelType NamedUser -users alice", "getLicenseUsage", "getLicenseUsage -user alice", "getLogs",
				"disconnect");
		String[] answers = run.output.split("> ", -1);
		// answers[5] is the full usage: alice holds one unit and carol none.
		assertTrue(answers[5], answers[5].contains("alice@pc1") && answers[5].contains("in use: 1") && !answers[5].contains("carol"));
		// the list that admitted each holder: the DENY list admits alice by no name, the ALLOW list by hers
		assertTrue(answers[5], answers[5].matches("(?s).*\\n {8}alice granted [^\\n]* \\(authorized by analysts\\)\\n.*") && answers[5].split("authorized").length == 2);
		assertTrue(answers[6], answers[6].contains("(authorized by analysts)"));
		// answers[7] is getLogs: each refused event is logged with its reason, carol named by
		// NoCarol and a release by a process that holds nothing.
		assertTrue(answers[7], answers[7].contains("usage refused: ") && answers[7].contains("take MODELER carol pc3 cad.exe: carol on pc3 is named by the DENY list NoCarol"));
		assertTrue(answers[7], answers[7].contains("release MODELER carol pc3 cad.exe: process cad.exe holds no license of MODELER"));
	}

	@Test
	public void scriptListsConcurrentFeaturesAndNamedUsers() throws Exception {
		f = new UsageFixture();
		// Two DRAFTER assignments for alice and bob, and a MODELER take for carol that the
		// named-user list must not show.
		f.usage("90 assign DRAFTER alice T1", "80 assign DRAFTER bob T2", "70 take MODELER carol pc3 cad.exe");
		java.nio.file.Path script = f.dir.resolve("usage.js");
		// The script queries the admin object once before connecting and prints its error code,
		// then connects, enrolls the folder passed in and prints both lists.
		java.nio.file.Files.write(script, String.join("\n", "function usage(port, dir) {",
				"  admin.getNamedUserInternalIds();",
				"  println('not connected: ' + admin.getErrorCode());",
				"  admin.connect('localhost', parseInt(port));",
				"  admin.enrollLicense(dir);",
				"  println(admin.getActiveConcurrentFeatures());",
				"  println(admin.getNamedUserInternalIds());",
				"  return 0;",
				"}").getBytes("UTF-8"));
		// -ScriptArgs passes the port and the license folder as strings, hence parseInt(port) in
		// the script.
		ConsoleRunner run = ConsoleRunner.run(new String[] { "-Script", script.toString(), "-ScriptFunction", "usage", "-ScriptArgs",
				String.valueOf(f.server.getPort()), f.licenses.toString() });
		String out = run.output;
		// Before connecting, the error code must be nonzero; afterwards only MODELER is listed as
		// concurrent, with total count 2 and release 0.
		assertTrue(out, out.matches("(?s).*not connected: [1-9].*1 concurrent features found\\s+Editor : +Sample Vendor +Feature : +MODELER +Total count : +2\\s+"
				+ "LicenseId : +\\S+ +Count : +2 +MaxReleaseNumber : +0 .*ModelType : +ConcurrentUser\\s+cloud.*"));
		// Named users come as T1/alice, then T2/bob, each with feature DRAFTER.
		assertTrue(out, out.matches("(?s).*cloud false\\s+Editor : Sample Vendor " + UsageFixture.EDITOR
				+ "\\s+InternalId : T1/alice\\s+Feature : DRAFTER\\s+InternalId : T2/bob\\s+Feature : DRAFTER\\s+"));
		assertFalse(out, out.contains("carol") || out.contains("!"));
		assertEquals(out, 0, run.exitCode);
	}
}
