/*
 * Creates a named pipe with mkfifo and checks that readNamedPipe returns everything a writer
 * thread sends in two writes before closing. The test is skipped when mkfifo cannot be run
 * successfully. The writer needs its own thread because opening a FIFO for writing blocks until a
 * reader opens the other end. The pipe file is deleted in finally.
 */
package com.lanvebex.licensing.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UtilTest
{
	@Test
	public void namedPipeIsReadToItsEnd() throws Exception
	{
		File fifo = new File(System.getProperty("java.io.tmpdir"), "utiltest-" + System.nanoTime());
		assumeTrue(new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() == 0);
		try
		{
			Thread writer = new Thread(() -> {
				try (OutputStream out = new FileOutputStream(fifo))
				{
					out.write("getLicenses;".getBytes(StandardCharsets.UTF_8));
					// The flush between the two writes lets the data arrive in two pieces, so the
					// read must continue until the writer closes.
					out.flush();
					out.write("disconnect\n".getBytes(StandardCharsets.UTF_8));
				}
				catch( Exception e )
				{
					throw new RuntimeException(e);
				}
			});
			writer.start();
			assertEquals("getLicenses;disconnect\n", Util.readNamedPipe(fifo.getPath()));
			writer.join();
		}
		finally
		{
			fifo.delete();
		}
	}
}
