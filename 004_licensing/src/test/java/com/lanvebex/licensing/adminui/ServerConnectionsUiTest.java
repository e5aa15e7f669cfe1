package com.lanvebex.licensing.adminui;

import static com.lanvebex.licensing.adminui.UiFixture.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.net.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.*;

import javax.swing.*;

import org.junit.*;

import com.lanvebex.licensing.admin.interfaces.*;
import com.lanvebex.licensing.admin.transport.*;
import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.util.Misc;

/** Server connections: the list, connect / disconnect, stop, the error paths; against two stand-ins. */
public class ServerConnectionsUiTest {
	LicenseServer one, two;
	UiFixture ui;

	@Before
	public void start() throws Exception {
		one = AuthorizationsUiTest.server("one"); // ready: each holds a license
		two = AuthorizationsUiTest.server("two");
		ui = new UiFixture();
	}

	@After
	public void stop() throws Exception {
		one.stop();
		two.stop();
		ui.close();
	}

	@Test
	public void listAddedCommentedReorderedAndKept() throws Exception {
		Window d = ui.window("ServerConnectionDialog");
		ui.type(d, "ComputerName", " ");
		ui.click(d, "OK"); // no host name: the dialog stays
		assertTrue(d.isShowing());
		add("localhost", one, "OK");
		add("127.0.0.1", one, "New");
		add("127.0.0.2", one, "New");
		Window frame = ui.window("Frame");
		ui.clickMenu("Servers", "New"); // closed by its close box: as Cancel, the UI goes on
		Window closed = ui.window("ServerConnectionDialog");
		Thread edt = onEdt(Thread::currentThread);
		SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		FutureTask<Object> next = new FutureTask<>(() -> null);
		SwingUtilities.invokeLater(next);
		try {
			next.get(20, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			edt.interrupt(); // ends the wait that blocks it, so that the test can end
			fail("the event thread is blocked once the dialog is closed");
		}
		JTable t = (JTable) ui.component(frame, "ServerTable");
		Rectangle c = onEdt(() -> t.getCellRect(0, 6, true));
		mouse(t, c.x + 5, c.y + 5, 2, 1); // a double click edits the comment
		JTextField f = (JTextField) waitFor(() -> find(t, JTextField.class::isInstance));
		onEdt(() -> {
			f.setText("main; the first, & only");
			return t.getCellEditor().stopCellEditing();
		});
		onEdt(() -> { // where the robot finds it (without a window manager, a first place may not be told)
			frame.setLocation(40, 30);
			return null;
		});
		Point p = (Point) waitFor(() -> frame.getLocationOnScreen().equals(new Point(40, 30)) ? t.getLocationOnScreen() : null);
		int y = onEdt(() -> t.getCellRect(2, 1, true)).y + 5;
		Robot robot = new Robot(); // selects the last row, then drags it to the top
		robot.setAutoDelay(30);
		robot.mouseMove(p.x + 20, p.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(1000); // not a double click
		assertEquals(2, t.getSelectedRow());
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int at = y; at > 2; at -= 3)
			robot.mouseMove(p.x + 20, p.y + at);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		expect(List.of("127.0.0.2", "localhost", "127.0.0.1"), 1);
		mouse(t, 20, y, 1, 3); // the popup menu's Remove on the last row, confirmed
		ui.click(frame, "Remove");
		answer(JOptionPane.YES_OPTION);
		expect(List.of("127.0.0.2", "localhost"), 1);

		ui.restart();
		ui.click(ui.window("ServerConnectionDialog"), "Cancel");
		expect(List.of("127.0.0.2", "localhost"), 1);
		expect(List.of(" ", "main; the first, & only"), 6);
	}

	@Test
	public void connectsFullRestrictedAllRefreshesAndStops() throws Exception {
		add("localhost", one, "Connect");
		expect(List.of("connected"), 0);
		add("127.0.0.1", two, "New");
		Window frame = ui.window("Frame");
		ui.click(frame, "DisconnectAll");
		expect(List.of("not_connected", "not_connected"), 0);
		ui.click(frame, "ConnectAll");
		expect(List.of("connected", "connected"), 0);
		ui.clickMenu("Servers", "Disconnect", "127.0.0.1");
		ui.clickMenu("Servers", "ConnectRestricted", "127.0.0.1");
		expect(List.of("connected", "connected_restricted"), 0);
		JMenuItem stop = ui.menuItem("Servers", "Stop", "127.0.0.1");
		assertEquals("127.0.0.1", stop.getText()); // the host, not its transport
		assertFalse(stop.isEnabled()); // read-only: no stop
		two.stop();
		ui.click(frame, "Refresh");
		expect(List.of("connected", "not_connected"), 0);
		ui.clickMenu("Servers", "Stop", "localhost");
		assertEquals("Stop the license server localhost?", answer(JOptionPane.CANCEL_OPTION));
		ui.clickMenu("Servers", "Stop", "localhost");
		answer(JOptionPane.OK_OPTION);
		expect(List.of("not_connected", "not_connected"), 0);
		waitFor(() -> { // the server stops once it has answered
			try (Socket socket = new Socket("localhost", one.getPort())) {
				return null;
			} catch (ConnectException e) {
				return e;
			}
		});
	}

	@Test
	public void unreachableProxyPasswordsAnotherAdmin() throws Exception {
		IAdminTransport console = new AdminTransportFactory().createAdminTransport(); // sets a password, stays
		console.setServerMachine("localhost");
		console.setAdminPort(one.getPort());
		IAdminMessageFactory m = AdminMessageFactory.create();
		console.executeMessage(m.createConnectMessage());
		var config = console.executeMessage(m.createGetConfigMessage()).getServerParameters();
		config.setAdminRWCredentials(Misc.encodeBasicCredentials("s3cret"));
		ISetConfig set = m.createSetConfigMessage();
		set.setServerParameters(config);
		console.executeMessage(set);
		ServerSocket proxy = new ServerSocket(0);
		List<String> got = new CopyOnWriteArrayList<>();
		new Thread(() -> { // a SOCKS 5 proxy: asks for a user name and password, then refuses them
			try (Socket s = proxy.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
				in.readFully(new byte[in.readUnsignedShort() & 0xFF]);
				s.getOutputStream().write(new byte[] { 5, 2 });
				got.add(new String(in.readNBytes(in.readUnsignedShort() & 0xFF)));
				got.add(new String(in.readNBytes(in.readUnsignedByte())));
				s.getOutputStream().write(new byte[] { 1, 1 });
			} catch (Exception e) {
			}
		}).start();
		Window d = ui.window("ServerConnectionDialog");
		ui.click(d, "UseProxy");
		ui.type(d, "ProxyHost", "localhost");
		ui.type(d, "ProxyPort", "" + proxy.getLocalPort());
		two.stop(); // unreachable
		add("localhost", two, "Connect");
		Window a = ui.window("ProxyAuthenticationDialog");
		onEdt(() -> {
			((JTextField) find(a, c -> c instanceof JTextField && ((JTextField) c).isEditable())).setText("admin");
			((JTextField) find(a, JPasswordField.class::isInstance)).setText("pw");
			return null;
		});
		ui.click(a, "OK");
		assertEquals("Proxy authentication failed.", answer(JOptionPane.OK_OPTION));
		assertEquals(List.of("admin", "pw"), got);
		proxy.close();
		ui.clickMenu("Servers", "Connect", "localhost"); // the proxy is gone
		assertEquals("Cannot connect to localhost.", answer(JOptionPane.OK_OPTION));
		ui.click(d = ui.window("ServerConnectionDialog"), "UseProxy"); // no proxy: unreachable
		ui.click(d, "OK");
		assertEquals("Cannot connect to localhost.", answer(JOptionPane.OK_OPTION));
		ui.type(d = ui.window("ServerConnectionDialog"), "AdminPort", "4o84"); // a typo: shown in red, the dialog stays
		ui.click(d, "OK");
		Component port = ui.component(d, "AdminPort");
		assertEquals(Color.red, onEdt(port::getForeground));
		ui.type(d, "AdminPort", "" + one.getPort());
		ui.click(d, "OK");
		for (String password : new String[] { "wrong", "s3cret" }) {
			ui.type(d = ui.window("ServerConnectionDialog"), "Password", password);
			ui.click(d, "OK");
		}
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Another administrator is already connected to localhost"));
		console.disconnect();
		ui.clickMenu("Servers", "Connect", "localhost");
		expect(List.of("connected"), 0);
	}

	/** Fills the connection dialog (the one shown, or Servers ▸ New's) and presses the button. */
	void add(String host, LicenseServer server, String button) throws Exception {
		if (button.equals("New"))
			ui.clickMenu("Servers", "New");
		Window d = ui.window("ServerConnectionDialog");
		ui.type(d, "ComputerName", host);
		ui.type(d, "AdminPort", "" + server.getPort());
		ui.click(d, button.equals("New") ? "OK" : button);
	}

	/** Waits until the server table's column shows these texts (markup removed). */
	void expect(List<String> texts, int col) throws Exception {
		JTable t = (JTable) ui.component(ui.window("Frame"), "ServerTable");
		List<String> shown = null;
		for (int i = 0; i < 100 && !texts.equals(shown); i++, Thread.sleep(100))
			shown = onEdt(() -> IntStream.range(0, t.getRowCount())
					.mapToObj(row -> String.valueOf(t.getValueAt(row, col)).replaceAll("<[^>]*>", "").replace("&nbsp;", " ")).collect(Collectors.toList()));
		assertEquals(texts, shown);
	}
}
