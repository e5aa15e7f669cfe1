/*
 * Checks deleteTenants, called from a JavaScript console script, against a cloud server and an
 * on-premises server that are both started for the test. Four .LIC files are written, each tied to
 * the cloud server's computer ID and tagged with a tenant. The script enrolls them, deletes
 * tenants in two calls and prints each result, and the test matches the printed lines.
 */
package com.lanvebex.licensing.admin;

import static com.lanvebex.licensing.standin.LicenseStoreTest.license;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.standin.LicenseStoreTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cloud tenants: deleteTenants (script mode) deletes the licenses of the tenants named. */
public class CloudCommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LicenseServer cloud, onPremises;

	@Before
	public void start() throws Exception {
		cloud = LicenseServer.start("-port", "0", "-cloud");
		onPremises = LicenseServer.start("-port", "0");
	}

	@After
	public void stop() {
		onPremises.stop();
		cloud.stop();
	}

	private void write(File dir, String id, String feature, String tenant) throws Exception {
		// The last character of the license ID is the id argument. ComputerId binds the file to
		// the cloud server so enrollment accepts it, and CustomerId carries the tenant.
		String text = license("00000-00000-00000-00000-0000" + id, feature, "LicenseType=Floating",
				"ComputerId=" + LicenseStoreTest.computerId(cloud), "CustomerId=" + tenant);
		Files.write(new File(dir, feature + ".LIC").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void deleteTenantsInScriptMode() throws Exception {
		File dir = tmp.newFolder("licenses");
		write(dir, "A", "MODELER", "ACME");
		write(dir, "B", "DRAFTER", "ACME");
		write(dir, "C", "VIEWER", "GLOBEX");
		write(dir, "D", "SOLVER", "INITECH");
		File script = tmp.newFile("tenants.js");
		Files.write(script.toPath(), String.join("\n",
				"admin.connect('localhost', " + cloud.getPort() + ");",
				"admin.enrollLicense('" + dir + "');",
				"println('deleted: ' + admin.deleteTenants(['ACME', 'GLOBEX']));",
				"println('again: ' + admin.deleteTenants(['ACME', 'INITECH']));",
				"admin.disconnect();",
				// not a cloud server: the console sends nothing
				"admin.connect('localhost', " + onPremises.getPort() + ");",
				"println('on premises: ' + admin.deleteTenants(['INITECH']));",
				"admin.disconnect();").getBytes(StandardCharsets.UTF_8));
		// In script mode the typed lines are empty; the script alone drives the session.
		ConsoleRunner run = ConsoleRunner.run(new String[] { "-Script", script.getPath() });
		String out = run.output;
		// The first call removes ACME's A and B plus GLOBEX's C. Either order of A and B is
		// accepted, since the test does not fix the order of one tenant's licenses.
		assertTrue(out, out.contains("deleted: [0, 0, 0] [00000-00000-00000-00000-0000A, 00000-00000-00000-00000-0000B, 00000-00000-00000-00000-0000C]")
				|| out.contains("deleted: [0, 0, 0] [00000-00000-00000-00000-0000B, 00000-00000-00000-00000-0000A, 00000-00000-00000-00000-0000C]"));
		// ACME's licenses are already gone, so only INITECH's D is deleted by the second call.
		assertTrue(out, out.contains("again: [0] [00000-00000-00000-00000-0000D]"));
		assertTrue(out, out.contains("on premises: null"));
		// A script that ends normally exits with 0, unlike the 100 of typed sessions.
		assertEquals(out, 0, run.exitCode);
	}
}
