package com.lanvebex.licensing.adminui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.lanvebex.licensing.admin.AdminConsole;
import com.lanvebex.licensing.standin.LicenseServer;

/**
 * A stand-in "usagehost" with a usage file and licenses (customer in France), enrolled through
 * the console with statistics enabled: MODELER (ConcurrentUser, 2), DRAFTER (NamedUser, 2) and
 * OLDTOOL (ConcurrentUser, 2, expired). Also connects the UI to it and answers its message boxes.
 */
final class UsageServer {
	final Path dir;
	final LicenseServer server;

	UsageServer(String... options) throws Exception {
		dir = Files.createTempDirectory("usage");
		Path licenses = Files.createDirectory(dir.resolve("licenses"));
		Files.write(dir.resolve("usage.txt"), new byte[0]);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("usagehost".getBytes(StandardCharsets.UTF_8));
		String target = String.format(Locale.ROOT, "%016X", ByteBuffer.wrap(digest).getLong());
		String[][] features = { { "MODELER", "ConcurrentUser", "0", "2099" }, { "DRAFTER", "NamedUser", "1", "2099" },
				{ "OLDTOOL", "ConcurrentUser", "2", "2021" } };
		for (String[] f : features)
			Files.write(licenses.resolve(f[0] + ".LIC"), ("LicenseId=" + f[2] + "F3C6A52-7D1B-4E8A-9C2B-5A1D3E4F6B7" + f[2]
					+ "\nEditorId=5E756A80-1C80-478D-B83A-1D5913677621\nEditor=Sample Vendor\nFeature=" + f[0] + "\nModel=" + f[1]
					+ "\nLicenseType=Floating\nCommercialType=STD\nQuantity=2\nStartDate=2020-01-01\nEndDate=" + f[3] + "-12-31\nComputerId="
					+ target + (f[3].equals("2021") ? "" : "\nCustomerId=ACME-001\nCustomerSite=Paris\nCustomerCountry=FRA") // the expired one names no customer
					+ "\n-----BLOCK 2.1-----\n").getBytes(StandardCharsets.ISO_8859_1));
		List<String> all = new ArrayList<>(List.of("-port", "0", "-name", "usagehost", "-usage", dir.resolve("usage.txt").toString()));
		all.addAll(List.of(options));
		server = LicenseServer.start(all.toArray(new String[0]));
		Process console = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), AdminConsole.class.getName()).redirectErrorStream(true).start();
		console.getOutputStream().write(("connect localhost " + server.getPort() + "\nenrollLicenses -dir " + licenses
				+ "\nsetConfig -enableLicenseStats yes\nyes\ndisconnect\n").getBytes(StandardCharsets.UTF_8));
		console.getOutputStream().close();
		String out = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, console.waitFor() == 0 && out.contains("DRAFTER"));
	}

	/** Writes the usage file: each line "MINUTES-AGO event fields", the time made an instant. */
	void usage(String... lines) throws Exception {
		StringBuilder text = new StringBuilder();
		Instant now = Instant.now(); // one instant: lines of the same minutes ago fall in the same minute
		for (String line : lines) {
			int blank = line.indexOf(' ');
			Instant time = now.minus(Long.parseLong(line.substring(0, blank)), ChronoUnit.MINUTES);
			text.append(time.truncatedTo(ChronoUnit.SECONDS)).append(line.substring(blank)).append('\n');
		}
		Files.write(dir.resolve("usage.txt"), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Connects the UI's first connection to the server and shows the tab of that class; @return the main window */
	Window connect(UiFixture ui, Class<?> tab) throws Exception {
		Window d = ui.window("ServerConnectionDialog");
		ui.type(d, "ComputerName", "localhost");
		ui.type(d, "AdminPort", String.valueOf(server.getPort()));
		ui.click(d, "Connect");
		Window frame = ui.window("Frame");
		JTabbedPane tabs = (JTabbedPane) ui.component(frame, "Tabs");
		AdminMain main = ui.component(frame, AdminMain.class);
		UiFixture.waitFor(() -> main.getServerCollection().getConnections()[0].isConnected() ? main : null);
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < tabs.getTabCount(); i++)
				if (tab.isInstance(tabs.getComponentAt(i)))
					tabs.setSelectedIndex(i);
		});
		return frame;
	}

	/** Waits for the message box of that title, clicks its button of that text; @return its texts */
	static String answer(String title, String button) throws Exception {
		JDialog box = (JDialog) UiFixture.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return w;
			return null;
		});
		StringBuilder texts = new StringBuilder();
		UiFixture.onEdt(() -> texts(box, texts));
		AbstractButton b = (AbstractButton) UiFixture.waitFor(
				() -> UiFixture.find(box, c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())));
		SwingUtilities.invokeLater(b::doClick);
		UiFixture.waitFor(() -> box.isShowing() ? null : box);
		return texts.toString();
	}

	private static Object texts(Container in, StringBuilder texts) {
		for (Component c : in.getComponents()) {
			if (c instanceof JLabel)
				texts.append(((JLabel) c).getText()).append('\n');
			else if (c instanceof JTextComponent)
				texts.append(((JTextComponent) c).getText()).append('\n');
			if (c instanceof Container)
				texts(((Container) c), texts);
		}
		return null;
	}
}
