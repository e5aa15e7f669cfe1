package com.lanvebex.licensing.util;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.exceptions.LicenseParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads license files (LICENSE-FILE-FORMAT.md): a clear text of Key=Value lines in
 * java.util.Properties syntax (ISO-8859-1, \\uXXXX escapes), ended by a block separator
 * (CATLicenseData.BLOCKSEPARATOR_2_1, else BLOCKSEPARATOR_2_0), then the rest of the file, which is
 * not read here.
 */
public final class CATLicenseDataParser
{
	private static final CATLicenseDataParser instance = new CATLicenseDataParser();

	private CATLicenseDataParser()
	{
	}

	public static CATLicenseDataParser getInstance()
	{
		return instance;
	}

	/** Reads a license file, which must hold a block separator. */
	public CATLicenseData parse(byte[] data) throws LicenseParsingException
	{
		return parse(data, true);
	}

	/**
	 * Reads a license file.
	 * @param needSeparator true to refuse a file without block separator; false to read such a
	 *        file whole as clear text
	 * @throws LicenseParsingException when the file is no license file
	 */
	public CATLicenseData parse(byte[] data, boolean needSeparator) throws LicenseParsingException
	{
		if( data == null )
			throw new LicenseParsingException("no license data");
		int end = indexOf(data, CATLicenseData.BLOCKSEPARATOR_2_1);
		if( end == -1 )
			end = indexOf(data, CATLicenseData.BLOCKSEPARATOR_2_0);
		if( end == -1 )
		{
			if( needSeparator )
				throw new LicenseParsingException("no block separator");
			end = data.length;
		}
		// Properties.load calls put for each pair in file order; keep that order.
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		Properties reader = new Properties()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized Object put(Object key, Object value)
			{
				fields.put((String) key, (String) value);
				return super.put(key, value);
			}
		};
		try
		{
			reader.load(new ByteArrayInputStream(data, 0, end));
			return new CATLicenseData(fields, data);
		}
		catch( IOException | RuntimeException x )
		{
			throw new LicenseParsingException("invalid license: " + x.getMessage());
		}
	}

	private static int indexOf(byte[] data, byte[] marker)
	{
		outer:
		for( int i = 0; i + marker.length <= data.length; i++ )
		{
			for( int j = 0; j < marker.length; j++ )
				if( data[i + j] != marker[j] )
					continue outer;
			return i;
		}
		return -1;
	}
}
