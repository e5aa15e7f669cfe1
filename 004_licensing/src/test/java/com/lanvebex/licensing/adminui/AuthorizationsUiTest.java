/*
 * Drives the admin Swing UI against two license servers started in-process, each enrolled with one
 * floating CAD license, and checks each server's authorization objects through a separate admin
 * session. The UI connects to both servers. On the Authorizations tab it adds users (a duplicate
 * is refused), builds a group, and adds a rule and offline restrictions. It copies users, the rule
 * and the group to the second server, then exports, clears and re-imports XML, and turns the
 * feature rule into a license limit rule. The popup, ok, yes and choose helpers press menus and
 * answer dialogs, held turns server state into one sorted string to compare, and until and shown
 * poll the UI. Clicks that open modal dialogs are posted with invokeLater so that the test thread
 * stays free to find and answer the dialog.
 */
package com.lanvebex.licensing.adminui;

import static org.junit.Assert.*;

import com.lanvebex.licensing.admin.interfaces.*;
import com.lanvebex.licensing.admin.transport.*;
import com.lanvebex.licensing.authorization.*;
import com.lanvebex.licensing.standin.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.*;
import javax.swing.*;
import javax.swing.text.Position;
import org.junit.*;

/**
 * Authorizations tab: users (one duplicate name), a group, a rule, offline restrictions; copies to
 * a second server; XML export, clear, import (to both); a server without offline restrictions.
 */
public class AuthorizationsUiTest {
	/**
	 * Shared by server, send and held to build every admin message.
	 */
	static final IAdminMessageFactory MSG = AdminMessageFactory.create();
	LicenseServer a, b;
	UiFixture ui;
	JFrame frame;

	@After
	public void tearDown() throws Exception {
		ui.close();
		a.stop();
		b.stop();
	}

	@Test
	public void identitiesGroupsRulesCopiesAndXml() throws Exception {
		a = server("autha");
		b = server("authb");
		ui = new UiFixture();
		connect("localhost", a);
		frame = (JFrame) ui.window("Frame");
		// Posted and not awaited because New opens the modal connection dialog, which connect then
		// fills in.
		later(item(frame.getJMenuBar(), "New"));
		connect("127.0.0.1", b);
		set(frame, "Tabs", c -> ((JTabbedPane) c).setSelectedIndex(((JTabbedPane) c).indexOfTab("Authorizations")));

		popup("UserHostDef", "Add");
		ok(ui.window("IdentDialog"), "Name", "alice");
		popup("UserHostDef", "Add");
		Window d = ui.window("IdentDialog");
		// Typing the taken name again keeps the dialog open, so the test can check the validation
		// state before renaming.
		ui.type(d, "Name", "alice"); // taken: red, OK stays disabled
		Component name = ui.component(d, "Name");
		until(() -> Color.red.equals(name.getForeground()));
		assertFalse(ui.component(d, "OK").isEnabled());
		// The same dialog is reused: the new name clears the red state and enables OK.
		ok(d, "Name", "bob");
		// sorted by name from Z to A, the first row is bob: the copy to the other server takes him
		set(frame, "UserHostDef", c -> {
			((TableSorter) ((JTable) c).getModel()).setSortingStatus(0, SortOrder.DESCENDING);
			((JTable) c).setRowSelectionInterval(0, 0);
		});
		// The popup item named after the second server's host copies the selected row there, so
		// only bob reaches it.
		popup("UserHostDef", "127.0.0.1");
		until(() -> held(b).contains("bob"));
		assertFalse(held(b).contains("alice"));

		popup("GroupDef", "Add");
		ui.type(d = ui.window("GroupDialog"), "Name", "devs");
		set(d, "Source", c -> ((JList<?>) c).setSelectionInterval(0, 1));
		// With a null text, ok clicks Add as a button and then OK.
		ok(d, "Add", null);

		popup("Licenses", "AddAllow");
		assertEquals("Create a rule for this feature?", yes());
		set(d = ui.window("AssignLicDialog"), "UseBox", c -> ((JComboBox<?>) c).setSelectedItem("alice"));
		ok(d, "Add", null);
		popup("Licenses", "OfflineMgt");
		yes();
		set(d = ui.window("OfflineManagementDialog"), "SliderMaxDays", c -> ((JSlider) c).setValue(7));
		ok(d, "Keyword", "trip");
		// Each entry follows held's format: the view class name without AdminView, then the
		// feature, the keyword and the maximum duration for offline restrictions, then the rule
		// type and the item names. Entries are sorted, which is why FeatureAuthorizationList comes
		// first.
		String all = "[FeatureAuthorizationList CAD ALLOW [alice], OfflineRestrictions CAD trip 7 NONE [], UserName alice, UserName bob, "
				+ "UserNameGroup devs [alice, bob]]";
		assertEquals(all, held(a));

		popup("Licenses", "127.0.0.1"); // copy the rule
		set(frame, "GroupDef", c -> ((JTable) c).setRowSelectionInterval(0, 0));
		popup("GroupDef", "127.0.0.1"); // copy the group
		until(() -> held(b).contains("devs"));
		// Only the rule and the group were copied, so the second server holds everything except
		// the offline restrictions.
		assertEquals(all.replace("OfflineRestrictions CAD trip 7 NONE [], ", ""), held(b));

		File xml = ui.home.resolve("auth.xml").toFile();
		ui.click(frame, "export");
		choose(xml);
		ui.click(frame, "clear");
		yes();
		// The clear step needs its Yes answer before the server's list becomes empty.
		until(() -> held(a).equals("[]"));
		ui.click(frame, "import");
		choose(xml);
		// Importing the exported file restores all five entries, offline restrictions included.
		until(() -> held(a).equals(all));
		popup("Licenses", "00000-00000-00000-00000-0000A", "AddLimit"); // the license's first rule, in place of the feature's
		assertEquals("This license has no rule yet. Create one?", yes());
		set(d = ui.window("AssignLicDialog"), "SelBox", c -> {
			JComboBox<?> type = (JComboBox<?>) c;
			// The type is picked by its shown text, so the index of User group in the combo box
			// does not matter.
			for (int i = 0; i < type.getItemCount(); i++)
				if ("User group".equals(String.valueOf(type.getItemAt(i))))
					type.setSelectedIndex(i);
		});
		set(d, "UseBox", c -> ((JComboBox<?>) c).setSelectedItem("devs"));
		ui.type(d, "Number", "1");
		ok(d, "Add", null);
		// The limit count 1 prints as devs(1) because held appends a number only when it is zero
		// or more; an allow rule's items carry a negative number and print bare.
		until(() -> held(a).equals(all.replace("ALLOW [alice]", "LIMIT [devs(1)]")));

		set(frame, "ServerCombo", c -> ((JComboBox<?>) c).setSelectedIndex(1));
		ui.click(frame, "import");
		choose(xml);
		// When importing into the second server, the import dialog appears and needs Copy before
		// OK, and the result then matches the first server.
		ok(ui.window("ImportAuthorizationsDialog"), "Copy", null); // the only difference
		until(() -> held(b).equals(all));
		LicenseStoreTest.withoutAbility(b, "OfflineRestrictions");
		ui.click(frame, "Refresh");
		// After the OfflineRestrictions ability is removed and the view refreshed, the user table
		// still lists both users.
		assertEquals(2, ((JTable) ui.component(frame, "UserHostDef")).getRowCount());
		ui.component(frame, "Licenses");
	}

	/** @return a stand-in holding a concurrent license of CAD */
	static LicenseServer server(String name) throws Exception {
		// Port 0 lets the system choose a free port, read back later through getPort.
		LicenseServer s = LicenseServer.start("-port", "0", "-name", name);
		var enroll = MSG.createEnrollLicensesMessage();
		// The license names the server's own computer ID, so that server accepts it when enrolled.
		enroll.setLicenses(new byte[][] { LicenseStoreTest.license("00000-00000-00000-00000-0000A", "CAD", "LicenseType=Floating", "Quantity=2",
				"ComputerId=" + LicenseStoreTest.computerId(s)).getBytes() });
		// Enrolling needs a read-write session; no UI is connected yet at this point.
		send(s, enroll, false);
		return s;
	}

	/** Sends on a session of its own, read-only while the UI holds the read-write one. */
	static <T> T send(LicenseServer s, T message, boolean readOnly) throws Exception {
		// Each call opens its own transport, so the UI's session is never shared; connect must
		// come before the message, and disconnect ends the session.
		var t = new HttpAdminTransport(null);
		t.setServerMachine("localhost");
		t.setAdminPort(s.getPort());
		t.setReadOnlyMode(readOnly);
		t.executeMessage(MSG.createConnectMessage());
		t.executeMessage(message);
		t.disconnect();
		// The same message object is returned after execution so callers read the reply from it,
		// as held does with the token views.
		return message;
	}

	/** @return the server's objects, a line each with its members or entries */
	static String held(LicenseServer s) throws Exception {
		List<String> all = new ArrayList<>();
		// Each view becomes one line: feature-based lists show their rule items, and other tokens
		// show their name plus, for groups, their children's names.
		for (var t : send(s, MSG.createGetAuthorizationsMessage(), true).getTokenAdminViews())
			all.add(t.getClass().getSimpleName().replace("AdminView", "") + " " + (t instanceof AuthorizationListWithFeature l ? l.getFeature()
					+ (l instanceof OfflineRestrictionsAdminView o ? " " + o.getKeyword() + " " + o.getMaxDuration() : "") + " " + l.getRuleType()
					+ " " + Arrays.stream(l.getItems()).map(i -> i.getToken().getName() + (i.getNumber() < 0 ? "" : "(" + i.getNumber() + ")")).toList() : t.getName()
					+ (t instanceof TokenGroupAdminView<?> g ? " " + Arrays.stream(g.getChildren()).map(TokenAdminView::getName).toList() : "")));
		// Sorting makes the result independent of the order the server reports its objects in.
		Collections.sort(all);
		return all.toString();
	}

	void connect(String host, LicenseServer s) throws Exception {
		Window d = ui.window("ServerConnectionDialog");
		ui.type(d, "ComputerName", host);
		ui.type(d, "AdminPort", "" + s.getPort());
		ui.click(d, "Connect");
		// The dialog hides only once the connection is made, so waiting for that orders the
		// following steps after it.
		until(() -> !d.isShowing());
	}

	/** Right-clicks the component (the tree: on CAD, selected), picks the item. */
	void popup(String component, String item) throws Exception {
		popup(component, "CAD", item);
	}

	/** Right-clicks the component (the tree: on the node that starts so, expanded and selected), picks the item. */
	void popup(String component, String node, String item) throws Exception {
		Component c = ui.component(frame, component);
		// For a table, the click at 10,10 lands inside the first row. For a tree, every row is
		// expanded first, because getNextMatch searches only visible rows and its prefix matches
		// the node's start.
		Point p = !(c instanceof JTree t) ? new Point(5, 5) : UiFixture.onEdt(() -> {
			for (int row = 0; row < t.getRowCount(); row++)
				t.expandRow(row);
			t.setSelectionPath(t.getNextMatch(node, 0, Position.Bias.Forward));
			return t.getPathBounds(t.getSelectionPath()).getLocation();
		});
		// A MOUSE_CLICKED event with button 3 and the popup-trigger flag set is what opens the
		// component's popup menu.
		edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 5, p.y + 5, 1, true, MouseEvent.BUTTON3)));
		// Waits for the popup to be shown, then clicks the item found by its component name.
		later(item((JPopupMenu) shown(JPopupMenu.class::isInstance), item));
	}

	/** Types the text in the field, or else clicks that button; then OK. */
	Window ok(Window d, String field, String text) throws Exception {
		if (text != null)
			ui.type(d, field, text);
		// Each button is waited on until enabled, since the dialog enables OK or Add only after
		// validating what was typed.
		for (String button : text == null ? List.of(field, "OK") : List.of("OK")) {
			Component c = ui.component(d, button);
			until(c::isEnabled);
			ui.click(d, button);
		}
		return d;
	}

	/** Answers the question Yes; @return the question */
	static Object yes() throws Exception {
		// The message is read before Yes is pressed, because pressing it closes the pane.
		Object question = ((JOptionPane) shown(JOptionPane.class::isInstance)).getMessage();
		later(shown(c -> c instanceof JButton && "Yes".equals(((JButton) c).getText())));
		return question;
	}

	static void choose(File file) throws Exception {
		var c = (JFileChooser) shown(JFileChooser.class::isInstance);
		// The file is set and awaited on the event thread; approval is posted separately and not
		// awaited, so the test does not wait on whatever the approval runs.
		edt(() -> c.setSelectedFile(file));
		SwingUtilities.invokeLater(c::approveSelection);
	}

	static Component shown(Predicate<Component> matches) throws Exception {
		// Searches every open window and returns null until a component matches, which makes
		// waitFor keep polling.
		return (Component) UiFixture.waitFor(() -> Arrays.stream(Window.getWindows()).map(w -> UiFixture.find(w, matches))
				.filter(Objects::nonNull).findAny().orElse(null));
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// Maps true to a non-null value and false to null, so waitFor's non-null test can serve a
		// boolean condition.
		UiFixture.waitFor(() -> condition.call() ? "" : null);
	}

	void set(Window w, String name, Consumer<Component> action) throws Exception {
		Component c = ui.component(w, name);
		edt(() -> action.accept(c));
	}

	static void edt(Runnable r) throws Exception {
		// Wraps the Runnable as a Callable so onEdt runs it on the event thread and waits for it.
		UiFixture.onEdt(Executors.callable(r));
	}

	static void later(Component button) {
		// Not awaited: a button that opens a modal dialog would block the caller until the dialog
		// closed.
		SwingUtilities.invokeLater(((AbstractButton) button)::doClick);
	}

	/** @return the item named so in the menu, shown or not */
	static JMenuItem item(MenuElement menu, String name) {
		for (MenuElement e : menu.getSubElements()) {
			// Depth-first search by component name rather than text, descending into submenus
			// whether shown or not; the first match wins.
			JMenuItem found = e instanceof JMenuItem && name.equals(((JMenuItem) e).getName()) ? (JMenuItem) e : item(e, name);
			if (found != null)
				return found;
		}
		return null;
	}
}
