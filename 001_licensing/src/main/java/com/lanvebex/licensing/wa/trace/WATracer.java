/*
 * Forwards trace messages to native functions in the JS0LCC library, which is loaded when the
 * class is first initialized.
 */
package com.lanvebex.licensing.wa.trace;

public class WATracer {
	
	static {
		try {
			// A failed load is only printed, so later native calls throw UnsatisfiedLinkError,
			// which print catches and cleanup does not.
			System.loadLibrary("JS0LCC");
		}
		catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
	public static enum TraceType {
		INFO,
		WARNING,
		ERROR
	}
		
	public WATracer() {	
	}
	
	public static void print (TraceType traceType, String message) {
		try {
			// A null traceType throws NullPointerException at the switch, and the Exception
			// handler catches it.
			switch (traceType) {
				case INFO:
					WATracer.printWAJInfo0(message);
					break;
				case ERROR:
					WATracer.printWAJError0(message);
					break;
				case WARNING:
					WATracer.printWAJWarning0(message);
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}			
	}
	
	public static void cleanup() {
	    WATracer.cleanupWAJTrace0();
	}

	private static native void printWAJInfo0(String message);
	
	private static native void printWAJError0(String message);
	
	private static native void printWAJWarning0(String message);	

	private static native void cleanupWAJTrace0();
	
}
