package com.lanvebex.licensing.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Static helpers: credentials, target ids, IP addresses and ranges, proxies, streams.
 */
public final class Misc
{
	public static final Charset UTF8Charset = StandardCharsets.UTF_8;

	public static final boolean onWindows = System.getProperty("os.name", "").startsWith("Windows");

	private Misc()
	{
	}

	// ---------------------------------------------------------------------------------------------
	// Credentials
	// ---------------------------------------------------------------------------------------------

	/**
	 * The administration credentials for a password, as sent in an HTTP Basic Authorization header
	 * and stored by the server: Base64 of "user-id:password" (UTF-8) with an empty user id, so the
	 * password is what follows the first colon.
	 */
	public static String encodeBasicCredentials(String password)
	{
		return Base64.encodeToString((":" + password).getBytes(UTF8Charset), false);
	}

	/**
	 * The credentials of a password, plain (encodeBasicCredentials) or, for servers that store
	 * hashed credentials, hashed: Base64 of the SHA-256 digest of the plain credentials text.
	 */
	public static String encodeCredentials(char[] password, boolean hashed)
	{
		String basic = encodeBasicCredentials(new String(password));
		if( !hashed )
			return basic;
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(basic.getBytes(UTF8Charset));
			return Base64.encodeToString(digest, false);
		}
		catch( NoSuchAlgorithmException x )
		{
			throw new IllegalStateException(x);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Target ids and hex
	// ---------------------------------------------------------------------------------------------

	/**
	 * The display form of a target (computer) id: "CCC-HHHHHHHHHHHHHHHH", the 16 hex digits of the
	 * id preceded by a 3 hex digit check (low 12 bits of the CRC-32 of the 8 id bytes), so that a
	 * mistyped id shows.
	 */
	public static String formatTargetId(long id)
	{
		CRC32 crc = new CRC32();
		crc.update(longToByteArray(new long[] {id}));
		return String.format("%03X-%s", crc.getValue() & 0xFFF, longToHexString(id));
	}

	/** The 16 upper case hex digits of a long (as ids are written in license files). */
	public static String longToHexString(long value)
	{
		return String.format("%016X", value);
	}

	/** The longs one after the other, 8 bytes each, most significant byte first. */
	public static byte[] longToByteArray(long[] values)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8 * values.length);
		for( long v : values )
			buffer.putLong(v);
		return buffer.array();
	}

	// ---------------------------------------------------------------------------------------------
	// IP addresses
	// ---------------------------------------------------------------------------------------------

	/**
	 * The text of an address: dotted decimal for 4 bytes, RFC 5952 form for 16 bytes (lower case,
	 * no leading zeros, the longest run of two or more zero groups written "::").
	 */
	public static String toIPFormat(byte[] ip)
	{
		if( ip.length == 4 )
			return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
		int[] g = new int[8];
		for( int i = 0; i < 8; i++ )
			g[i] = (ip[2 * i] & 0xFF) << 8 | (ip[2 * i + 1] & 0xFF);
		int best = -1, bestLen = 1;
		for( int i = 0; i < 8; i++ )
		{
			int j = i;
			while( j < 8 && g[j] == 0 )
				j++;
			if( j - i > bestLen )
			{
				best = i;
				bestLen = j - i;
			}
		}
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < 8; i++ )
		{
			if( i == best )
			{
				sb.append("::");
				i += bestLen - 1;
				continue;
			}
			if( sb.length() > 0 && sb.charAt(sb.length() - 1) != ':' )
				sb.append(':');
			sb.append(Integer.toHexString(g[i]));
		}
		return sb.toString();
	}

	/**
	 * The text of a range: "low/prefix" when low..high is exactly one CIDR block, else "low-high".
	 * getIPRangeFromText reads both back.
	 */
	public static String toIPFormat(byte[] low, byte[] high)
	{
		int bits = low.length * 8;
		int prefix = 0;
		while( prefix < bits && bit(low, prefix) == bit(high, prefix) )
			prefix++;
		boolean block = true;
		for( int i = prefix; i < bits && block; i++ )
			block = !bit(low, i) && bit(high, i);
		return toIPFormat(low) + (block ? "/" + prefix : "-" + toIPFormat(high));
	}

	/**
	 * The bytes of an IPv4 (dotted decimal, 4 bytes) or IPv6 (RFC 4291 text, 16 bytes) address;
	 * null if the text is neither. No name is looked up.
	 */
	public static byte[] fromIPFormat(String text)
	{
		text = text.trim();
		return text.indexOf(':') == -1 ? fromIPv4(text) : fromIPv6(text);
	}

	/**
	 * Reads a range of addresses: "low-high" (low not above high, same family), "address/prefix"
	 * (CIDR: the block holding address) or one address.
	 * @return {low, high}, or null if the text is no valid range
	 */
	public static byte[][] getIPRangeFromText(String text)
	{
		int dash = text.indexOf('-');
		int slash = text.indexOf('/');
		if( dash != -1 )
		{
			byte[] low = fromIPFormat(text.substring(0, dash));
			byte[] high = fromIPFormat(text.substring(dash + 1));
			if( low == null || high == null || low.length != high.length || Arrays.compareUnsigned(low, high) > 0 )
				return null;
			return new byte[][] {low, high};
		}
		if( slash != -1 )
		{
			byte[] low = fromIPFormat(text.substring(0, slash));
			String p = text.substring(slash + 1).trim();
			if( low == null || !p.matches("\\d{1,3}") || Integer.parseInt(p) > low.length * 8 )
				return null;
			byte[] high = low.clone();
			for( int i = Integer.parseInt(p); i < low.length * 8; i++ )
			{
				low[i / 8] &= ~(0x80 >> (i % 8));
				high[i / 8] |= 0x80 >> (i % 8);
			}
			return new byte[][] {low, high};
		}
		byte[] ip = fromIPFormat(text);
		return ip == null ? null : new byte[][] {ip, ip.clone()};
	}

	private static boolean bit(byte[] b, int i)
	{
		return (b[i / 8] & (0x80 >> (i % 8))) != 0;
	}

	private static byte[] fromIPv4(String text)
	{
		String[] parts = text.split("\\.", -1);
		if( parts.length != 4 )
			return null;
		byte[] ip = new byte[4];
		for( int i = 0; i < 4; i++ )
		{
			if( !parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255 )
				return null;
			ip[i] = (byte) Integer.parseInt(parts[i]);
		}
		return ip;
	}

	private static byte[] fromIPv6(String text)
	{
		int gap = text.indexOf("::");
		if( gap != -1 && text.indexOf("::", gap + 1) != -1 )
			return null;
		int[] head = groups(gap == -1 ? text : text.substring(0, gap), gap == -1);
		int[] tail = gap == -1 ? new int[0] : groups(text.substring(gap + 2), true);
		if( head == null || tail == null )
			return null;
		int n = head.length + tail.length;
		if( gap == -1 ? n != 8 : n > 7 )
			return null;
		byte[] ip = new byte[16];
		for( int i = 0; i < n; i++ )
		{
			int at = i < head.length ? 2 * i : 16 - 2 * (n - i);
			int g = i < head.length ? head[i] : tail[i - head.length];
			ip[at] = (byte) (g >> 8);
			ip[at + 1] = (byte) g;
		}
		return ip;
	}

	/** The 16-bit groups of part of an IPv6 text; a dotted IPv4 tail counts as two groups. */
	private static int[] groups(String part, boolean endsAddress)
	{
		if( part.isEmpty() )
			return new int[0];
		String[] g = part.split(":", -1);
		int[] out = new int[g.length + 1];
		int n = 0;
		for( int i = 0; i < g.length; i++ )
		{
			if( endsAddress && i == g.length - 1 && g[i].indexOf('.') != -1 )
			{
				byte[] v4 = fromIPv4(g[i]);
				if( v4 == null )
					return null;
				out[n++] = (v4[0] & 0xFF) << 8 | (v4[1] & 0xFF);
				out[n++] = (v4[2] & 0xFF) << 8 | (v4[3] & 0xFF);
			}
			else if( g[i].matches("[0-9a-fA-F]{1,4}") )
				out[n++] = Integer.parseInt(g[i], 16);
			else
				return null;
		}
		return Arrays.copyOf(out, n);
	}

	// ---------------------------------------------------------------------------------------------
	// Proxies, streams, exceptions
	// ---------------------------------------------------------------------------------------------

	/** The host name (or address text) of a proxy, as it was given. */
	public static String getProxyName(Proxy proxy)
	{
		return ((InetSocketAddress) proxy.address()).getHostString();
	}

	public static int getProxyPort(Proxy proxy)
	{
		return ((InetSocketAddress) proxy.address()).getPort();
	}

	/** Closes c if there is one, ignoring a failure to close. */
	public static void closeAnyway(Closeable c)
	{
		if( c == null )
			return;
		try
		{
			c.close();
		}
		catch( IOException x )
		{
			// nothing more can be done with it
		}
	}

	/** The stack trace of t as printed by printStackTrace. */
	public static String getExceptionTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
