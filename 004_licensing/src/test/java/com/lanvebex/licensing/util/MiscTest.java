/*
 * Tests the Misc helpers: credential encoding, hex and target id formats, conversion between IP
 * text and bytes, and IP ranges parsed from text. Each assertion pins down one output format or
 * one refused input.
 */
package com.lanvebex.licensing.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MiscTest
{
	@Test
	public void credentials()
	{
		// Basic credentials are the Base64 of ":" plus the secret, with an empty name before the
		// first colon and the secret's own colons kept. The hashed form decodes to 32 bytes and
		// changes when one letter changes case.
		String basic = Misc.encodeBasicCredentials("s3cr:et");
		assertEquals(":s3cr:et", new String(Base64.decode(basic), Misc.UTF8Charset));
		assertEquals(basic, Misc.encodeCredentials("s3cr:et".toCharArray(), false));
		String hashed = Misc.encodeCredentials("s3cr:et".toCharArray(), true);
		assertEquals(32, Base64.decode(hashed).length);
		assertNotEquals(hashed, Misc.encodeCredentials("s3cr:eT".toCharArray(), true));
	}

	@Test
	public void targetIdAndHex()
	{
		// Writes 16 uppercase hex digits, padded with zeros, for positive and negative values
		// alike.
		assertEquals("00000000000000FF", Misc.longToHexString(255));
		assertEquals("EEEEEEEEEEEEEEEE", Misc.longToHexString(-1229782938247303442L));
		// A target id is 20 characters: a 3-character prefix that depends on the value, then a
		// dash and the 16 hex digits. Values differing by one give different prefixes.
		String id = Misc.formatTargetId(0x0123456789ABCDEFL);
		assertEquals(20, id.length());
		assertEquals("-0123456789ABCDEF", id.substring(3));
		assertNotEquals(id.substring(0, 3), Misc.formatTargetId(0x0123456789ABCDEEL).substring(0, 3));
		// Each long becomes 8 bytes, most significant first. 0x102 ends in 1, 2, and -1 gives
		// eight -1 bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1},
			Misc.longToByteArray(new long[] {0x102, -1}));
	}

	@Test
	public void ipTextAndBytes()
	{
		// Surrounding spaces are trimmed. IPv6 output is lowercase with a zero run shortened to
		// "::", and an IPv4-mapped address prints as hex groups. Malformed text or an empty string
		// gives null.
		assertArrayEquals(new byte[] {10, 0, (byte) 200, (byte) 255}, Misc.fromIPFormat(" 10.0.200.255 "));
		assertEquals("10.0.200.255", Misc.toIPFormat(Misc.fromIPFormat("10.0.200.255")));
		byte[] v6 = Misc.fromIPFormat("2001:DB8:0:0:0:0:0:1");
		assertEquals(16, v6.length);
		assertEquals("2001:db8::1", Misc.toIPFormat(v6));
		assertArrayEquals(v6, Misc.fromIPFormat("2001:db8::1"));
		assertEquals("::ffff:102:304", Misc.toIPFormat(Misc.fromIPFormat("::ffff:1.2.3.4")));
		assertEquals("1:0:2::", Misc.toIPFormat(Misc.fromIPFormat("1:0:2:0:0:0:0:0")));
		assertEquals("::", Misc.toIPFormat(new byte[16]));
		for( String bad : new String[] {"10.0.0", "10.0.0.256", "host", "1::2::3", "1:2:3:4:5:6:7", "12345::", ""} )
			assertNull(bad, Misc.fromIPFormat(bad));
	}

	@Test
	public void ranges()
	{
		// A prefix clears the host bits for the low address and sets them for the high one.
		// toIPFormat with two addresses prints a prefix when the pair is aligned, otherwise
		// low-high, and a single address gives /32. Reversed, mixed-family, over-long or
		// non-numeric ranges give null.
		byte[][] r = Misc.getIPRangeFromText("192.168.1.10/24");
		assertEquals("192.168.1.0", Misc.toIPFormat(r[0]));
		assertEquals("192.168.1.255", Misc.toIPFormat(r[1]));
		assertEquals("192.168.1.0/24", Misc.toIPFormat(r[0], r[1]));
		r = Misc.getIPRangeFromText("10.0.0.5-10.0.1.7");
		assertEquals("10.0.0.5-10.0.1.7", Misc.toIPFormat(r[0], r[1]));
		r = Misc.getIPRangeFromText("fe80::/10");
		assertEquals("febf:ffff:ffff:ffff:ffff:ffff:ffff:ffff", Misc.toIPFormat(r[1]));
		assertEquals("10.1.1.1/32", Misc.toIPFormat(Misc.getIPRangeFromText("10.1.1.1")[0], Misc.getIPRangeFromText("10.1.1.1")[1]));
		for( String bad : new String[] {"10.0.1.7-10.0.0.5", "10.0.0.1-::1", "10.0.0.0/33", "10.0.0.0/x", "10.0.0.x"} )
			assertNull(bad, Misc.getIPRangeFromText(bad));
	}
}
