// Stand-in for the macOS-only com.apple.eawt API (compile-only): the members MacOSExtension calls.
package com.apple.eawt;

import java.awt.Window;

public class FullScreenUtilities {
	public static void setWindowCanFullScreen(Window window, boolean canFullScreen) {
	}
}
