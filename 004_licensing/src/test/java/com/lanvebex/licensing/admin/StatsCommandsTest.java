/*
 * Loads a UsageFixture with one holding about 35 days old and two 25 hours old, enables
 * statistics, and reads reports in one console session split on the "> " prompt. The session gets
 * a global report over the last two days, a refused report code, the reply for an unknown feature
 * and a monthly report since 2020, then asks for that report again after the month files are
 * generated; both reports must be equal.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/** Hourly usage statistics sampled by the stand-in, reported per period; month stat files. */
public class StatsCommandsTest {
	private UsageFixture f;

	@After
	public void stop() {
		f.server.stop();
	}

	@Test
	public void statsPerPeriodAndMonthFiles() throws Exception {
		f = new UsageFixture();
		// 50000 minutes is about 34.7 days; 1500 minutes is 25 hours, inside the two-day window
		// below.
		f.usage("50000 take MODELER alice pc1 cad.exe", // about 35 days ago: a past month
				"1500 take MODELER bob pc2 cad.exe", "1500 take DRAFTER bob pc2 draw.exe");
		// Two days in milliseconds: 2 * 86400000 = 172800000.
		String from = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		String all = "getLicenseStats -from 2020/01/01 -report m -expand";
		ConsoleRunner run = ConsoleRunner.type(f.connect(), f.enroll(), "setConfig -enableLicenseStats yes", "yes",
				"getLicenseStats -from " + from + " -report g", "getLicenseStats -report x", "getLicenseStats -from " + from + " -feature NOSUCH",
				all, "generateMonthStatFiles", all, "disconnect");
		// The "yes" after setConfig answers its confirmation and adds no "> ", so answers[4] is
		// the first getLicenseStats and answers[7] and [9] are the two runs of the full report.
		String[] answers = run.output.split("> ", -1);
		String global = answers[4];
		assertTrue(global, global.contains("ConcurrentUser MODELER count: 2 in use: 2") && global.contains("NamedUser DRAFTER count: 2 in use: 1"));
		assertTrue(answers[5], answers[5].contains("The value of report must be one of g, y, m, w, d or h."));
		assertTrue(answers[6], answers[6].contains("recorded features: DRAFTER, MODELER"));
		assertTrue(answers[7], answers[7].contains("MODELER license") && answers[7].contains("in use: 1"));
		assertTrue(answers[8], answers[8].contains("Month files stored on the server:") && answers[8].contains(".month"));
		// the stored month is fed back to the console instead of its samples: the same report
		assertEquals(answers[7], answers[9]);
	}
}
