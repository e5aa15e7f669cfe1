/*
 * Checks that View menu choices (tab visibility, look and feel) and the frame size survive a
 * restart of the console, and that the About dialog shows the version. A new fixture is started
 * before each test and closed after it. The connection dialog shown at start-up is cancelled each
 * time, so the main frame can be inspected without a server. The saved size is confirmed by
 * reading the .LicenseAdminUI file in the fixture's home.
 */
package com.lanvebex.licensing.adminui;

import static com.lanvebex.licensing.adminui.UiFixture.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;

import org.junit.*;

import com.lanvebex.licensing.natives.Util;

/** The View menu (tab visibility, look and feel), the window size and About; kept across a restart. */
public class ViewMenuUiTest {
	UiFixture ui;

	@Before
	public void start() throws Exception {
		ui = new UiFixture();
	}

	@After
	public void stop() throws Exception {
		ui.close();
	}

	@Test
	public void tabsLookAndFeelAndSizeKeptAboutShown() throws Exception {
		ui.click(ui.window("ServerConnectionDialog"), "Cancel");
		List<String> all = titles();
		assertTrue(all.contains("Logs"));
		List<String> shown = new ArrayList<>(all);
		shown.remove("Logs");
		// Unticking Logs removes only that tab; the remaining tabs keep their order.
		ui.clickMenu("View", "Logs");
		assertEquals(shown, titles());
		ui.clickMenu("View", "LookAndFeel", "Nimbus");
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		assertTrue(ui.menuItem("View", "LookAndFeel", "Nimbus").isSelected());
		assertFalse(ui.menuItem("View", "LookAndFeel", "Metal").isSelected());
		Window frame = ui.window("Frame");
		// The resize runs on the EDT. The loop then polls the settings file up to 50 times at 100
		// ms, about five seconds, because the width may be written after setSize returns.
		onEdt(() -> {
			frame.setSize(900, 700);
			return null;
		});
		for (int i = 0; i < 50 && !prefs().contains("AdminMain.Width=900"); i++)
			Thread.sleep(100);
		assertTrue(prefs(), prefs().contains("AdminMain.Height=700"));

		ui.clickMenu("Help", "About");
		Window about = ui.window("AboutDialog");
		List<String> texts = onEdt(() -> {
			List<String> l = new ArrayList<>(List.of(((JDialog) about).getTitle()));
			// find serves only as a tree walk here. add returns true, and "&& false" makes every
			// test fail, so no component matches and every label's text is collected.
			find(about, c -> c instanceof JLabel && l.add(((JLabel) c).getText()) && false);
			return l;
		});
		assertEquals("About License Administration", texts.get(0));
		assertTrue(texts.toString(), texts.contains("Version " + Util.getVersion() + " release " + Util.getRelease() + " service pack " + Util.getServicePack()));
		// No About text may contain '!'.
		assertFalse(texts.toString(), texts.toString().contains("!"));
		ui.click(about, "OK");
		assertFalse(about.isShowing());

		ui.restart();
		ui.click(ui.window("ServerConnectionDialog"), "Cancel");
		assertEquals(shown, titles());
		assertFalse(ui.menuItem("View", "Logs").isSelected());
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		assertEquals(new Dimension(900, 700), ui.window("Frame").getSize());
		// Ticking Logs again must put the tab back at its original position, not at the end.
		ui.clickMenu("View", "Logs"); // shown again, in its place
		assertEquals(all, titles());
	}

	/**
	 * Tab titles are read on the EDT, in display order.
	 */
	List<String> titles() throws Exception {
		JTabbedPane tabs = (JTabbedPane) ui.component(ui.window("Frame"), "Tabs");
		return onEdt(() -> {
			List<String> l = new ArrayList<>();
			for (int i = 0; i < tabs.getTabCount(); i++)
				l.add(tabs.getTitleAt(i));
			return l;
		});
	}

	/**
	 * Reads the settings file afresh on each call, so the polling loop sees each new write.
	 */
	String prefs() throws Exception {
		return Files.readString(ui.home.resolve(".LicenseAdminUI"));
	}
}
