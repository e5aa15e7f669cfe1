package com.lanvebex.licensing.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One client's use of one license, with the processes (and offline extractions) behind it.
 */
public class ClientInfoUsage implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** A process holding the license since grantedAt. */
	public static class Proc implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final long grantedAt;
		private final ClientInfo clientInfo;

		public Proc(long grantedAt, ClientInfo clientInfo)
		{
			this.grantedAt = grantedAt;
			this.clientInfo = clientInfo;
		}

		public long getGrantedAt()
		{
			return grantedAt;
		}

		public ClientInfo getClientInfo()
		{
			return clientInfo;
		}
	}

	private final ClientInfo clientInfo;
	private final CATLicenseData license;
	private final int inUse;
	private final int retentionTime;
	private final long grantedSince;
	private final long lastUsed;
	private final int quantity;
	private final int casualTime;
	private final boolean casualInExcess;
	private UID authorizationId;
	private final List<Proc> procs = new ArrayList<Proc>();

	/**
	 * @param inUse how much of the license is in use overall
	 * @param quantity how much of it this client holds
	 */
	public ClientInfoUsage(ClientInfo clientInfo, CATLicenseData license, int inUse, int retentionTime, long grantedSince, long lastUsed,
			int quantity, int casualTime, boolean casualInExcess)
	{
		this.clientInfo = clientInfo;
		this.license = license;
		this.inUse = inUse;
		this.retentionTime = retentionTime;
		this.grantedSince = grantedSince;
		this.lastUsed = lastUsed;
		this.quantity = quantity;
		this.casualTime = casualTime;
		this.casualInExcess = casualInExcess;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public CATLicenseData getLicense()
	{
		return license;
	}

	public int getInUse()
	{
		return inUse;
	}

	public int getRetentionTime()
	{
		return retentionTime;
	}

	public long getGrantedSince()
	{
		return grantedSince;
	}

	public long getLastUsed()
	{
		return lastUsed;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public int getCasualTime()
	{
		return casualTime;
	}

	public boolean isCasualInExcess()
	{
		return casualInExcess;
	}

	/** The authorization (token) the license was granted through, null or nullUID for none. */
	public UID getAuthorizationId()
	{
		return authorizationId;
	}

	public void setAuthorizationId(UID authorizationId)
	{
		this.authorizationId = authorizationId;
	}

	/** The live list of processes; callers add to it. */
	public List<Proc> getProcs()
	{
		return procs;
	}
}
