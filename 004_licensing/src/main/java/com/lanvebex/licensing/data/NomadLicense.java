package com.lanvebex.licensing.data;

/**
 * A license extracted from a server for nomad use; getProvider() is the "host:port" of the server
 * it comes from.
 */
public class NomadLicense extends CATLicenseData
{
	private static final long serialVersionUID = 1L;

	private final String provider;

	public NomadLicense(CATLicenseData license, String provider)
	{
		super(license);
		this.provider = provider;
	}

	public String getProvider()
	{
		return provider;
	}
}
