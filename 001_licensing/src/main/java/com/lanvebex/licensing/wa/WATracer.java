/*
 * Routes trace text to a native library by severity, with each level mapped to its own native
 * print routine, and offers a native cleanup call.
 */
package com.lanvebex.licensing.wa;

/**
 *
 * Wrapper class for invoking the native trace methods.
 *
 */
public class WATracer {
    
    static {
        try {
            // A failed load is only printed, so the class still initializes and later native calls
            // raise UnsatisfiedLinkError.
            System.loadLibrary("JS0LCC");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
    
    public enum TraceType {
        INFO, WARNING, ERROR;
    }
    
    
    /**
     * Writes sTraceString to the native trace with a level of ePriorityLevel.
     */
    public static void print(TraceType ePriorityLevel, String sTraceString) {
        
        try {            
            // A null level throws NullPointerException here, which the Exception handler below
            // catches and prints.
            switch (ePriorityLevel) {
                case INFO:
                    printWAJInfo0(sTraceString);
                    break;
                case ERROR:
                    printWAJError0(sTraceString);
                    break;
                case WARNING:
                    printWAJWarning0(sTraceString);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
        }        
    }
    

    /**
     * Cleans up the native trace.
     */
    public static void cleanup() {
        // Unlike print, this call catches nothing, so a link error reaches the caller.
        cleanupWAJTrace0();
    }    

    private static native void printWAJInfo0(String sTraceString);
    private static native void printWAJError0(String sTraceString);
    private static native void printWAJWarning0(String sTraceString);
    
    private static native void cleanupWAJTrace0();
}
