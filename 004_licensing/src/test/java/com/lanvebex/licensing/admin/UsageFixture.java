package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.standin.LicenseServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;

/**
 * A stand-in server named "usagehost" with a usage file, and a folder of two licenses for it:
 * MODELER (ConcurrentUser, 2) and DRAFTER (NamedUser, 2) of editor {@link #EDITOR}.
 */
final class UsageFixture {
	/**
	 * Written as EditorId into both licenses and used by tests when naming the editor in console
	 * commands.
	 */
	static final String EDITOR = "5E756A80-1C80-478D-B83A-1D5913677621";
	final Path dir;
	final Path usage;
	final Path licenses;
	final LicenseServer server;

	UsageFixture(String... options) throws Exception {
		dir = Files.createTempDirectory("usage");
		usage = dir.resolve("usage.txt");
		// The usage file exists, empty, before the server is started with -usage pointing at it.
		Files.write(usage, new byte[0]);
		licenses = Files.createDirectory(dir.resolve("licenses"));
		license("MODELER", "ConcurrentUser", "0F3C6A52-7D1B-4E8A-9C2B-5A1D3E4F6B70");
		license("DRAFTER", "NamedUser", "1F3C6A52-7D1B-4E8A-9C2B-5A1D3E4F6B71");
		String[] all = new String[options.length + 6];
		System.arraycopy(new String[] { "-port", "0", "-name", "usagehost", "-usage", usage.toString() }, 0, all, 0, 6);
		System.arraycopy(options, 0, all, 6, options.length);
		server = LicenseServer.start(all);
	}

	private void license(String feature, String model, String id) throws Exception {
		// ComputerId is SHA-256 of "usagehost", the name also passed with -name: the first eight
		// digest bytes read big-endian as a long, printed as 16 upper-case hex digits with leading
		// zeros.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("usagehost".getBytes(StandardCharsets.UTF_8));
		String text = "LicenseId=" + id + "\nEditorId=" + EDITOR + "\nEditor=Sample Vendor\nFeature=" + feature + "\nModel=" + model
				+ "\nLicenseType=Floating\nCommercialType=STD\nQuantity=2\nStartDate=2020-01-01\nEndDate=2099-12-31\nComputerId="
				+ String.format(Locale.ROOT, "%016X", ByteBuffer.wrap(digest).getLong()) + "\nCustomerId=ACME-001\n-----BLOCK 2.1-----\n";
		Files.write(licenses.resolve(feature + ".LIC"), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Writes the usage file: each line "MINUTES-AGO event fields", the time made an instant. */
	void usage(String... lines) throws IOException {
		// Each call replaces the whole file.
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			// The first blank ends the minutes; a line without a blank or with a non-numeric
			// prefix throws.
			int blank = line.indexOf(' ');
			long minutes = Long.parseLong(line.substring(0, blank));
			// Example: "30 take MODELER alice pc1 cad.exe" becomes the instant 1800 seconds before
			// now, cut to whole seconds, followed by " take MODELER alice pc1 cad.exe";
			// substring(blank) keeps the leading space.
			text.append(Instant.now().minusSeconds(minutes * 60).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)).append(line.substring(blank)).append('\n');
		}
		Files.write(usage, text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Console line that connects to this server on the port it actually uses.
	 */
	String connect() {
		return "connect localhost " + server.getPort();
	}

	/** @return the console line enrolling the two licenses */
	String enroll() {
		return "enrollLicenses -dir " + licenses;
	}
}
