package com.lanvebex.licensing.exceptions;

import java.io.IOException;

/**
 * A license file that CATLicenseDataParser cannot read; the message tells why.
 */
public class LicenseParsingException extends IOException
{
	private static final long serialVersionUID = 1L;

	public LicenseParsingException(String message)
	{
		super(message);
	}
}
