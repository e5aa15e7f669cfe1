/*
 * Starts the admin UI on its own daemon thread with a temporary user.home, collects every uncaught
 * exception, and drives the UI from the test thread. The test waits for the connection dialog,
 * cancels it on the event dispatch thread, waits for the main frame's named tab pane, checks the
 * tab classes in order, and selects each tab. find() searches the component tree by name, onEdt()
 * runs a lookup on the event thread, and waitFor() repeats onEdt() until the lookup returns a
 * component.
 */
package com.lanvebex.licensing.adminui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.lanvebex.licensing.admin.transport.AdminMessageFactory;
import com.lanvebex.licensing.admin.transport.AdminTransportFactory;
import com.lanvebex.licensing.adminui.licenseusage.LicenseUsagePerFeatureTab;
import com.lanvebex.licensing.stat.ReportTab;

/**
 * The UI starts (as main starts it: the real factories) with no saved settings: it opens the "new
 * connection" dialog, then shows its tabs, each of which can be selected. Needs a display (Xvfb).
 */
public class AdminMainStartTest {

	@Test
	public void startsWithNewConnectionDialogAndAllTabs() throws Exception {
		// a first start: an empty preferences folder
		String home = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("adminui-home").toString());
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		// Uncaught exceptions from any thread, the event dispatch thread included, land in
		// failures, which is checked at the end of startAndSelectTabs.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
		try {
			startAndSelectTabs(failures);
		} finally {
			System.setProperty("user.home", home);
			Thread.setDefaultUncaughtExceptionHandler(null);
			// Disposes every window the UI opened, so later tests start without them.
			for (Window w : Window.getWindows())
				w.dispose();
		}
	}

	private static void startAndSelectTabs(List<Throwable> failures) throws Exception {

		// A daemon thread leaves the test thread free to poll the windows, and the JVM can exit
		// even if start never returns.
		Thread ui = new Thread(() -> AdminMain.start(new String[0], new AdminTransportFactory(), AdminMessageFactory.create()));
		ui.setDaemon(true);
		ui.start();

		// Window.getWindows() returns an array, which find() searches like a container's children.
		JDialog connection = (JDialog) waitFor(() -> find(Window.getWindows(), "ServerConnectionDialog"));
		assertTrue(connection.isModal());
		AbstractButton cancel = (AbstractButton) onEdt(() -> find(connection.getContentPane(), "Cancel"));
		assertNotNull("the dialog has a Cancel button", cancel);
		// Clicked on the event thread and waited for before the search for the frame begins.
		SwingUtilities.invokeAndWait(cancel::doClick);

		// The frame counts only once the dialog is no longer showing, so a frame already visible
		// behind the dialog is not taken too early.
		JTabbedPane tabs = (JTabbedPane) waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isShowing() && !connection.isShowing())
					return find(w, "Tabs");
			return null;
		});
		List<Class<?>> shown = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			shown.add(tabs.getComponentAt(i).getClass());
		assertEquals(List.of(ServerTab.class, LicenseTab.class, LicenseUsagePerFeatureTab.class, RecycleLicenseTab.class,
				AuthorizeAdminTab.class, ReportTab.class, LogsTab.class, StatsTab.class, MapTab.class), shown);

		// From the last tab down to the first, so the loop ends with tab 0 selected; each
		// selection has run when invokeAndWait returns, before it is checked.
		for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
			int index = i;
			SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(index));
			assertEquals(index, tabs.getSelectedIndex());
		}
		// An empty task queued behind everything the selections posted: when it returns, those
		// events have run and any exception they threw is in failures.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("exceptions while selecting the tabs", List.of(), failures);
	}

	/**
	 * Depth-first search for the first showing component with that name; hidden components are
	 * skipped but their children are still searched; returns null if none matches.
	 */
	private static Component find(Object where, String name) {
		Component[] components = where instanceof Component[] ? (Component[]) where : ((Container) where).getComponents();
		for (Component c : components) {
			if (name.equals(c.getName()) && c.isShowing())
				return c;
			if (c instanceof Container) {
				Component found = find(c, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static Object onEdt(Callable<Object> what) throws Exception {
		// A one-element array carries the result out of the lambda.
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = what.call();
			} catch (Exception e) {
				// Wrapped as unchecked; invokeAndWait rethrows it inside an
				// InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
		return result[0];
	}

	private static Object waitFor(Callable<Object> what) throws Exception {
		// 200 tries with 100 ms sleeps: about 20 s, plus the time each lookup takes.
		for (int i = 0; i < 200; i++) {
			Object found = onEdt(what);
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("not shown within 20 s");
	}
}
