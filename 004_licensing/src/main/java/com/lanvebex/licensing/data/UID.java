package com.lanvebex.licensing.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A 128-bit identifier (editors, licenses, authorization items).
 * Text form (toString) is the 36-character form 8-4-4-4-12 hex digits, e.g.
 * 5E756A80-1C80-478D-B83A-1D5913677621. The product id form (toProductId) is the same value in
 * base 36, 25 digits in five groups of five joined by '-', 29 characters.
 * fromString accepts both. The all-zero value is always the nullUID instance.
 */
public final class UID implements Comparable<UID>, Serializable
{
	private static final long serialVersionUID = 1L;
	private static final BigInteger MAX = BigInteger.ONE.shiftLeft(128);
	private static final ConcurrentHashMap<UID, UID> pool = new ConcurrentHashMap<UID, UID>();

	public static final UID nullUID = new UID(0L, 0L);

	private final long high;
	private final long low;

	private UID(long high, long low)
	{
		this.high = high;
		this.low = low;
	}

	private static UID of(long high, long low)
	{
		return (high == 0L && low == 0L) ? nullUID : new UID(high, low);
	}

	/** A new random id. */
	public static UID generateUID()
	{
		UUID u = UUID.randomUUID();
		return of(u.getMostSignificantBits(), u.getLeastSignificantBits());
	}

	/**
	 * Parses the 36-character text form or the 29-character product id form.
	 * @throws IllegalArgumentException on any other text
	 */
	public static UID fromString(String text)
	{
		if( text.length() == 36 )
		{
			for( int i = 0; i < 36; i++ )
			{
				char c = text.charAt(i);
				boolean dash = i == 8 || i == 13 || i == 18 || i == 23;
				if( dash ? c != '-' : Character.digit(c, 16) < 0 )
					throw new IllegalArgumentException("invalid UID: " + text);
			}
			String hex = text.replace("-", "");
			return of(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
		}
		if( text.length() == 29 )
		{
			for( int i = 0; i < 29; i++ )
			{
				char c = text.charAt(i);
				boolean dash = i % 6 == 5;
				if( dash ? c != '-' : Character.digit(c, 36) < 0 )
					throw new IllegalArgumentException("invalid product id: " + text);
			}
			BigInteger v = new BigInteger(text.replace("-", ""), 36);
			if( v.compareTo(MAX) >= 0 )
				throw new IllegalArgumentException("product id out of range: " + text);
			return of(v.shiftRight(64).longValue(), v.longValue());
		}
		throw new IllegalArgumentException("invalid UID: " + text);
	}

	/** Reads the 16 bytes written by writeTo. */
	public static UID readFrom(DataInput in) throws IOException
	{
		long high = in.readLong();
		return of(high, in.readLong());
	}

	/** Like readFrom, but equal ids read this way are the same object. */
	public static UID readFromAndPool(DataInput in) throws IOException
	{
		UID uid = readFrom(in);
		UID pooled = pool.putIfAbsent(uid, uid);
		return pooled == null ? uid : pooled;
	}

	/** Writes the 16 bytes of the id, high half first. */
	public void writeTo(DataOutput out) throws IOException
	{
		out.writeLong(high);
		out.writeLong(low);
	}

	/** The 29-character product id, e.g. 00000-00000-00000-00000-0000Z. */
	public String toProductId()
	{
		BigInteger v = new BigInteger(1, toBytes());
		String digits = v.toString(36).toUpperCase();
		StringBuilder sb = new StringBuilder(29);
		for( int i = digits.length(); i < 25; i++ )
			sb.append('0');
		sb.append(digits);
		for( int i = 20; i > 0; i -= 5 )
			sb.insert(i, '-');
		return sb.toString();
	}

	private byte[] toBytes()
	{
		byte[] b = new byte[16];
		for( int i = 0; i < 8; i++ )
		{
			b[i] = (byte) (high >>> (56 - 8 * i));
			b[i + 8] = (byte) (low >>> (56 - 8 * i));
		}
		return b;
	}

	@Override
	public String toString()
	{
		return new UUID(high, low).toString().toUpperCase();
	}

	@Override
	public int compareTo(UID o)
	{
		int c = Long.compareUnsigned(high, o.high);
		return c != 0 ? c : Long.compareUnsigned(low, o.low);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof UID && ((UID) o).high == high && ((UID) o).low == low;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(high) * 31 + Long.hashCode(low);
	}

	/** Keeps nullUID unique after deserialisation. */
	private Object readResolve()
	{
		return of(high, low);
	}
}
