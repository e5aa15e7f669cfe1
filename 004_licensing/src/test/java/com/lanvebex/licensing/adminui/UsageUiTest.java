/*
 * Drives the license administration window against a local UsageServer seeded with usage lines,
 * and checks the per-feature, per-user and recycle tabs through the UiFixture helpers. Each test
 * creates its own server and fixture, and the shared tearDown closes the window and then stops the
 * server. Table contents are compared as text built by rows. Clicks are posted as synthetic mouse
 * events on the event dispatch thread. Dialogs that actions raise are answered with
 * UsageServer.answer, whose returned text is then checked.
 */
package com.lanvebex.licensing.adminui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.lanvebex.licensing.adminui.licenseusage.LicenseUsagePerFeatureTab;
import com.lanvebex.licensing.adminui.licenseusage.LicenseUsagePerUserTab;

/** License usage per feature (with its detail dialog), per user with tracing, and recycling, from the stand-in's usage file. */
public class UsageUiTest {
	private UsageServer s;
	private UiFixture ui;

	/**
	 * Runs after every test and needs both fields set. In the first test the server is already
	 * stopped, so stop is reached a second time here.
	 */
	@After
	public void tearDown() throws Exception {
		ui.close();
		s.server.stop();
	}

	@Test
	public void usagePerFeatureAndItsDetail() throws Exception {
		s = new UsageServer();
		// Three usage lines for one feature must collapse into a single row of the per-feature
		// table.
		s.usage("30 take MODELER alice pc1 cad.exe", "20 take MODELER bob pc2 cad.exe", "10 take MODELER carol pc3 cad.exe");
		ui = new UiFixture();
		Window frame = s.connect(ui, LicenseUsagePerFeatureTab.class);
		JTable table = (JTable) ui.component(frame, "UsageTable");
		// The lambda returns null until exactly one row has loaded, so waitFor keeps waiting
		// instead of reading a half-filled table.
		assertEquals("Sample Vendor|MODELER|2|2|", UiFixture.waitFor(() -> table.getRowCount() == 1 ? rows(table) : null));
		// Double-clicking the feature row opens the detail dialog, which lists the individual
		// clients behind that row.
		doubleClick(table, 0);
		Window detail = ui.window("DetailedUsageDialog");
		JTable clients = (JTable) ui.component(detail, "UsageTable");
		String shown = UiFixture.onEdt(() -> rows(clients));
		// The detail must show the first client's user, the second client's host and the program
		// name, but not the third user.
		assertTrue(shown, shown.contains("alice") && shown.contains("pc2") && shown.contains("cad.exe") && !shown.contains("carol"));
		// Closing is posted as a WINDOW_CLOSING event, the event a window's close button sends.
		// The following wait returns once the dialog is no longer showing.
		SwingUtilities.invokeLater(() -> detail.dispatchEvent(new WindowEvent(detail, WindowEvent.WINDOW_CLOSING)));
		// the server goes away: a refresh tells so and empties the table
		UiFixture.waitFor(() -> detail.isShowing() ? null : detail);
		// With the server stopped, the refresh must fail: the Connection Lost dialog names the
		// host, and the table read on the EDT ends up empty.
		s.server.stop();
		ui.click(frame, "Refresh");
		assertTrue(UsageServer.answer("Connection Lost", "OK").contains("localhost"));
		assertEquals(0, (int) UiFixture.onEdt(table::getRowCount));
	}

	@Test
	public void usagePerUserWithTracing() throws Exception {
		s = new UsageServer();
		// Two users on two different features; the fixture is started with -usagePerUser to open
		// the per-user view.
		s.usage("30 take MODELER alice pc1 cad.exe", "20 take DRAFTER bob pc2 draw.exe");
		ui = new UiFixture("-usagePerUser");
		Window frame = s.connect(ui, LicenseUsagePerUserTab.class);
		JTable users = (JTable) ui.component(frame, "UserTable");
		assertEquals("alice|\nbob|", UiFixture.waitFor(() -> users.getRowCount() == 2 ? rows(users) : null));
		// Selecting the second user row on the EDT must fill the usage table with only that user's
		// feature, host and program.
		UiFixture.onEdt(() -> {
			users.setRowSelectionInterval(1, 1);
			return null;
		});
		JTable usage = (JTable) ui.component(frame, "UsageTable");
		String bob = (String) UiFixture.waitFor(() -> usage.getRowCount() == 1 ? rows(usage) : null);
		assertTrue(bob, bob.contains("DRAFTER") && bob.contains("pc2") && bob.contains("draw.exe"));
		// trace alice: the server keeps her traced, so she stays bold after a refresh
		Rectangle cell = UiFixture.onEdt(() -> users.getCellRect(0, 0, true));
		// A right-button MOUSE_PRESSED with the popup-trigger flag set, two pixels inside the
		// first user's cell, targets that user before TraceOn is clicked.
		SwingUtilities.invokeLater(() -> users.dispatchEvent(new MouseEvent(users, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3)));
		ui.click(frame, "TraceOn");
		ui.click(frame, "Refresh");
		// The user table is looked up again after the refresh. Bold text is read through bold, and
		// only the traced first row may be bold.
		JTable refreshed = (JTable) ui.component(frame, "UserTable");
		assertEquals(List.of(true, false), UiFixture.waitFor(() -> refreshed.getRowCount() == 2 ? List.of(bold(refreshed, 0), bold(refreshed, 1)) : null));
	}

	@Test
	public void recycleNamedUsers() throws Exception {
		// The server is started with -cloud for this test's named-user assignments.
		s = new UsageServer("-cloud");
		s.usage("57600 assign DRAFTER alice T1", "1440 assign DRAFTER bob T1"); // 40 days ago, 1 day ago
		ui = new UiFixture();
		Window frame = s.connect(ui, RecycleLicenseTab.class);
		JTable table = (JTable) ui.component(frame, "RecycleTable");
		String rows = (String) UiFixture.waitFor(() -> table.getRowCount() == 2 ? rows(table) : null);
		assertEquals("Sample Vendor|localhost|T1/alice|DRAFTER|\nSample Vendor|localhost|T1/bob|DRAFTER|", rows);
		// Recycling the first row goes through three dialogs in order: a Yes confirmation, an OK
		// message, and a summary naming the feature. Afterwards only the other row remains.
		doubleClick(table, 0);
		UsageServer.answer("Recycle", "Yes");
		UsageServer.answer("Recycle", "OK");
		assertTrue(UsageServer.answer("Licenses Recycled", "OK").contains("DRAFTER"));
		assertEquals("Sample Vendor|localhost|T1/bob|DRAFTER|", UiFixture.waitFor(() -> table.getRowCount() == 1 ? rows(table) : null));
		// bob's license was assigned a day ago: locked for 30 days
		doubleClick(table, 0);
		UsageServer.answer("Recycle", "Yes");
		UsageServer.answer("Recycle", "OK");
		// The second attempt ends in a Recycle Error that names the feature and the date limit,
		// and the row count stays at 1.
		String error = UsageServer.answer("Recycle Error", "OK");
		assertTrue(error, error.contains("DRAFTER") && error.contains("cannot be recycled before"));
		assertEquals(1, (int) UiFixture.onEdt(table::getRowCount));
		// a restricted session may not recycle
		ui.clickMenu("Servers", "Disconnect", "localhost");
		ui.clickMenu("Servers", "ConnectRestricted", "localhost");
		// Index 0 is used because localhost is the only server this test connects to.
		ServerConnection server = ui.component(frame, AdminMain.class).getServerCollection().getConnections()[0];
		UiFixture.waitFor(() -> server.isConnected() && server.getHostConnection().isReadOnlyMode() ? server : null);
		ui.click(frame, "Refresh");
		UiFixture.waitFor(() -> table.getRowCount() == 1 ? table : null);
		doubleClick(table, 0);
		// In the read-only session a double-click is refused with a dialog that names the host.
		assertTrue(UsageServer.answer("Operation Not Permitted", "OK").contains("localhost"));
	}

	/**
	 * Renders column 0 of the row through the table's own renderer, so the font is whatever that
	 * renderer applies to that row.
	 */
	private static boolean bold(JTable table, int row) {
		return table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getFont().isBold();
	}

	/**
	 * Reads the cell bounds on the EDT, then posts a MOUSE_CLICKED with click count 2 two pixels
	 * inside column 0. It returns before the event is handled, so callers wait for the resulting
	 * dialog or table change.
	 */
	static void doubleClick(JTable table, int row) throws Exception {
		Rectangle cell = UiFixture.onEdt(() -> table.getCellRect(row, 0, true));
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1)));
	}

	/** @return the table's rows as shown, cells joined by '|', rows by new lines */
	static String rows(JTable table) {
		// Every cell, the last one included, is followed by '|'. Example: rows (a, b) and (c, d)
		// give "a|b|\nc|d|".
		StringBuilder text = new StringBuilder();
		for (int r = 0; r < table.getRowCount(); r++) {
			for (int c = 0; c < table.getColumnCount(); c++)
				text.append(table.getValueAt(r, c)).append('|');
			// A newline goes only between rows, so an empty table gives "" and there is no
			// trailing newline.
			text.append(r + 1 < table.getRowCount() ? "\n" : "");
		}
		return text.toString();
	}
}
