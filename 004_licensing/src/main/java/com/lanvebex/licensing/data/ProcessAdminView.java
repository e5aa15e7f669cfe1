/*
 * Immutable record of one process in the usage report, with a binary round trip. readFrom reads
 * the four fields in the order writeTo writes them. Neither method handles the tag byte.
 */
package com.lanvebex.licensing.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A process holding a license in the usage report. Binary record (tag 'P'): host name, user
 * name, process name (UTF each), granted date (long).
 */
public class ProcessAdminView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String hostName;
	private final String userName;
	private final String processName;
	private final long grantedDate;

	public ProcessAdminView(String hostName, String userName, String processName, long grantedDate)
	{
		this.hostName = hostName;
		this.userName = userName;
		this.processName = processName;
		this.grantedDate = grantedDate;
	}

	public static ProcessAdminView readFrom(DataInput in) throws IOException
	{
		// The strings are read into locals in stream order. The long is read last, as the final
		// constructor argument, matching writeTo.
		String host = in.readUTF();
		String user = in.readUTF();
		String process = in.readUTF();
		return new ProcessAdminView(host, user, process, in.readLong());
	}

	public void writeTo(DataOutput out) throws IOException
	{
		// writeUTF throws on a null string, so all three names must be non-null when written.
		out.writeUTF(hostName);
		out.writeUTF(userName);
		out.writeUTF(processName);
		out.writeLong(grantedDate);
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

	public long getGrantedDate()
	{
		return grantedDate;
	}
}
