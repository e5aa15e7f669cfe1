/*
 * Checks the console's manageSSLCertificate command against a license server started on a free
 * port before each test and stopped after it. The test makes an RSA key pair in a PKCS#12 store
 * with the JDK's keytool, then writes the same certificate and key as PEM files through pem. It
 * types one console session through ConsoleRunner that installs, reconnects, uninstalls and
 * reinstalls. The checks then count the messages in the session's combined output.
 */
package com.lanvebex.licensing.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SSL certificate: install from a PKCS#12 key store or PEM files, shown by connect, uninstall. */
public class CertificateCommandsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LicenseServer server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server take any free port; ConsoleRunner.connect reads the chosen port
		// back through getPort.
		server = LicenseServer.start("-port", "0");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void installShowAndUninstall() throws Exception {
		File p12 = new File(folder.getRoot(), "server.p12");
		// The keytool of the running JDK is used, so the test does not depend on PATH; store and
		// key share the password secret1, which the load and getKey calls below rely on.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "secret1", "-keypass", "secret1", "-alias", "server",
				"-dname", "CN=localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30").inheritIO().start();
		// A non-zero keytool exit fails the test here, before the console is started.
		assertEquals(0, keytool.waitFor());
		// the same certificate and key as PEM files
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			store.load(in, "secret1".toCharArray());
		}
		File cert = pem("cert.pem", "CERTIFICATE", store.getCertificate("server").getEncoded());
		// getEncoded on an RSA private key gives its PKCS#8 encoding, which goes under a PRIVATE
		// KEY header.
		File key = pem("key.pem", "PRIVATE KEY", store.getKey("server", "secret1".toCharArray()).getEncoded());

		String command = "manageSSLCertificate ";
		// The wrong password is refused, the PEM pair installs with an empty password, and the
		// reconnect shows the certificate. The first uninstall succeeds, the second finds nothing,
		// and the PKCS#12 store then installs, so installed is counted twice.
		ConsoleRunner run = ConsoleRunner.type(ConsoleRunner.connect(server),
				command + "-install " + p12 + " -password wrong", "yes",
				command + "-install " + cert + " " + key + " -password \"\"", "yes",
				"disconnect", ConsoleRunner.connect(server),
				command + "-uninstall", "yes",
				command + "-uninstall", "yes",
				command + "-install " + p12 + " -password secret1", "yes",
				"disconnect");
		String out = run.output;
		assertTrue(out, out.contains("The server refused the certificate files: unreadable, wrong password, expired, or a key that does not match."));
		assertEquals(out, 2, count(out, "The custom certificate is installed."));
		assertEquals(out, 1, count(out, "A custom certificate is installed on the server."));
		assertTrue(out, out.contains("The custom certificate is uninstalled."));
		assertTrue(out, out.contains("The server has no custom certificate to uninstall."));
		// A typed session that ends after disconnect exits with 100 in all of these console tests.
		assertEquals(100, run.exitCode);
	}

	private File pem(String name, String type, byte[] der) throws Exception {
		File file = new File(folder.getRoot(), name);
		// The MIME encoder breaks the Base64 body into 64-character lines joined by \n; it adds no
		// final separator, so a newline goes before the END line.
		String text = "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	private static int count(String text, String part) {
		// The quoted pattern matches the message literally, and limit -1 keeps trailing empty
		// strings, so a match at the very end still counts: "xAx" split on "x" gives three pieces,
		// hence 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
