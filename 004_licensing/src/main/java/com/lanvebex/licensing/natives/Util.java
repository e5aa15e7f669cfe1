package com.lanvebex.licensing.natives;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Facts about this build and raw terminal access for the console.
 * The version figures are those of the project version 1.0; the generation date is the time the
 * classes (folder or jar) holding this class were written.
 */
public final class Util
{
	private static final int VERSION = 1;
	private static final int RELEASE = 0;
	private static final int SERVICE_PACK = 0;

	private static boolean rawMode;

	private Util()
	{
	}

	public static int getVersion()
	{
		return VERSION;
	}

	public static int getRelease()
	{
		return RELEASE;
	}

	public static int getServicePack()
	{
		return SERVICE_PACK;
	}

	/** The build time in milliseconds: last modification of this class's code source. */
	public static long getGenerationDate()
	{
		try
		{
			return new File(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI()).lastModified();
		}
		catch( URISyntaxException e )
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads one byte of standard input, -1 at its end. When standard input is a terminal, it is
	 * first switched to character mode without echo (the caller echoes), and restored at exit.
	 */
	public static synchronized int getTerminalCharacter()
	{
		try
		{
			if( !rawMode && System.console() != null )
			{
				String saved = stty("-g").trim();
				stty("-icanon", "-echo", "min", "1");
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try
					{
						stty(saved);
					}
					catch( IOException e )
					{
					}
				}));
				rawMode = true;
			}
			return System.in.read();
		}
		catch( IOException e )
		{
			throw new UncheckedIOException(e);
		}
	}

	/** Runs stty on the controlling terminal and returns its output. */
	private static String stty(String... args) throws IOException
	{
		String[] cmd = new String[args.length + 1];
		cmd[0] = "stty";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/tty"))).start();
		try
		{
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if( p.waitFor() != 0 )
				throw new IOException("stty failed: " + new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
			return out;
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/**
	 * Reads a named pipe (or any file) as a file: blocks until a writer opens it and returns all
	 * it wrote until it closed it.
	 */
	public static String readNamedPipe(String name) throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
	}
}
