/*
 * Checks license enrollment, listing, download and deletion, test licenses and V6/V5 pairs against
 * a server named lic1 started before each test. setUp writes license files for that server into a
 * temporary folder. run types one console session and returns each command's output by position.
 * Tests write further files, for another computer or a test license, before running. One test also
 * removes a server ability to make the console find superseded licenses itself.
 */
package com.lanvebex.licensing.admin;

import static com.lanvebex.licensing.standin.LicenseStoreTest.license;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.standin.LicenseStoreTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Enroll, list, download and delete licenses, test licenses and V5/V6 pairs, against the stand-in. */
public class LicenseCommandsTest {
	/**
	 * The IDs differ only in their last character, which names the license.
	 */
	static final String A = "00000-00000-00000-00000-0000A", B = "00000-00000-00000-00000-0000B",
			C = "00000-00000-00000-00000-0000C", T = "00000-00000-00000-00000-0000T";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LicenseServer server;
	private File dir;
	/**
	 * The text of C, kept to compare with the file that a download writes back.
	 */
	private String zipped;

	/** Licenses for this server: A in groups 1 and 2, B expired, C zipped; a corrupted file. */
	@Before
	public void setUp() throws Exception {
		server = LicenseServer.start("-port", "0", "-name", "lic1");
		dir = tmp.newFolder("licenses");
		// A has two replication groups; group 2 carries the later end date and becomes the active
		// one, leaving group 1 superseded.
		write("a1.LIC", floating(A, "MODELER", "RepGroupIndex=1\nQuantity=10\nPricingStruct=YLC"));
		write("a2.LIC", floating(A, "MODELER", "RepGroupIndex=2\nQuantity=20\nEndDate=2099-12-31"));
		write("b.LIC", floating(B, "OLD", "EndDate=2020-01-01"));
		write("bad.LIC", "LicenseId=nothing\n");
		zipped = floating(C, "ZIPPED", "AdditionalInfo0=from-zip");
		// A .LICZ archive holding one entry, c.LIC; its listing name becomes pack.LICZ/c.LIC.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.LICZ")))) {
			zip.putNextEntry(new ZipEntry("c.LIC"));
			zip.write(zipped.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * ComputerId ties each file to this server, so enrollment accepts it.
	 */
	private String floating(String id, String feature, String lines) {
		return license(id, feature, "LicenseType=Floating\nComputerId=" + LicenseStoreTest.computerId(server), lines);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** @return the output of each typed command (what follows its prompt) */
	private String[] run(String... commands) throws Exception {
		// The commands are wrapped between connect and disconnect. For run("a", "b") the split
		// gives the pre-prompt text, the connect output, a, b and disconnect, and the copy from
		// index 2 starts at a's output.
		String[] lines = new String[commands.length + 2];
		lines[0] = ConsoleRunner.connect(server);
		System.arraycopy(commands, 0, lines, 1, commands.length);
		lines[lines.length - 1] = "disconnect";
		ConsoleRunner r = ConsoleRunner.type(lines);
		// Any "!" in the output fails every test that uses run.
		assertFalse(r.output, r.output.contains("!"));
		String[] out = r.output.split("> ");
		return java.util.Arrays.copyOfRange(out, 2, out.length);
	}

	@Test
	public void enrollChecksEachFileAndListShowsServerStatus() throws Exception {
		write("other.LIC", license(B, "OTHER", "LicenseType=Floating\nComputerId=00000000000000FF"));
		// The -file argument a.\.LIC matches a1.LIC and a2.LIC, and with pack.LICZ that gives 3.
		// The full folder gives 4, rejecting bad.LIC and other.LIC.
		String[] out = run("enrollLicenses -dir " + tmp.newFolder("empty"), "enrollLicenses -dir " + dir + " -file a.\\.LIC pack.LICZ",
				"enrollLicenses -dir " + dir, "getLicenses", "getLicenses -superseded");
		assertTrue(out[0].startsWith("No .LIC or .LICZ file in the folder"));
		assertTrue(out[1].contains("Licenses enrolled: 3") && out[1].contains("pack.LICZ/c.LIC: enrolled"));
		assertTrue(out[2].contains("Licenses enrolled: 4") && out[2].contains("bad.LIC: not enrolled, not a valid license file.")
				&& out[2].contains("other.LIC: not enrolled, it is for another computer ID."));
		// Without -superseded the list shows A's group 2 with quantity 20, B as expired and C as
		// active.
		assertTrue(out[3].matches("(?s).*\nActive +Sample Vendor +ConcurrentUser +MODELER +20 .*2099-12-31.00:00.UTC.* " + A + " +2 .*"
				+ LicenseStoreTest.targetId("lic1") + ".*\nExpired .* OLD .*\nActive .* ZIPPED .*from-zip.*"));
		assertFalse(out[3].contains("Available"));
		// -superseded adds A's group 1 as Available, before the Active group 2.
		assertTrue(out[4].matches("(?s).*\nAvailable .* MODELER +10 .* " + A + " +1 .* YLC .*\nActive .* MODELER +20 .*"));
	}

	@Test
	public void scriptEnrollTellsAMissingFolderFromAnEmptyOne() throws Exception {
		File script = tmp.newFile("enroll.js");
		Files.write(script.toPath(), String.join("\n",
				"admin.connect('localhost', " + server.getPort() + ");",
				"admin.enrollLicense('" + new File(dir, "none") + "', ['a.LIC']);",
				"println('missing: ' + admin.getErrorCode());",
				"admin.enrollLicense('" + tmp.newFolder("empty") + "');",
				"println('empty: ' + admin.getErrorCode());",
				"admin.disconnect();").getBytes(StandardCharsets.UTF_8));
		String out = ConsoleRunner.run(new String[] { "-Script", script.getPath() }).output;
		// A missing folder gives error code 8, and an existing empty one gives 9.
		assertTrue(out, out.contains("missing: 8") && out.contains("empty: 9"));
	}

	@Test
	public void downloadWritesTheEnrolledFiles() throws Exception {
		File out = tmp.newFolder("out");
		// The -groupIndex 2 download finds files already in the folder, and its "no" answer leaves
		// them unwritten. The short ID 0000A is refused.
		String[] o = run("enrollLicenses -dir " + dir, "getLicenseData -out " + out + " -licenseID " + A,
				"getLicenseData -out " + out + " -editorID 5E756A80-1C80-478D-B83A-1D5913677621 -groupIndex 0 -fileIndex 0",
				"getLicenseData -out " + out + " -groupIndex 2", "no", "getLicenseData -out " + out + " -licenseID 0000A");
		assertEquals(2, o[1].split("Written: ").length - 1);
		assertEquals(2, o[2].split("Written: ").length - 1);
		assertTrue(o[3].contains("These files exist already in " + out + ":") && o[3].contains("Not written (the file exists): "));
		assertTrue(o[4].startsWith("Invalid license ID: 0000A"));
		assertArrayEquals(Files.readAllBytes(new File(dir, "a2.LIC").toPath()), Files.readAllBytes(new File(out, A + "_2_0.LIC").toPath()));
		assertEquals(zipped, new String(Files.readAllBytes(new File(out, C + "_0_0.LIC").toPath()), StandardCharsets.ISO_8859_1));
		assertEquals(4, out.list().length);
	}

	@Test
	public void deleteByIdGroupExpiredAndSuperseded() throws Exception {
		// The delete steps run in this order: T is not enrolled, superseded then expired licenses
		// are deleted twice, and A's group 1 is already gone. Deleting C lists its file and asks
		// for confirmation.
		String[] o = run("enrollLicenses -dir " + dir, "deleteLicense -licenseID " + T, "deleteSupersededLicenses", "yes",
				"deleteSupersededLicenses", "yes", "deleteExpiredLicenses", "deleteExpiredLicenses", "deleteLicense -licenseID " + A + " -group 1",
				"deleteLicense -licenseID " + C, "yes", "getLicenses -superseded");
		assertTrue(o[1].startsWith("No license " + T + " is enrolled."));
		assertTrue(o[2].contains("The superseded licenses are deleted."));
		assertTrue(o[3].contains("No license is superseded."));
		assertTrue(o[4].startsWith("The expired licenses are deleted.") && o[5].startsWith("No license has expired."));
		assertTrue(o[6].startsWith("The license has no replication group 1."));
		assertTrue(o[7].contains("License " + C + ", group 0, file 0: ZIPPED"));
		// A header line plus A's active row: nothing else is left.
		assertEquals(2, o[8].split("\n").length);
		assertTrue(o[8].contains("Active") && o[8].contains(A));
		// without the server's DeleteSuperseded ability, the console finds the superseded groups itself
		LicenseStoreTest.withoutAbility(server, "DeleteSuperseded");
		// Re-enrolling only a1.LIC brings back the superseded group for the console to find.
		o = run("enrollLicenses -dir " + dir + " -file a1.LIC", "deleteSupersededLicenses", "yes", "getLicenses -superseded");
		assertTrue(o[1].contains("The superseded licenses are deleted.") && !o[2].contains("Available"));
	}

	@Test
	public void testLicenseSwitchAndTransitionPairs() throws Exception {
		write("t.LIC", floating(T, "TESTED", "EditorId=E0A71DBA-13CB-7037-99C5-F848F51B97C0"));
		LicenseStoreTest.registerV6Id(server, "v6-bob");
		LicenseStoreTest.registerV6Id(server, "v6-ann");
		// The test license moves from Available to Active and back with each switch. The x count
		// is refused, and an unregistered V6 ID is refused. "v6-bob," leaves bob in no pair, which
		// getV6V5Pairs reports.
		String[] o = run("enrollLicenses -dir " + dir + " -file t.LIC", "getLicenses", "activateTestLicenses 5", "getLicenses",
				"deactivateTestLicenses", "getLicenses", "activateTestLicenses x", "setV6V5Pairs v6-ann,ann v6-bob,bob",
				"setV6V5Pairs v6-cid,cid", "setV6V5Pairs v6-bob,", "getV6V5Pairs");
		assertTrue(o[1].contains("\nAvailable ") && o[2].startsWith("Test licenses are on."));
		assertTrue(o[3].contains("\nActive ") && o[4].startsWith("Test licenses are off.") && o[5].contains("\nAvailable "));
		assertTrue(o[6].startsWith("Invalid number: x"));
		assertTrue(o[8].startsWith("V6 ID v6-cid is not registered."));
		assertTrue(o[10].startsWith("V6 ID v6-ann, V5 user ann: defined, not used yet\nRegistered V6 IDs in no pair: v6-bob"));
	}
}
