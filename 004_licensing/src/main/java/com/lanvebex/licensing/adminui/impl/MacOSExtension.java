/*
 * Hooks the admin UI into macOS only when no X11 DISPLAY variable is set. It switches menus to the
 * screen menu bar, routes the application About menu to the admin About dialog, and lets the frame
 * go full screen.
 */
package com.lanvebex.licensing.adminui.impl;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.FullScreenUtilities;
import com.lanvebex.licensing.adminui.AdminMain;

import javax.swing.JFrame;

@SuppressWarnings("unused")
public class MacOSExtension implements AboutHandler {

	public static void initMacOSXEnvironment(final JFrame frame, final AdminMain adminMain) {
		MacOSExtension.adminMain = adminMain;
		final String display = System.getenv("DISPLAY");
		if(display == null) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			// The constructor registers the instance with the Application, so the local variable
			// need not be kept.
			final MacOSExtension macOSExtension = new MacOSExtension(frame);
		}
	}
	
	private static AdminMain adminMain;
	private JFrame frame;
	
	private MacOSExtension(final JFrame frame) {
		this.frame = frame;
		Application.getApplication().setAboutHandler(this);
		FullScreenUtilities.setWindowCanFullScreen(frame, true);
	}

	@Override
	public void handleAbout(final AppEvent.AboutEvent aboutEvent) {
		adminMain.showAboutDialog(frame);
	}
}
