// Stand-in for the macOS-only com.apple.eawt API (compile-only): the members MacOSExtension calls.
package com.apple.eawt;

public class AppEvent {
	public static class AboutEvent extends AppEvent {
	}
}
