/*
 * Sends every trace type through both WATracer classes, builds one WACallTracer and sets its
 * return code. It then cleans up both tracers and asserts that nothing reached System.err.
 */
package com.lanvebex.licensing.wa.trace;

import static org.junit.Assert.assertEquals;

import com.lanvebex.licensing.StdErr;
import com.lanvebex.licensing.wa.WALicenserError;
import org.junit.Test;

/** Both WATracer classes and WACallTracer hand every line to the stand-in's silent trace natives. */
public class TracingTest {

	@Test
	public void tracingIsSilent() throws Exception {
		String err = StdErr.of(() -> {
			for (WATracer.TraceType type : WATracer.TraceType.values()) {
				WATracer.print(type, "message");
				// valueOf(type.name()) needs both TraceType enums to share constant names, or it
				// throws. A null message is passed as well.
				com.lanvebex.licensing.wa.WATracer.print(
					com.lanvebex.licensing.wa.WATracer.TraceType.valueOf(type.name()), null);
			}
			new WACallTracer.Builder("call").callType(WACallTracer.CallType.LIST_LIC).tenants(new String[] {"t1"})
				.build().setRC(WALicenserError.E_WAL_NO_LICENSE);
			WATracer.cleanup();
			com.lanvebex.licensing.wa.WATracer.cleanup();
		});
		assertEquals("", err);
	}
}
