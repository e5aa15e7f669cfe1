package com.lanvebex.licensing.adminui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.lanvebex.licensing.adminui.licenseusage.LicenseUsagePerFeatureTab;

/** The server's log with search, its monitoring (traffic graph, counters, thread dump), the map of its licenses. */
public class LogsMonitoringMapUiTest {
	private UsageServer s;
	private UiFixture ui;

	@After
	public void tearDown() throws Exception {
		ui.close();
		s.server.stop();
	}

	@Test
	public void logsMonitoringAndMap() throws Exception {
		s = new UsageServer();
		s.usage("10 take MODELER alice pc1 cad.exe", "10 take MODELER bob pc2 cad.exe", "10 take MODELER carol pc3 cad.exe");
		ui = new UiFixture("-counters");
		Window frame = s.connect(ui, LicenseUsagePerFeatureTab.class); // applies the usage file
		ui.component(frame, "UsageTable");

		// the log: one column per part of a line; Ctrl+F finds a text, or turns the field red
		LogsTab logs = show(frame, LogsTab.class);
		assertEquals("localhost", rendered((JComboBox<?>) ui.component(frame, "ServerCombo")));
		JTable log = ui.component(logs, JTable.class);
		String refused = (String) UiFixture.waitFor(() -> {
			for (int r = 0; r < log.getRowCount(); r++)
				if (String.valueOf(log.getValueAt(r, 3)).contains("usage refused"))
					return log.getValueAt(r, 1) + "|" + log.getValueAt(r, 2) + "|" + log.getValueAt(r, 3);
			return null;
		});
		assertTrue(refused, refused.startsWith(" W |LICENSESERV |usage refused: ") && refused.contains("take MODELER carol"));
		UiFixture.onEdt(() -> {
			log.getActionMap().get("SearchAction").actionPerformed(null);
			return null;
		});
		ui.type(frame, "searchField", "CAROL");
		Component field = ui.component(frame, "searchField");
		assertEquals(Color.white, UiFixture.onEdt(field::getBackground));
		ui.type(frame, "searchField", "nobody here");
		assertEquals(Color.red, UiFixture.onEdt(field::getBackground));

		// monitoring: the client traffic of the usage file, the counters, a thread dump
		StatsTab stats = show(frame, StatsTab.class);
		JComboBox<?> type = (JComboBox<?>) ui.component(frame, "TypeCombo");
		assertEquals("[Client traffic, Administration traffic]", UiFixture.onEdt(() -> items(type)));
		StatsDrawing drawing = ui.component(stats, StatsDrawing.class);
		UiFixture.waitFor(() -> tips(drawing).contains("Messages: ") ? drawing : null); // the tab's first refresh, painted
		// a day on one screen gives a minute half a pixel, so a user zooms in to read one; zoom 18
		// keeps the right edge (the last minutes) in view, with more than a pixel a minute
		JSlider zoom = (JSlider) ui.component(frame, "Zoom");
		UiFixture.onEdt(() -> {
			zoom.setValue(18);
			return null;
		});
		UiFixture.waitFor(() -> tips(drawing).contains("Messages: </I><B>3</B>") ? drawing : null);
		ui.click(frame, "MaxDuration");
		UiFixture.waitFor(() -> tips(drawing).contains("Longest duration: ") ? drawing : null);
		ui.click(frame, "Counters");
		Window counters = ui.window("CountersDialog");
		JTable table = ui.component(counters, JTable.class);
		assertTrue(UiFixture.onEdt(() -> UsageUiTest.rows(table)).contains("IGetStats"));
		SwingUtilities.invokeLater(() -> counters.dispatchEvent(new WindowEvent(counters, WindowEvent.WINDOW_CLOSING)));
		ui.click(frame, "DumpThreads");
		String dumped = UsageServer.answer("Dump Threads", "OK").split("\n")[0];
		assertTrue(dumped, dumped.startsWith("Threads dumped: "));
		assertTrue(Files.readString(Paths.get(dumped.substring(16))).contains("\"main\" id="));

		// the map: a marker on France with the licenses of the server
		MapTab map = show(frame, MapTab.class);
		UkuMap world = ui.component(map, UkuMap.class);
		String tip = UiFixture.onEdt(() -> {
			Country france = CountryISO3166.countryMap.get("FRA");
			int x = (int) (france.getX() * world.getScale()) - world.getTranslateX() + 4;
			int y = (int) (france.getY() * world.getScale()) - world.getTranslateY() + 4;
			return world.getToolTipText(new MouseEvent(world, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
		});
		assertTrue(tip, tip.contains("France (FRA)") && tip.contains("localhost</b> (4)"));

		// no server connected: the log is empty, and a search in it finds nothing
		ui.click(frame, "DisconnectAll");
		show(frame, LogsTab.class);
		JTable none = (JTable) UiFixture.waitFor(() -> {
			JTable t = (JTable) UiFixture.find(logs, JTable.class::isInstance);
			return t != null && t != log && t.getRowCount() == 0 ? t : null;
		});
		UiFixture.onEdt(() -> {
			none.getActionMap().get("SearchAction").actionPerformed(null);
			return null;
		});
		ui.type(frame, "searchField", "CAROL");
	}

	/** Shows the tab of that class; @return it */
	private <T> T show(Window frame, Class<T> tab) throws Exception {
		JTabbedPane tabs = (JTabbedPane) ui.component(frame, "Tabs");
		return tab.cast(UiFixture.onEdt(() -> {
			for (int i = 0; i < tabs.getTabCount(); i++)
				if (tab.isInstance(tabs.getComponentAt(i)))
					tabs.setSelectedIndex(i);
			return tabs.getSelectedComponent();
		}));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String rendered(JComboBox combo) throws Exception {
		return UiFixture.onEdt(() -> ((JLabel) combo.getRenderer().getListCellRendererComponent(new JList(), combo.getSelectedItem(), -1, false,
				false)).getText());
	}

	private static String items(JComboBox<?> combo) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < combo.getItemCount(); i++)
			items.add(String.valueOf(combo.getItemAt(i)));
		return items.toString();
	}

	/** @return the graph's tooltips across its width */
	private static String tips(JComponent drawing) {
		StringBuilder tips = new StringBuilder();
		for (int x = 0; x < drawing.getWidth(); x++)
			tips.append(drawing.getToolTipText(new MouseEvent(drawing, MouseEvent.MOUSE_MOVED, 0, 0, x, drawing.getHeight() - 30, 0, false)));
		return tips.toString();
	}
}
