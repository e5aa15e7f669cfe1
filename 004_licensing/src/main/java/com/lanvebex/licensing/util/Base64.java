package com.lanvebex.licensing.util;

/**
 * Base64 text (RFC 4648 alphabet, with padding) of byte arrays.
 */
public final class Base64
{
	private Base64()
	{
	}

	/** Decodes Base64 text; line breaks in it are skipped. */
	public static byte[] decode(String text)
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	/**
	 * Encodes bytes as Base64 text.
	 * @param lineBreaks true to break the text into lines of 76 characters (CRLF), as in MIME
	 */
	public static String encodeToString(byte[] data, boolean lineBreaks)
	{
		return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
	}
}
