package com.lanvebex.licensing.adminui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.lanvebex.licensing.admin.transport.AdminMessageFactory;
import com.lanvebex.licensing.admin.transport.AdminTransportFactory;

/**
 * Drives the admin UI as its main starts it (the real factories), under Xvfb, with a preferences
 * folder of its own. Components are found by the names the UI gives them (setName). Each UI test
 * class runs in a JVM of its own (surefire does not reuse forks), as the UI keeps static state.
 */
final class UiFixture {
	final Path home;
	final List<Throwable> failures = new CopyOnWriteArrayList<>();

	/** Starts the UI with the start arguments; with no saved preferences it opens the "new connection" dialog first. */
	UiFixture(String... args) throws Exception {
		home = Files.createTempDirectory("adminui-home");
		System.setProperty("user.home", home.toString());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
		Thread ui = new Thread(() -> AdminMain.start(args, new AdminTransportFactory(), AdminMessageFactory.create()));
		ui.setDaemon(true);
		ui.start();
	}

	/** Closes every window and checks that no exception escaped on any thread. */
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("uncaught exceptions", List.of(), failures);
	}

	/** @return the showing window of that name, waited for */
	Window window(String name) throws Exception {
		return (Window) waitFor(() -> {
			for (Window w : Window.getWindows())
				if (name.equals(w.getName()) && w.isShowing())
					return w;
			return null;
		});
	}

	/** @return the showing component of that name inside the window, waited for */
	Component component(Window window, String name) throws Exception {
		return (Component) waitFor(() -> find(window, c -> name.equals(c.getName())));
	}

	/** @return the first showing component of that class inside the container, waited for */
	<T> T component(Container in, Class<T> type) throws Exception {
		return type.cast(waitFor(() -> find(in, type::isInstance)));
	}

	/** Clicks the button of that name in the window, on the event thread; does not wait for modal dialogs it opens. */
	void click(Window window, String name) throws Exception {
		AbstractButton button = (AbstractButton) component(window, name);
		SwingUtilities.invokeLater(button::doClick);
		onEdt(() -> null);
	}

	/** Types the text into the text field of that name in the window. */
	void type(Window window, String name, String text) throws Exception {
		JTextComponent field = (JTextComponent) component(window, name);
		onEdt(() -> {
			field.setText(text);
			return null;
		});
	}

	/** @return the first showing component that matches, in any window (dialogs of the JDK too), waited for */
	static Component shown(Predicate<Component> matches) throws Exception {
		return (Component) waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, matches) != null)
					return find(w, matches);
			return null;
		});
	}

	/**
	 * @return the menu item at the end of the path of names from the main window's menu bar (e.g.
	 *         "Servers", "Stop", a host name), its menus opened on the way, as the user does (the
	 *         host items are made then), and closed again
	 */
	javax.swing.JMenuItem menuItem(String... names) throws Exception {
		javax.swing.JMenuBar bar = ((javax.swing.JFrame) window("Frame")).getJMenuBar();
		return onEdt(() -> {
			List<javax.swing.MenuElement> path = new java.util.ArrayList<>(List.of(bar));
			for (String name : names)
				for (javax.swing.MenuElement e : path.get(path.size() - 1).getSubElements())
					if (name.equals(e.getComponent().getName()) && path.add(e) && e instanceof javax.swing.JMenu) {
						path.add(((javax.swing.JMenu) e).getPopupMenu());
						javax.swing.MenuSelectionManager.defaultManager().setSelectedPath(path.toArray(new javax.swing.MenuElement[0]));
					}
			javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
			return (javax.swing.JMenuItem) path.get(path.size() - 1);
		});
	}

	/** Clicks the menu item at the end of the path of names (see menuItem); does not wait for modal dialogs it opens. */
	void clickMenu(String... names) throws Exception {
		SwingUtilities.invokeLater(menuItem(names)::doClick);
		onEdt(() -> null);
	}

	/**
	 * Closes the UI and starts it again on the same preferences folder. AdminMain keeps the first
	 * start's "no settings" flag in the JVM: if the first start had none, the "new connection"
	 * dialog opens again.
	 */
	void restart(String... args) throws Exception {
		close();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
		Thread ui = new Thread(() -> AdminMain.start(args, new AdminTransportFactory(), AdminMessageFactory.create()));
		ui.setDaemon(true);
		ui.start();
	}

	/** Answers the message box (JOptionPane) shown, waited for, with the value; @return its message */
	static String answer(int value) throws Exception {
		javax.swing.JOptionPane pane = (javax.swing.JOptionPane) shown(javax.swing.JOptionPane.class::isInstance);
		return onEdt(() -> {
			pane.setValue(value);
			return String.valueOf(pane.getMessage());
		});
	}

	/** Sends a press and a release of the mouse button (1 to 3; 3 is the popup trigger) at x, y of the component. */
	static void mouse(Component c, int x, int y, int clicks, int button) throws Exception {
		for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
			onEdt(() -> {
				boolean press = id == java.awt.event.MouseEvent.MOUSE_PRESSED;
				c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(), press ? java.awt.event.InputEvent.getMaskForButton(button) : 0,
						x, y, clicks, press && button == 3, button));
				return null;
			});
	}

	static Component find(Container in, Predicate<Component> matches) {
		for (Component c : in.getComponents()) {
			if (matches.test(c) && c.isShowing())
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, matches);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Runs the call on the event thread and returns its result. */
	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Polls the call on the event thread until it returns non-null (20 s at most). */
	static Object waitFor(Callable<Object> call) throws Exception {
		for (int i = 0; i < 200; i++) {
			Object found = onEdt(call);
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("not shown within 20 s");
	}
}
