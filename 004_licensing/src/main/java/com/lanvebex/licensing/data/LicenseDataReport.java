package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * An enrolled license as the server reports it: the license, its status and when it was
 * enrolled. The client may attach the server it came from.
 */
public class LicenseDataReport implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final CATLicenseData licenseData;
	private byte status;
	private final long enrollDate;
	private transient Object server;

	public LicenseDataReport(CATLicenseData licenseData, byte status, long enrollDate)
	{
		this.licenseData = licenseData;
		this.status = status;
		this.enrollDate = enrollDate;
	}

	public CATLicenseData getLicenseData()
	{
		return licenseData;
	}

	/** 0 Expired, 1 Available, 2 ForFuture, 3 Invalid, 4 Active. */
	public byte getStatus()
	{
		return status;
	}

	public void setStatus(byte status)
	{
		this.status = status;
	}

	/** Milliseconds since the epoch, 0 when unknown. */
	public long getEnrollDate()
	{
		return enrollDate;
	}

	/** The connection this report came from, set by the client; not transmitted. */
	public Object getServer()
	{
		return server;
	}

	public void setServer(Object server)
	{
		this.server = server;
	}
}
