package com.lanvebex.licensing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the library prints on System.err while running an action: its failure paths print stack traces there. */
public final class StdErr {

	public interface Action { void run() throws Exception; }

	public static String of(Action action) throws Exception {
		PrintStream saved = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			action.run();
		} finally {
			System.setErr(saved);
		}
		return captured.toString();
	}
}
