// Stand-in for the macOS-only com.apple.eawt API (compile-only): the members MacOSExtension calls.
package com.apple.eawt;

public class Application {
	private static final Application application = new Application();
	private AboutHandler aboutHandler;

	public static Application getApplication() {
		return application;
	}

	public void setAboutHandler(AboutHandler handler) {
		aboutHandler = handler;
	}
}
