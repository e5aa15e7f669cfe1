package com.lanvebex.licensing.admin;

import static com.lanvebex.licensing.standin.LicenseStoreTest.license;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.standin.LicenseStoreTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Nomad licenses: a nomad stand-in borrows from a provider stand-in named in a definitions file. */
public class NomadCommandsTest {
	/**
	 * License IDs used both when writing the license files and in the expected messages.
	 */
	static final String A = "00000-00000-00000-00000-0000A", B = "00000-00000-00000-00000-0000B";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LicenseServer provider, nomad;
	private File usage;

	@Before
	public void start() throws Exception {
		// The provider starts with an empty usage file; the test rewrites it later through
		// write().
		usage = write("usage.txt", "");
		provider = LicenseServer.start("-port", "0", "-usage", usage.toString());
		nomad = LicenseServer.start("-port", "0", "-nomad");
	}

	@After
	public void stop() {
		nomad.stop();
		provider.stop();
	}

	/**
	 * Writes the text as ISO-8859-1 into the temporary folder, replacing any file of that name,
	 * and returns the file.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	@Test
	public void extractFromProviderAndReturn() throws Exception {
		tmp.newFolder("licenses");
		// Both licenses target the computer ID that LicenseStoreTest.computerId gives for the
		// provider.
		String target = "LicenseType=Floating\nComputerId=" + LicenseStoreTest.computerId(provider);
		write("licenses/modeler.LIC", license(A, "MODELER", target, "Quantity=2"));
		write("licenses/drafter.LIC", license(B, "DRAFTER", target, "Quantity=1"));
		String from = "localhost:" + provider.getPort();
		// Lines starting with '#' do not count: none.txt, holding only such a line, is reported as
		// naming no server, while this file's single host:port line is used.
		File servers = write("DSLicSrv.txt", "# providers\n" + from + "\n");
		File none = write("none.txt", "# no provider yet\n");
		String extract = "extractNomad -serverFile " + servers + " -modelType ConcurrentUser -product ";
		// In order: enroll on the provider, switch to the nomad, a refused extract, MODELER for 7
		// days, DRAFTER twice with the second refused, return A, return all that remains
		// (DRAFTER), then DRAFTER and MODELER again, so the nomad ends holding one unit of each.
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(provider), "enrollLicenses -dir " + new File(tmp.getRoot(), "licenses"),
				"disconnect", ConsoleRunner.connect(nomad),
				"extractNomad -serverFile " + none + " -modelType ConcurrentUser -product MODELER",
				extract + "MODELER -duration 7", extract + "DRAFTER", extract + "DRAFTER",
				"returnNomad -serverFile " + servers + " -licenseId " + A,
				"returnNomad -serverFile " + servers + " -all",
				// the provider took DRAFTER back: it lends it again
				extract + "DRAFTER -duration 1", extract + "MODELER",
				"disconnect");
		String out = run.output;
		assertTrue(out, out.contains("The server-definitions file " + none + " names no license server."));
		assertTrue(out, out.contains("Extracted: MODELER (ConcurrentUser), quantity 1, license " + A + ", from " + from + ", until "));
		// A split with -1 yields one more piece than there are matches: 3 pieces means DRAFTER was
		// extracted exactly twice, before and after its return.
		assertEquals(out, 2, out.split("Extracted: DRAFTER \\(ConcurrentUser\\), quantity 1, license " + B, -1).length - 1);
		assertTrue(out, out.contains(from + " refused DRAFTER: this nomad server already holds it."));
		assertTrue(out, out.contains("Returned: MODELER, license " + A + ", to " + from));
		assertTrue(out, out.contains("Returned: DRAFTER, license " + B + ", to " + from));
		assertEquals(out, 100, run.exitCode);

		// a unit lent is in use on the provider: of MODELER's two, one lent, one taken; bob is refused
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		// The usage file is replaced while the provider runs; both takes are stamped with the
		// current second.
		write("usage.txt", now + " take MODELER alice pc1 cad.exe\n" + now + " take MODELER bob pc2 cad.exe\n");
		String used = ConsoleRunner.type(ConsoleRunner.connect(provider), "getLicenseUsage -feature MODELER", "disconnect").output;
		// MODELER has quantity 2 and the nomad holds one, so only alice fits: 2 in use and bob
		// absent.
		assertTrue(used, used.contains("count: 2 in use: 2") && used.contains("alice@pc1") && !used.contains("bob"));
	}
}
