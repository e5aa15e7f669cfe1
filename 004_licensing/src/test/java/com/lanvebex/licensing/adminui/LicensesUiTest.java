/*
 * Starts a license server whose usage file has bob holding MODELER, then connects the admin UI to
 * it. Seven files are enrolled, six through the License menu and one through the toolbar, and the
 * enrollment log is checked. On the Licenses tab the test checks the rows, changes the displayed
 * columns, saves all licenses to a new folder, deletes licenses and cleans up expired ones. Swing
 * state is read and changed on the event thread through UiFixture.onEdt. Clicks that open modal
 * dialogs are posted with invokeLater so that the test thread can then find and answer those
 * dialogs.
 */
package com.lanvebex.licensing.adminui;

import static com.lanvebex.licensing.standin.LicenseStoreTest.license;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.licensing.standin.LicenseServer;
import com.lanvebex.licensing.standin.LicenseStoreTest;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Enroll license files (License menu, toolbar), then the Licenses tab, against the stand-in. */
public class LicensesUiTest {
	/**
	 * Holds every written license file and the save folder, and removes them after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LicenseServer server;
	private UiFixture ui;
	private JFrame frame;

	@After
	public void tearDown() throws Exception {
		ui.close();
		server.stop();
	}

	/** Sent: a, old, the zipped c and the corrupted bad; other (no such server) and empty are not. */
	@Test
	public void enrollsThenListsColumnsSavesDeletesAndCleansUp() throws Exception {
		// This usage line keeps MODELER in use, which is why deleting it later is refused.
		File usage = file("usage", "2025-01-01T00:00:00Z take MODELER bob pc1 p1\n");
		server = LicenseServer.start("-port", "0", "-name", "lic1", "-usage", usage.toString());
		ui = new UiFixture();
		Window connect = ui.window("ServerConnectionDialog");
		ui.type(connect, "ComputerName", "localhost");
		ui.type(connect, "AdminPort", String.valueOf(server.getPort()));
		ui.click(connect, "Connect");
		frame = (JFrame) ui.window("Frame");
		// The six files are a valid license, one whose EndDate has passed, a truncated body, one
		// for a computer ID no connected server has, an empty file, and an empty zip at index 5
		// filled below.
		File[] files = { file("a.LIC", lic("A", "MODELER", "Quantity=5")), file("old.LIC", lic("B", "OLD", "EndDate=2020-01-01")),
				file("bad.LIC", "LicenseType=Floating\nComputerId=" + LicenseStoreTest.computerId(server) + "\n-----BLOCK 2.1-----\n"),
				file("other.LIC", license("00000-00000-00000-00000-0000D", "X", "LicenseType=Floating\nComputerId=00000000000000FF")),
				file("empty.LIC", ""), tmp.newFile("pack.LICZ") };
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(files[5]))) {
			zip.putNextEntry(new ZipEntry("c.LIC"));
			zip.write(lic("C", "ZIPPED").getBytes());
		}
		// The enroll item is taken by position: the second menu, first item.
		String log = enroll(frame.getJMenuBar().getMenu(1).getItem(0), files);
		// Four licenses reach the server (a, old, c and bad), and bad is the one refused with code
		// 1; empty.LIC and other.LIC are reported without being sent.
		for (String line : new String[] { "4 licenses received, 1 refused.", "bad.LIC : invalid license (code 1)", "Empty file: ",
				"No server in the list has the computer ID 0E4-00000000000000FF", "other.LIC", "pack.LICZ/c.LIC", "Some licenses were not" })
			assertTrue(log, log.contains(line));
		log = enroll((AbstractButton) ui.component(frame, "Enroll"), file("d.LIC", lic("D", "TOOL")));
		// A clean enrollment of one file counts one received and writes no line with an
		// exclamation mark.
		assertTrue(log, log.contains("1 licenses received, 0 refused.") && !log.contains("!"));
		JTabbedPane tabs = (JTabbedPane) ui.component(frame, "Tabs");
		UiFixture.onEdt(() -> { tabs.setSelectedIndex(1); return null; });
		// The four rows come from the four accepted licenses: status is column 0 and feature is
		// column 4, while the refused bad.LIC has no row.
		assertEquals("[Active MODELER, Expired OLD, Active TOOL, Active ZIPPED]", rows().toString());

		ui.click(frame, "DisplayColumns");
		Window columns = ui.window("SelectColumnsDialog");
		AbstractButton quantity = (AbstractButton) ui.component(columns, "Quantity"), customer = (AbstractButton) ui.component(columns, "CustomerId");
		UiFixture.onEdt(() -> { quantity.setSelected(false); customer.setSelected(true); return null; });
		ui.click(columns, "OK");
		JTable t = (JTable) ui.component(frame, "LicenseTable");
		String header = UiFixture.onEdt(() -> { String h = ""; for (int c = 0; c < t.getColumnCount(); c++) h += t.getColumnName(c) + ","; return h; });
		assertTrue(header, header.contains("Customer ID") && !header.contains("Quantity"));

		ui.click(frame, "SaveAll");
		File saved = new File(tmp.getRoot(), "saved");
		choose(saved);
		// The save folder does not exist yet, so the first box asks to create it and the second
		// confirms the save.
		assertTrue(answer(JOptionPane.YES_OPTION).contains("does not exist"));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("saved in " + saved));
		// Saved files are named by license ID plus _0_0.LIC, and each keeps the enrolled bytes
		// unchanged.
		assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(new File(saved, id("A") + "_0_0.LIC").toPath()));
		// The four files are the four listed licenses, the expired one included.
		assertEquals(4, saved.list().length);

		delete("MODELER"); // bob holds it: kept
		assertTrue(answer(JOptionPane.OK_OPTION).contains("in use"));
		delete("ZIPPED");
		ui.click(frame, "CleanupExpired");
		assertTrue(answer(JOptionPane.OK_OPTION).contains("expired licenses were removed"));
		// Deleting ZIPPED and cleaning up the expired OLD leave only MODELER, still held by bob,
		// and TOOL.
		assertEquals("[Active MODELER, Active TOOL]", rows().toString());
	}

	private static String id(String letter) {
		return "00000-00000-00000-00000-0000" + letter;
	}

	private String lic(String letter, String feature, String... lines) {
		// The server's computer ID is put in every license so the server accepts it; this needs
		// the server started before the call.
		return license(id(letter), feature, "LicenseType=Floating\nComputerId=" + LicenseStoreTest.computerId(server) + "\n" + String.join("\n", lines));
	}

	private File file(String name, String text) throws Exception {
		return Files.writeString(new File(tmp.getRoot(), name).toPath(), text).toFile();
	}

	/** Opens the chooser, picks the files, waits for the enrollment and closes its dialog; @return its log */
	private String enroll(AbstractButton open, File... files) throws Exception {
		// Posted because the click opens a modal file chooser that choose then answers.
		SwingUtilities.invokeLater(open::doClick);
		choose(files);
		Window dialog = ui.window("EnrollDialog");
		AbstractButton ok = (AbstractButton) ui.component(dialog, "OK");
		// OK becomes enabled only when the enrollment has finished, so the log is complete once it
		// is read.
		UiFixture.waitFor(() -> ok.isEnabled() ? ok : null);
		JTextPane text = ui.component(dialog, JTextPane.class);
		String log = UiFixture.onEdt(text::getText);
		ui.click(dialog, "OK");
		return log;
	}

	private void choose(File... files) throws Exception {
		JFileChooser chooser = (JFileChooser) UiFixture.shown(c -> c instanceof JFileChooser);
		UiFixture.onEdt(() -> {
			// The enroll chooser allows several files; the save chooser takes only the first file
			// given.
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
			return null;
		});
	}

	/** Answers the message box shown; @return its text */
	private String answer(int value) throws Exception {
		JOptionPane pane = (JOptionPane) UiFixture.shown(c -> c instanceof JOptionPane);
		// The text is read before setValue, because setting the value closes a dialog built by
		// JOptionPane.
		return UiFixture.onEdt(() -> { String text = String.valueOf(pane.getMessage()); pane.setValue(value); return text; });
	}

	/** @return each row's status and feature */
	private List<String> rows() throws Exception {
		JTable t = (JTable) ui.component(frame, "LicenseTable");
		return UiFixture.onEdt(() -> { List<String> rows = new ArrayList<>();
			for (int r = 0; r < t.getRowCount(); r++) rows.add(t.getValueAt(r, 0) + " " + t.getValueAt(r, 4));
			return rows; });
	}

	/** Deletes a row by the table's popup menu, confirmed */
	private void delete(String feature) throws Exception {
		int row = rows().indexOf("Active " + feature);
		JTable t = (JTable) ui.component(frame, "LicenseTable");
		// A button-3 press with the popup-trigger flag opens the table's popup on the pressed row.
		UiFixture.onEdt(() -> { Rectangle r = t.getCellRect(row, 0, true);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3)); return null; });
		// Delete is posted because it opens the modal confirmation that answer then accepts.
		SwingUtilities.invokeLater(((AbstractButton) UiFixture.shown(c -> "Delete".equals(c.getName())))::doClick);
		assertTrue(answer(JOptionPane.OK_OPTION).contains("Delete license"));
	}
}
