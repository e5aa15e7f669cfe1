/*
 * Holds a server's configuration: a fixed identity (computer name and id, set only by the
 * constructor) plus mutable settings. The cluster tables have three slots addressed by member
 * number 1 to 3, and the accessors subtract one, so member 0 or 4 throws
 * ArrayIndexOutOfBoundsException. clone and the two array getters copy the arrays, so a clone or a
 * caller cannot change this instance's tables through them.
 */
package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * The configuration of a license server. Cluster members (failover mode) are numbered 1 to 3.
 */
public class ServerParametersStruct implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String computerName;
	private final long computerID;
	private int licensingPort;
	private int adminPort;
	private int failoverPort;
	private boolean failoverMode;
	/**
	 * Starts as three empty names and three zero ids. The length 3 is what limits member numbers.
	 */
	private String[] clusterNames = {"", "", ""};
	private long[] clusterIDs = new long[3];
	private byte enableRemoteAdmin;
	private boolean enableLicenseStats;
	private long retentionPeriod;
	private boolean disableOffline;
	private String adminRWCredentials = "";
	private String adminROCredentials = "";

	public ServerParametersStruct(String computerName, long computerID)
	{
		this.computerName = computerName;
		this.computerID = computerID;
	}

	/** A copy whose cluster tables are independent of this one's. */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly, so without these two array clones the copy would
		// share this instance's cluster tables. The strings are immutable and need no copy.
		ServerParametersStruct c = (ServerParametersStruct) super.clone();
		c.clusterNames = clusterNames.clone();
		c.clusterIDs = clusterIDs.clone();
		return c;
	}

	public String getComputerName()
	{
		return computerName;
	}

	public long getComputerID()
	{
		return computerID;
	}

	public int getLicensingPort()
	{
		return licensingPort;
	}

	public void setLicensingPort(int licensingPort)
	{
		this.licensingPort = licensingPort;
	}

	public int getAdminPort()
	{
		return adminPort;
	}

	public void setAdminPort(int adminPort)
	{
		this.adminPort = adminPort;
	}

	public int getFailoverPort()
	{
		return failoverPort;
	}

	public void setFailoverPort(int failoverPort)
	{
		this.failoverPort = failoverPort;
	}

	public boolean isFailoverMode()
	{
		return failoverMode;
	}

	public void setFailoverMode(boolean failoverMode)
	{
		this.failoverMode = failoverMode;
	}

	/** @param member 1 to 3 */
	public String getClusterName(int member)
	{
		// Member 1 reads index 0 and member 3 reads index 2.
		return clusterNames[member - 1];
	}

	/** @param member 1 to 3 */
	public void setClusterName(int member, String name)
	{
		clusterNames[member - 1] = name;
	}

	/** @param member 1 to 3 */
	public long getClusterID(int member)
	{
		return clusterIDs[member - 1];
	}

	/** @param member 1 to 3 */
	public void setClusterID(int member, long id)
	{
		clusterIDs[member - 1] = id;
	}

	/** The names of members 1 to 3. */
	public String[] getClusterNames()
	{
		// Returns a copy, so writing into it leaves this instance unchanged; use setClusterName to
		// change a name.
		return clusterNames.clone();
	}

	/** The target ids of members 1 to 3. */
	public long[] getClusterIDs()
	{
		// Returns a copy as well; use setClusterID to change an id.
		return clusterIDs.clone();
	}

	/** 0, 1 or 2. */
	public byte getEnableRemoteAdmin()
	{
		return enableRemoteAdmin;
	}

	public void setEnableRemoteAdmin(byte enableRemoteAdmin)
	{
		this.enableRemoteAdmin = enableRemoteAdmin;
	}

	public boolean isEnableLicenseStats()
	{
		return enableLicenseStats;
	}

	public void setEnableLicenseStats(boolean enableLicenseStats)
	{
		this.enableLicenseStats = enableLicenseStats;
	}

	/** Log retention period; 0 or less means no automatic recycling. */
	public long getRetentionPeriod()
	{
		return retentionPeriod;
	}

	public void setRetentionPeriod(long retentionPeriod)
	{
		this.retentionPeriod = retentionPeriod;
	}

	public boolean isDisableOffline()
	{
		return disableOffline;
	}

	public void setDisableOffline(boolean disableOffline)
	{
		this.disableOffline = disableOffline;
	}

	/** Encoded read-write admin password, empty when none. */
	public String getAdminRWCredentials()
	{
		return adminRWCredentials;
	}

	public void setAdminRWCredentials(String adminRWCredentials)
	{
		this.adminRWCredentials = adminRWCredentials;
	}

	/** Encoded read-only admin password, empty when none. */
	public String getAdminROCredentials()
	{
		return adminROCredentials;
	}

	public void setAdminROCredentials(String adminROCredentials)
	{
		this.adminROCredentials = adminROCredentials;
	}
}
