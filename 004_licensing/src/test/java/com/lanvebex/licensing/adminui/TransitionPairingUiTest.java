package com.lanvebex.licensing.adminui;

import static org.junit.Assert.assertEquals;

import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.standin.LicenseStoreTest;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The V5/V6 pairing tab (-showV5V6PairingTab, shown from the View menu): the V6 ids that the usage
 * file shows taking a license, paired with V5 users; a duplicate user is refused by the server.
 */
public class TransitionPairingUiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LicenseServer server;
	private UiFixture ui;
	private JFrame frame;
	private JTable table;

	@After
	public void tearDown() throws Exception {
		ui.close();
		server.stop();
	}

	@Test
	public void pairsRegisteredV6IdsWithV5Users() throws Exception {
		File usage = tmp.newFile("usage");
		Files.writeString(usage.toPath(), "2025-01-01T00:00:00Z take MODELER v6ann pc1 p1\n2025-01-01T00:00:00Z take MODELER v6bob pc2 p2\n");
		server = LicenseServer.start("-port", "0", "-usage", usage.toString());
		ui = new UiFixture("-showV5V6PairingTab");
		Window connect = ui.window("ServerConnectionDialog");
		ui.type(connect, "ComputerName", "localhost");
		ui.type(connect, "AdminPort", String.valueOf(server.getPort()));
		ui.click(connect, "Connect");
		frame = (JFrame) ui.window("Frame");
		File lic = tmp.newFile("a.LIC");
		Files.writeString(lic.toPath(), LicenseStoreTest.license("00000-00000-00000-00000-0000A", "MODELER",
				"LicenseType=Floating\nQuantity=5\nComputerId=" + LicenseStoreTest.computerId(server)));
		SwingUtilities.invokeLater(frame.getJMenuBar().getMenu(1).getItem(0)::doClick);
		JFileChooser chooser = (JFileChooser) UiFixture.shown(c -> c instanceof JFileChooser);
		UiFixture.onEdt(() -> { chooser.setSelectedFiles(new File[] { lic }); chooser.approveSelection(); return null; });
		Window enroll = ui.window("EnrollDialog");
		AbstractButton ok = (AbstractButton) ui.component(enroll, "OK");
		UiFixture.waitFor(() -> ok.isEnabled() ? ok : null);
		ui.click(enroll, "OK");

		JMenu view = frame.getJMenuBar().getMenu(2);
		UiFixture.onEdt(() -> {
			for (int i = 0; i < view.getItemCount(); i++)
				if ("TransitionPairing".equals(view.getItem(i).getName()))
					view.getItem(i).doClick();
			return null;
		});
		JTabbedPane tabs = (JTabbedPane) ui.component(frame, "Tabs");
		UiFixture.onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab("V5/V6 Pairing")); return null; });
		table = (JTable) ui.component(frame, "TransitionPairingTable");
		assertEquals("[v6ann= true, v6bob= true]", rows());

		// a V5 user twice: the server refuses the list and keeps no pair
		edit("v6ann", "ann");
		edit("v6bob", "ANN");
		assertEquals("[v6ann=ann true, v6bob=<html><font color=\"red\">ANN&nbsp;&nbsp;&nbsp;<B>already paired with v6ann</B></font></html> true]", rows());
		ui.click(frame, "Save");
		assertEquals("[v6ann= true, v6bob= true]", rows());

		// leaving the tab with changes: saved on request
		edit("v6ann", "ann");
		edit("v6bob", "bob");
		SwingUtilities.invokeLater(() -> tabs.setSelectedIndex(1));
		JOptionPane pane = (JOptionPane) UiFixture.shown(c -> c instanceof JOptionPane);
		UiFixture.onEdt(() -> { pane.setValue(pane.getOptions()[0]); return null; });
		UiFixture.onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab("V5/V6 Pairing")); return null; });
		assertEquals("[v6ann=ann true, v6bob=bob true]", rows());

		// v6ann takes a license again: its pair is used, no longer editable
		Files.writeString(usage.toPath(), "2025-01-02T00:00:00Z take MODELER v6ann pc1 p3\n", StandardOpenOption.APPEND);
		ui.click(frame, "Refresh");
		assertEquals("[v6ann=ann false, v6bob=bob true]", rows());

		// a restricted (read-only) session: nothing can be edited
		ui.click(frame, "DisconnectAll");
		UiFixture.onEdt(() -> { frame.getJMenuBar().getMenu(0).doClick(0); return null; });
		JMenu restricted = (JMenu) ui.component(frame, "ConnectRestricted");
		UiFixture.onEdt(() -> { restricted.setSelected(true); restricted.getItem(0).doClick(); return null; });
		assertEquals("[v6ann=ann false, v6bob=bob false]", rows());
	}

	/** Edits the V5 user of the V6 id's row in the table's cell editor */
	private void edit(String v6Id, String v5User) throws Exception {
		UiFixture.onEdt(() -> {
			for (int r = 0; r < table.getRowCount(); r++)
				if (v6Id.equals(table.getValueAt(r, 1)) && table.editCellAt(r, 2)) {
					((JTextField) table.getEditorComponent()).setText(v5User);
					table.getCellEditor().stopCellEditing();
				}
			return null;
		});
	}

	/** @return each row: V6 id=V5 user (as shown) and whether it can be edited */
	private String rows() throws Exception {
		return UiFixture.onEdt(() -> {
			List<String> rows = new ArrayList<>();
			for (int r = 0; r < table.getRowCount(); r++)
				rows.add(table.getValueAt(r, 1) + "=" + table.getValueAt(r, 2) + " " + table.isCellEditable(r, 2));
			return rows.toString();
		});
	}
}
