/*
 * Writes three take events, traces the feature MODELER and the user bob, and asks to trace an
 * unknown feature, all in one console session split on "> ". The test checks the refusal and the
 * listed flags, and that getLogs shows trace records for alice (traced feature) and bob (traced
 * user) but none for carol, who is neither.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Usage tracing flags and traced users, and the trace records the server logs for them. */
public class TracingCommandsTest {
	private UsageFixture f;

	@After
	public void stop() {
		f.server.stop();
	}

	@Test
	public void tracedFeaturesAndUsersAreLogged() throws Exception {
		f = new UsageFixture();
		f.usage("30 take MODELER alice pc1 cad.exe", // traced: feature MODELER
				"20 take DRAFTER bob pc2 draw.exe", // traced: user bob
				"10 take DRAFTER carol pc3 draw.exe"); // not traced
		ConsoleRunner run = ConsoleRunner.type(f.connect(), f.enroll(), "setLicenseUsageTracing MODELER -trace yes",
				"setLicenseUsageTracing -trace yes -user bob", "setLicenseUsageTracing NOSUCH -trace yes", "getLicenseUsageTracing",
				"getLicenseUsage", "getLogs", "disconnect");
		String[] answers = run.output.split("> ", -1);
		assertTrue(answers[5], answers[5].contains("No enrolled license has the feature NOSUCH."));
		String flags = answers[6];
		assertTrue(flags, flags.contains("DRAFTER: not traced") && flags.contains("MODELER: traced") && flags.contains("Traced users: bob"));
		String log = answers[8];
		assertTrue(log, log.contains("trace: take MODELER user alice") && log.contains("trace: take DRAFTER user bob"));
		assertFalse(log, log.contains("trace: take DRAFTER user carol"));
	}
}
