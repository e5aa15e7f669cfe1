/*
 * Drives the admin UI's server properties dialog and its sub-dialogs against a LicenseServer on a
 * free port, then reads the configuration back over a separate HttpAdminTransport session to check
 * that each change reached the server. The properties helper starts the UI, connects through the
 * connection dialog and double-clicks the server row to open the dialog. The dismiss and closed
 * helpers wait for message boxes and windows to close, so each step starts from a settled UI. The
 * enroll helper gives the server licenses first, because some options change once it holds them.
 */
package com.lanvebex.licensing.adminui;

import static org.junit.Assert.*;

import com.lanvebex.licensing.admin.interfaces.*;
import com.lanvebex.licensing.admin.transport.AdminMessageFactory;
import com.lanvebex.licensing.admin.transport.HttpAdminTransport;
import com.lanvebex.licensing.data.LicenseUsageTracingFlag;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.standin.LicenseStoreTest;
import com.lanvebex.licensing.util.Misc;

import java.awt.*;
import java.awt.event.MouseEvent;
import javax.swing.*;
import javax.swing.text.JTextComponent;
import org.junit.After;
import org.junit.Test;

/** The server properties dialog and its sub-dialogs; each change is kept by the stand-in server. */
public class ServerPropertiesUiTest {
	/**
	 * One factory builds every admin message that session, enroll and the tests send.
	 */
	private final IAdminMessageFactory f = AdminMessageFactory.create();
	private LicenseServer server;
	private UiFixture ui;

	@After
	public void tearDown() throws Exception {
		// Closing the UI first also asserts that no exception escaped on any thread, so an
		// event-thread failure fails the test here; every test must set both fields before
		// tearDown runs.
		ui.close();
		server.stop();
	}

	@Test
	public void portsAndLicensingParameters() throws Exception {
		// Port 0 lets the server pick a free port, which properties and session read back through
		// getPort.
		server = LicenseServer.start("-port", "0");
		Window p = properties("-advancedProperties");
		// a server without license: its type may change, and it says why it is not ready
		Component standAlone = ui.component(p, "StandAlone"), failover = ui.component(p, "Failover");
		assertTrue(UiFixture.onEdt(() -> standAlone.isEnabled() && failover.isEnabled()));
		assertNotNull(UiFixture.shown(c -> c instanceof JLabel && "The server has no license.".equals(((JLabel) c).getText())));
		ui.click(p, "AutomaticRecycle");
		ui.click(p, "EnableOffline");
		// 70000 is above the TCP port limit of 65535, so pressing OK must show the
		// invalid-configuration message instead of closing.
		ui.type(p, "LicensingPort", "70000");
		ui.click(p, "OK");
		assertEquals("The configuration is not valid: check the fields shown in red.", dismiss());
		ui.type(p, "LicensingPort", "27000");
		ui.click(p, "Advanced");
		Window a = ui.window("LicensingParametersDialog");
		Component ok = ui.component(a, "OK");
		ui.type(a, "AdminSessionTimeout", "2"); // below 5 minutes
		// OK stays disabled while the timeout is invalid, and entering 30 enables it again.
		assertFalse(UiFixture.onEdt(ok::isEnabled));
		ui.type(a, "AdminSessionTimeout", "30");
		ui.click(a, "OK");
		ui.click(p, "OK");
		closed(p);
		// Read-only with no password, because this test never sets one.
		IGetConfig c = session(true, null).executeMessage(f.createGetConfigMessage());
		assertEquals(27000, c.getServerParameters().getLicensingPort());
		// Clicking AutomaticRecycle is expected to give a retention period of 1, and clicking
		// EnableOffline is expected to store disableOffline as true.
		assertEquals("recycle 1, offline disabled true", "recycle " + c.getServerParameters().getRetentionPeriod() + ", offline disabled "
				+ c.getServerParameters().isDisableOffline());
		assertEquals(30, c.getLicensingParameters().get("AdminSessionTimeout").getValue());
	}

	@Test
	public void passwordsTracingAndMailAlerts() throws Exception {
		server = LicenseServer.start("-port", "0", "-name", "srv1");
		enroll("MODELER", "DRAFTER").disconnect();
		Window p = properties();
		ui.click(p, "ChangePassword");
		Window w = ui.window("AdminPasswordDialog");
		Component first = ui.component(w, "NewPassword");
		// Typing before the field has focus would be lost, so the wait returns the window only
		// once the first field owns focus.
		UiFixture.waitFor(() -> first.isFocusOwner() ? w : null); // its first focus empties both fields
		ui.type(w, "NewPassword", "secret1");
		ui.type(w, "ReNewPassword", "secret2");
		ui.click(w, "OK");
		assertEquals("The two new passwords differ.", dismiss());
		ui.type(w, "ReNewPassword", "secret1");
		ui.click(w, "OK");
		closed(w);
		// Apply sends the new password now, so the second password dialog opens with a full-access
		// password and enables the restricted fields.
		ui.click(p, "Apply");
		ui.click(p, "ChangePassword"); // with a full access password, a restricted one
		Window ro = ui.window("AdminPasswordDialog");
		UiFixture.waitFor(() -> ro.getFocusOwner()); // its first focus empties the fields it enters
		Component restricted = ui.component(ro, "NewPasswordRO");
		assertTrue(UiFixture.onEdt(restricted::isEnabled));
		// The old password must match the secret1 just applied.
		ui.type(ro, "OldPassword", "secret1");
		for (String field : new String[] { "NewPassword", "ReNewPassword" })
			ui.type(ro, field, "secret1");
		for (String field : new String[] { "NewPasswordRO", "ReNewPasswordRO" })
			ui.type(ro, field, "reader1");
		ui.click(ro, "OK");
		closed(ro);
		ui.click(p, "Apply");
		Component standAlone = ui.component(p, "StandAlone");
		assertFalse(UiFixture.onEdt(standAlone::isEnabled)); // it holds licenses

		ui.click(p, "LicenseUsageTracing");
		Window t = ui.window("LicenseUsageTracingDialog");
		// The feature checkbox is named "editor.feature".
		ui.click(t, "Sample Vendor.MODELER");
		ui.click(t, "OK");
		closed(t);

		ui.click(p, "MailConfiguration");
		Window m = ui.window("mailConfigDialog");
		ui.click(m, "LicenseExpiration.Event");
		ui.click(m, "OK");
		// Enabling an event without an SMTP server and recipients is refused.
		assertEquals("Fill in the SMTP server and the recipients.", dismiss());
		ui.type(m, "SmptServer", "localhost:2525");
		ui.type(m, "Recipients", "admin@example.com");
		ui.click(m, "OK");
		closed(m);
		ui.click(p, "OK");
		closed(p);

		// After the password change, even a read-only session must give secret1.
		HttpAdminTransport s = session(true, "secret1");
		ServerParametersStruct config = s.executeMessage(f.createGetConfigMessage()).getServerParameters();
		// The server keeps the credentials encoded, so the expected values are encoded the same
		// way.
		assertEquals(Misc.encodeBasicCredentials("secret1"), config.getAdminRWCredentials());
		assertEquals(Misc.encodeBasicCredentials("reader1"), config.getAdminROCredentials());
		String traced = "";
		for (LicenseUsageTracingFlag flag : s.executeMessage(f.createGetLicenseUsageTracingFlagsMessage()).getTracingFlags())
			traced += flag.getFeature() + "=" + flag.isActive() + " ";
		// Only MODELER was ticked, so only it is active; the string follows the order the server
		// returns.
		assertEquals("DRAFTER=false MODELER=true ", traced);
		IGetMailConfig mail = s.executeMessage(f.createGetMailConfigMessage());
		assertEquals("localhost:2525 admin@example.com true", mail.getSMTPServer() + " " + mail.getRecipients() + " " + mail.getEvents()[0].isActive());
	}

	@Test
	public void failoverMemberRenamed() throws Exception {
		server = LicenseServer.start("-port", "0", "-name", "m1");
		// The read-write session that enrolled the license also sets failover mode before the UI
		// opens.
		HttpAdminTransport setup = enroll("MODELER"); // a member holding licenses can have its members changed
		ServerParametersStruct c = setup.executeMessage(f.createGetConfigMessage()).getServerParameters();
		c.setFailoverMode(true);
		// Names m1 to m3 fill cluster slots 1 to 3, and ChangeCluster2 targets slot 2.
		for (int i = 1; i <= 3; i++)
			c.setClusterName(i, "m" + i);
		ISetConfig set = f.createSetConfigMessage();
		set.setServerParameters(c);
		assertTrue(setup.executeMessage(set).isCompleted());
		setup.disconnect();
		Window p = properties();
		ui.click(p, "ChangeCluster2");
		Window ch = ui.window("ChangeFailoverHostDialog");
		ui.click(ch, "OK"); // no new name
		assertEquals("The new name is missing.", dismiss());
		ui.type(ch, "NewComputerName", "m2b");
		ui.click(ch, "OK");
		closed(ch);
		JTextComponent name2 = (JTextComponent) ui.component(p, "ClusterName2");
		// Waiting for m2b in the field shows that the change dialog's result reached the
		// properties dialog.
		UiFixture.waitFor(() -> name2.getText().equals("m2b") ? p : null);
		// The server is still expected to hold m2b after Cancel, so the rename is kept without the
		// properties dialog's OK.
		ui.click(p, "Cancel");
		closed(p);
		assertEquals("m2b", session(true, null).executeMessage(f.createGetConfigMessage()).getServerParameters().getClusterName(2));
	}

	/** Connects as the UI's first start offers; opens the server's properties by a double click. */
	private Window properties(String... args) throws Exception {
		// Each call builds a new fixture with an empty preferences folder, so the connection
		// dialog opens first.
		ui = new UiFixture(args);
		Window d = ui.window("ServerConnectionDialog");
		ui.type(d, "ComputerName", "localhost");
		ui.type(d, "AdminPort", String.valueOf(server.getPort()));
		ui.click(d, "Connect");
		Window frame = ui.window("Frame");
		AdminMain main = ui.component(frame, AdminMain.class);
		// The server table may still be empty until the first host connection is up.
		UiFixture.waitFor(() -> main.getServerCollection().getHostConnections()[0].isConnected() ? main : null);
		JTable table = (JTable) ui.component(frame, "ServerTable");
		// A press with click count 2 at (5, 5) lands on the first row; it is posted with
		// invokeLater so the modal dialog it opens does not block the test thread.
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false, 1)));
		return ui.window("ServerConfigurationDialog");
	}

	/** Closes the message box shown; @return its text */
	private static String dismiss() throws Exception {
		// Message boxes have no name, so every showing window is searched for a JOptionPane.
		JOptionPane pane = (JOptionPane) UiFixture.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && UiFixture.find(w, JOptionPane.class::isInstance) != null)
					return UiFixture.find(w, JOptionPane.class::isInstance);
			return null;
		});
		// The first button found is taken, which is enough for boxes with one button.
		AbstractButton button = UiFixture.onEdt(() -> (AbstractButton) UiFixture.find(pane, AbstractButton.class::isInstance));
		SwingUtilities.invokeLater(button::doClick);
		closed(SwingUtilities.getWindowAncestor(pane));
		// The message stays readable on the pane after its window has closed.
		return String.valueOf(pane.getMessage());
	}

	private static void closed(Window w) throws Exception {
		// waitFor stops only on a non-null value, so it returns the window once it is hidden.
		UiFixture.waitFor(() -> w.isShowing() ? null : w);
	}

	private HttpAdminTransport session(boolean readOnly, String password) throws Exception {
		HttpAdminTransport t = new HttpAdminTransport(null);
		t.setServerMachine("localhost");
		t.setAdminPort(server.getPort());
		// Read-only mode opens a restricted session.
		t.setReadOnlyMode(readOnly);
		if (password != null)
			t.setConnectionPassword(password.toCharArray());
		// The connect message goes first; the other messages use the session it opens.
		t.executeMessage(f.createConnectMessage());
		return t;
	}

	/** @return a read-write session that enrolled a license of each feature for the server */
	private HttpAdminTransport enroll(String... features) throws Exception {
		// One license file per feature name.
		byte[][] files = new byte[features.length][];
		for (int i = 0; i < files.length; i++)
			files[i] = LicenseStoreTest.license("0F3C6A52-7D1B-4E8A-9C2B-5A1D3E4F6B7" + i, features[i], "LicenseType=Floating", "Quantity=2",
					"EndDate=2099-12-31", "ComputerId=" + LicenseStoreTest.computerId(server)).getBytes("ISO-8859-1");
		IEnrollLicenses e = f.createEnrollLicensesMessage();
		e.setLicenses(files);
		HttpAdminTransport t = session(false, null);
		// Only the first license's enrollment status is checked; 0 is expected.
		assertEquals(0, t.executeMessage(e).getLicenseEnrollmentStatus()[0]);
		return t;
	}
}
