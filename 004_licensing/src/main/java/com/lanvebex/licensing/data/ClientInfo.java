package com.lanvebex.licensing.data;

import java.io.Serializable;

/**
 * The client side of a license usage: who (internal id, user), where (host, address) and which
 * process. The process name may carry an encoded OfflineInfo instead.
 */
public class ClientInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String internalId;
	private final long processId;
	private final String hostName;
	private final String userName;
	private String processName;
	private final byte[] clientIP;

	/**
	 * @param internalId consolidation key of the client
	 * @param processId native process id, 0 when unknown
	 * @param clientIP address bytes, null when unknown
	 */
	public ClientInfo(String internalId, long processId, String hostName, String userName, String processName, byte[] clientIP)
	{
		this.internalId = internalId;
		this.processId = processId;
		this.hostName = hostName;
		this.userName = userName;
		this.processName = processName;
		this.clientIP = clientIP;
	}

	public String getInternalId()
	{
		return internalId;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getProcessName()
	{
		return processName;
	}

	public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	public byte[] getClientIP()
	{
		return clientIP;
	}
}
