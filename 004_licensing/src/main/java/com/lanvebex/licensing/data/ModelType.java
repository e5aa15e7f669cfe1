package com.lanvebex.licensing.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * License model. Binary form: one byte holding the ordinal; mask: one bit per model.
 */
public enum ModelType
{
	ConcurrentUser, NamedUser, Token, Site, Credit;

	/** The constants indexed by ordinal, as stored in binary form. */
	public static final ModelType[] modelTypes = values();

	/** The bit of this model, 1 << ordinal. */
	public int getMask()
	{
		return 1 << ordinal();
	}

	/** Writes the ordinal as one byte. */
	public void writeTo(DataOutput out) throws IOException
	{
		out.writeByte(ordinal());
	}

	/**
	 * Reads a model written by writeTo.
	 * @throws IOException when the byte is no model
	 */
	public static ModelType readFrom(DataInput in) throws IOException
	{
		int b = in.readByte();
		if( b < 0 || b >= modelTypes.length )
			throw new IOException("invalid model type " + b);
		return modelTypes[b];
	}
}
