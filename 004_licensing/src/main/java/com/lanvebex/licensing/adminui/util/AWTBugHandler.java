package com.lanvebex.licensing.adminui.util;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import javax.swing.JFrame;

public class AWTBugHandler {

	/**
	 * Handle Java/Windows AWT bug
	 * 
	 * @param e the exception to handle or print
	 */
	public void handle(final Throwable e) {
		// Only an ArrayIndexOutOfBoundsException thrown directly from
		// Win32GraphicsEnvironment.getDefaultScreenDevice is handled; any other throwable is just
		// printed.
		if (e instanceof ArrayIndexOutOfBoundsException
				// check the run time exception on our stack
				&& e.getStackTrace().length > 1 && e.getStackTrace()[0].getClassName().equals("sun.awt.Win32GraphicsEnvironment")
				&& e.getStackTrace()[0].getMethodName().equals("getDefaultScreenDevice")) {
			try {

				/*
				 * When the display resolution/DPI-setting changes on Windows, the Sun
				 * AWT package has some problems with maintaining its list of screen
				 * devices correctly.
				 */

				/*
				 * First, the screens field of the graphics environment's superclass
				 * is reset and the screen devices are looked up again.
				 */
				GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();

				Field screens_field = graphicsEnvironment.getClass().getSuperclass().getDeclaredField("screens");
				screens_field.setAccessible(true);
				// Clearing the cached screens makes the following getDefaultScreenDevice call
				// rebuild the device list.
				screens_field.set(graphicsEnvironment, null);
				graphicsEnvironment.getDefaultScreenDevice();

				/*
				 * Then sun.awt.windows.WToolkit is told to reset its graphics
				 * configuration and that the display has changed.
				 * 
				 * We execute this code via reflection, in case this environment does not
				 * use the Sun AWT sun.awt.windows.WToolkit Class.
				 */
				Class wtoolkitClass = Class.forName("sun.awt.windows.WToolkit");
				wtoolkitClass.getDeclaredMethod("resetGC").invoke(null);
				wtoolkitClass.getDeclaredMethod("displayChanged").invoke(null);

				// Get frames currently opened and apply changes on them
				Frame[] frames = Frame.getFrames();
				for (Frame frame : frames) {
					if (frame.isShowing() && frame instanceof JFrame) {
						// Toggling through maximized and normal forces each showing JFrame to lay
						// out again; the saved state returns maximized frames to maximized.
						boolean isMaximized = frame.getExtendedState() == Frame.MAXIMIZED_BOTH;
						if (!isMaximized) {
							frame.setExtendedState(Frame.MAXIMIZED_BOTH);
						}
						frame.setExtendedState(Frame.NORMAL);
						if (isMaximized) {
							frame.setExtendedState(Frame.MAXIMIZED_BOTH);
						}
					}
				}
				// Skips printing the handled exception.
				return; // all ok
			} catch (final Throwable t) {
				// Any failure in the reflective steps is printed, and then the original exception
				// is printed as well.
				t.printStackTrace();
			}
		}

		// per default, let print stack trace of the exception...
		e.printStackTrace();
	}
}
