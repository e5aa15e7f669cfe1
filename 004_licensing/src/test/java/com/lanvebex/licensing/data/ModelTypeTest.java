/*
 * Checks that every ModelType has a one-bit mask not shared with any other constant. Each constant
 * must be written as a single byte, read back as the same constant, and be found in modelTypes at
 * its ordinal. A byte one past the last ordinal must make readFrom throw IOException.
 */
package com.lanvebex.licensing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ModelTypeTest
{
	@Test
	public void maskAndBinaryForm() throws IOException
	{
		int all = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for( ModelType m : ModelType.values() )
		{
			assertEquals(1, Integer.bitCount(m.getMask()));
			assertEquals(0, all & m.getMask());
			all |= m.getMask();
			m.writeTo(out);
			assertSame(m, ModelType.modelTypes[m.ordinal()]);
		}
		// One byte per constant, so the stream's size equals the number of constants.
		assertEquals(ModelType.values().length, bytes.size());
		// Equals the highest ordinal plus one, the first value that names no constant.
		out.writeByte(ModelType.values().length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for( ModelType m : ModelType.values() )
			assertSame(m, ModelType.readFrom(in));
		try
		{
			ModelType.readFrom(in);
			fail();
		}
		catch( IOException e )
		{
		}
		assertSame(ExtendedModelType.Token, ExtendedModelType.get(ModelType.Token));
	}
}
