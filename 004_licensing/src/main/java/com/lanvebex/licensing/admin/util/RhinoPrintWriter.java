/*
 * Auto-flushing PrintWriter over a PrintStream that routes single-character newlines through
 * println.
 */
package com.lanvebex.licensing.admin.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public final class RhinoPrintWriter extends PrintWriter {
    public RhinoPrintWriter(PrintStream ps) {
        super(ps, true);
    }

    @Override
    public void write(int i) {
        // println writes the platform line separator and triggers the autoflush.
        if (i == '\n')
            println();
        else
            super.write(i);
    }
}
