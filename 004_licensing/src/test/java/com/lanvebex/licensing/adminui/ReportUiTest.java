package com.lanvebex.licensing.adminui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.lanvebex.licensing.stat.ChartBarButton;
import com.lanvebex.licensing.stat.ReportTab;

/** The report tab: a bar per license from the usage, and its chart of the hourly statistics the stand-in sampled. */
public class ReportUiTest {
	private UsageServer s;
	private UiFixture ui;

	@After
	public void tearDown() throws Exception {
		ui.close();
		s.server.stop();
	}

	@Test
	public void usageBarsAndTheirChart() throws Exception {
		s = new UsageServer();
		s.usage("150 take MODELER alice pc1 cad.exe", "140 take MODELER bob pc2 cad.exe", "130 take DRAFTER bob pc2 draw.exe");
		ui = new UiFixture();
		Window frame = s.connect(ui, ReportTab.class);
		Container chart = (Container) ui.component(frame, "ChartPanel");
		assertEquals(List.of("DRAFTER_NamedUser", "MODELER_ConcurrentUser"), UiFixture.waitFor(() -> {
			List<String> bars = bars(chart);
			return bars.size() == 2 ? bars : null;
		}));
		AbstractButton modeler = (AbstractButton) ui.component(frame, "MODELER_ConcurrentUser");
		SwingUtilities.invokeLater(modeler::doClick);
		Window dialog = ui.window("MODELER_ConcurrentUser");
		// the chart's bars tell, per month, the most licenses used and the count
		AbstractButton month = used(dialog);
		// a month's bar opens its days, a day's bar its hours
		SwingUtilities.invokeLater(month::doClick);
		String days = (String) UiFixture.waitFor(() -> month.getParent() == null ? tips(dialog) : null);
		assertTrue(days, days.matches("(?s).*\\d+ \\w+ \\d{4}: 2 licenses used, 2 available.*"));
		AbstractButton day = used(dialog);
		SwingUtilities.invokeLater(day::doClick);
		String hours = (String) UiFixture.waitFor(() -> day.getParent() == null ? tips(dialog) : null);
		assertTrue(hours, hours.matches("(?s).*\\d+h - \\d+h: 2 licenses used, 2 available.*"));
		ui.click(dialog, "Previous");
		assertEquals(days, UiFixture.waitFor(() -> tips(dialog).equals(hours) ? null : tips(dialog)));
		ui.click(dialog, "Close");

		// expired licenses shown too: OLDTOOL, unused
		ui.click(frame, "DisplayAll");
		Container all = (Container) ui.component(frame, "ChartPanel");
		assertEquals(List.of("DRAFTER_NamedUser", "MODELER_ConcurrentUser", "OLDTOOL_ConcurrentUser"), UiFixture.waitFor(() -> {
			List<String> bars = bars(all);
			return bars.size() == 3 ? bars : null;
		}));

		// the server goes away: the next choice tells so
		s.server.stop();
		JComboBox<?> sort = (JComboBox<?>) ui.component(frame, "Sort");
		SwingUtilities.invokeLater(() -> sort.setSelectedIndex(1));
		assertTrue(UsageServer.answer("Connection Lost", "OK").contains("localhost"));
	}

	/** @return the first bar of the chart that shows 2 licenses used */
	private static AbstractButton used(Window dialog) throws Exception {
		return (AbstractButton) UiFixture.waitFor(() -> UiFixture.find(dialog,
				c -> c instanceof ChartBarButton && ((JComponent) c).getToolTipText().contains(": 2 licenses used")));
	}

	private static String tips(Container in) {
		StringBuilder t = new StringBuilder();
		UiFixture.find(in, c -> {
			if (c instanceof ChartBarButton)
				t.append(((JComponent) c).getToolTipText()).append('\n');
			return false;
		});
		return t.toString();
	}

	private static List<String> bars(Container chart) {
		List<String> names = new ArrayList<>();
		for (Component c : chart.getComponents())
			names.add(c.getName());
		names.sort(null);
		return names;
	}
}
