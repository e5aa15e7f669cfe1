/*
 * Checks the two text forms of UID, hyphenated hex and the five-group product id, and the
 * rejection of malformed text. It also checks the 16-byte binary form with its pooled reads, and
 * the order compareTo gives.
 */
package com.lanvebex.licensing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class UIDTest
{
	@Test
	public void textForms()
	{
		UID id = UID.fromString("5e756a80-1c80-478d-b83a-1d5913677621");
		// Lower-case hex is accepted on input, and toString prints upper case.
		assertEquals("5E756A80-1C80-478D-B83A-1D5913677621", id.toString());
		String product = id.toProductId();
		// A product id is five groups of five digits or capitals. It parses back to an equal UID
		// with the same hash.
		assertTrue(product, product.matches("[0-9A-Z]{5}(-[0-9A-Z]{5}){4}"));
		assertEquals(id, UID.fromString(product));
		assertEquals(id.hashCode(), UID.fromString(product).hashCode());
		assertEquals("00000-00000-00000-00000-0000Z", UID.fromString("00000000-0000-0000-0000-000000000023").toProductId());
		assertEquals("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF", UID.fromString("F5LXX-1ZZ5P-NORYN-QGLHZ-MSP33").toString());
		assertSame(UID.nullUID, UID.fromString("00000-00000-00000-00000-00000"));
		assertSame(UID.nullUID, UID.fromString("00000000-0000-0000-0000-000000000000"));
		UID g = UID.generateUID();
		assertEquals(g, UID.fromString(g.toString()));
	}

	@Test
	public void badText()
	{
		// Rejected inputs: empty, one hex digit short, a wrong separator, a non-hex letter, a
		// character outside the product alphabet, a wrong separator in product form, and two
		// well-shaped product ids.
		for( String bad : new String[] {"", "5E756A80-1C80-478D-B83A-1D591367762", "5E756A80+1C80-478D-B83A-1D5913677621",
				"5E756A80-1C80-478D-B83A-1D591367762G", "00000-00000-00000-00000-0000_", "00000_00000-00000-00000-00000",
				"F5LXX-1ZZ5P-NORYN-QGLHZ-MSP34", "ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ"} )
			try
			{
				UID.fromString(bad);
				fail(bad);
			}
			catch( IllegalArgumentException e )
			{
			}
	}

	@Test
	public void binaryForm() throws IOException
	{
		UID a = UID.fromString("5E756A80-1C80-478D-B83A-1D5913677621");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		a.writeTo(out);
		a.writeTo(out);
		UID.nullUID.writeTo(out);
		// Three UIDs in 48 bytes is 16 bytes each, nullUID included.
		assertEquals(48, bytes.size());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// The first pooled read returns an instance equal to the written UID but distinct from it.
		// The second, equal read returns that same pooled instance.
		UID r1 = UID.readFromAndPool(in);
		UID r2 = UID.readFromAndPool(in);
		assertEquals(a, r1);
		assertNotSame(a, r1);
		assertSame(r1, r2);
		assertSame(UID.nullUID, UID.readFrom(in));
	}

	@Test
	public void ordering()
	{
		// The expected order shows that comparison is unsigned. lowTop, with the top bit of its
		// low half set, still sorts below high, whose high half is 1, so the high half decides
		// first. top, with the top bit of its high half set, sorts last.
		UID zero = UID.nullUID;
		UID small = UID.fromString("00000000-0000-0000-0000-0000000000FF");
		UID lowTop = UID.fromString("00000000-0000-0000-8000-000000000000");
		UID high = UID.fromString("00000000-0000-0001-0000-000000000000");
		UID top = UID.fromString("80000000-0000-0000-0000-000000000000");
		UID[] sorted = {zero, small, lowTop, high, top};
		for( int i = 0; i < sorted.length; i++ )
			for( int j = 0; j < sorted.length; j++ )
				assertEquals(i + "," + j, Integer.signum(Integer.compare(i, j)), Integer.signum(sorted[i].compareTo(sorted[j])));
		// For these two ids the product forms compare in the same order as the values.
		assertTrue(small.toProductId().compareTo(top.toProductId()) < 0);
	}
}
