/*
 * Wraps a byte array as a DataInput that can be serialised. Only the array is written, and the
 * stream that reads it is built on the first read, so reading starts at byte 0 after
 * deserialisation. Every DataInput method delegates to that one stream, so all reads share one
 * position and consume bytes in the order they are called.
 */
package com.lanvebex.licensing.admin.transport;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Bytes that a server sends as the DataInput argument of a helper call (e.g. a month of usage
 * statistics for ILicenseUsageMonthDecoder.decode): read where the call is made.
 */
public final class SentDataInput implements DataInput, Serializable {
	private static final long serialVersionUID = 1L;
	private final byte[] data;
	/**
	 * Transient, so it is not serialised: it is null after deserialisation and is rebuilt by in().
	 */
	private transient DataInputStream in;

	public SentDataInput(byte[] data) {
		// The array is kept as given, not copied.
		this.data = data;
	}

	/**
	 * Builds the stream on the first call and returns that same stream on later calls, so the read
	 * position carries over from one call to the next.
	 */
	private DataInputStream in() {
		if (in == null)
			in = new DataInputStream(new ByteArrayInputStream(data));
		return in;
	}

	/**
	 * As with DataInputStream, this throws EOFException when fewer than b.length bytes remain.
	 */
	public void readFully(byte[] b) throws IOException { in().readFully(b); }
	public void readFully(byte[] b, int off, int len) throws IOException { in().readFully(b, off, len); }
	public int skipBytes(int n) throws IOException { return in().skipBytes(n); }
	public boolean readBoolean() throws IOException { return in().readBoolean(); }
	public byte readByte() throws IOException { return in().readByte(); }
	public int readUnsignedByte() throws IOException { return in().readUnsignedByte(); }
	public short readShort() throws IOException { return in().readShort(); }
	public int readUnsignedShort() throws IOException { return in().readUnsignedShort(); }
	public char readChar() throws IOException { return in().readChar(); }
	public int readInt() throws IOException { return in().readInt(); }
	public long readLong() throws IOException { return in().readLong(); }
	public float readFloat() throws IOException { return in().readFloat(); }
	public double readDouble() throws IOException { return in().readDouble(); }
	/**
	 * DataInputStream.readLine is deprecated, but DataInput requires this method, so the call
	 * stays and the warning is suppressed.
	 */
	@SuppressWarnings("deprecation")
	public String readLine() throws IOException { return in().readLine(); }
	public String readUTF() throws IOException { return in().readUTF(); }
}
