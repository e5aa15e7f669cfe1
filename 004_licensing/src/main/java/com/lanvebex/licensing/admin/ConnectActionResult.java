package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.util.Misc;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Contains the result of the connection to a server.
 */
public class ConnectActionResult
{
	/**
	 * Builds the localized summary. The template depends on failover mode and on whether the
	 * transport has a generation date. Response and transport are used without null checks, so
	 * both must be non-null.
	 */
	@Override
	public String toString()
	{
		// Clock, uptime and OS values go to standard output only when tracing is on; they are not
		// part of the returned text.
		if (CommandLineParser.tracing)
			System.out.println("" + response.getServerClock() + " " + response.getClockAgreement() + " " + response.getUptime() + " " + response.getOSArch()
					+ " " + response.getOSVersion());
		String activationStatus = isReady() ? AdminAction.yesText : AdminAction.noText;
		boolean failoverMode = isFailoverMode();
		if (failoverMode)
		{
			String[] clusterNames = {
					getClusterName1(),
					getClusterName2(),
					getClusterName3()};
			String clusterNamesStr = clusterNames[0] + " " + clusterNames[1] + " " + clusterNames[2];
			String[] clusterIDs = {
					getClusterID1(),
					getClusterID2(),
					getClusterID3()};
			String clusterIDsStr = clusterIDs[0] + " " + clusterIDs[1] + " " + clusterIDs[2];
			String targetID = getTargetID();
			long uptime = getUptime();
			long genDate = transport.getGenerationDate();
			// A generation date of 0 selects the template without a date; otherwise the date is
			// formatted for the default locale.
			if (genDate == 0)
				return getNls("ServerResponse.Failover.Text", getVersion(), getRelease(), getServicePack(), activationStatus, clusterNamesStr, clusterIDsStr);
			else
			{
				String statusStr = getNls("ServerResponse.Operational.Text");
				if (!isFailoverFullConnected())
				{
					// Only the low two status bits matter here. 3 was ruled out above, so the
					// value is 0, 1 or 2.
					int serverStatus = response.getStatus() & 3;
					if (serverStatus == 0)
						statusStr = getNls("ServerResponse.NotOperational.Text");
					else
					{
						// Finds this server among the three members: by name in cloud, otherwise
						// by ID. Both IDs go through the same formatting, so they can compare
						// equal. If the server is not found, the index is -1.
						int j = response.isInCloud() ? Arrays.asList(clusterNames).indexOf(getComputerName()) : Arrays.asList(clusterIDs).indexOf(getComputerID());
						// Picks the disconnected member from this server's index j. Status 1 gives
						// index 1 when j is 2 and index 2 otherwise; status 2 gives index 1 when j
						// is 0 and index 0 otherwise. Example: status 1 with j 0 names the third
						// member.
						String disconnectedName = clusterNames[serverStatus == 1 ? j == 2 ? 1 : 2 : j == 0 ? 1 : 0];
						statusStr = getNls("ServerResponse.PartiallyOperational.Text", disconnectedName);
					}
				}
				return getNls("ServerResponse.Failover1.Text", getVersion(), getRelease(), getServicePack(), DateFormat.getDateTimeInstance().format(new Date(
						genDate)), activationStatus, statusStr, clusterNamesStr, clusterIDsStr);
			}
		}
		else
		{
			String computerName = getComputerName();
			String computerID = getComputerID();
			long genDate = transport.getGenerationDate();
			if (genDate == 0)
				return getNls("ServerResponse.Standalone.Text", getVersion(), getRelease(), getServicePack(), activationStatus, computerName, computerID);
			return getNls("ServerResponse.Standalone1.Text", getVersion(), getRelease(), getServicePack(), DateFormat.getDateTimeInstance().format(new Date(
					genDate)), activationStatus, computerName, computerID);
		}
	}

	/**
	 * @return target ID
	 */
	public String getTargetID()
	{
		return Misc.formatTargetId(response.getTargetID());
	}

	/**
	 * @return server version
	 */
	public int getVersion()
	{
		return response.getVersion();
	}

	/**
	 * @return server release
	 */
	public int getRelease()
	{
		return response.getRelease();
	}

	/**
	 * @return service pack
	 */
	public int getServicePack()
	{
		return response.getServicePack();
	}

	/**
	 * @return server name
	 */
	public String getComputerName()
	{
		return response.getComputerName();
	}

	/**
	 * @return server ID
	 */
	public String getComputerID()
	{
		return Misc.formatTargetId(response.getComputerID());
	}

	/**
	 * @return true if the server is in a HA failover environment
	 */
	public boolean isFailoverMode()
	{
		return response.isFailoverMode();
	}

	/**
	 * @return name of the first cluster member
	 */
	public String getClusterName1()
	{
		return response.getClusterName1();
	}

	/**
	 * @return name of the second cluster member
	 */
	public String getClusterName2()
	{
		return response.getClusterName2();
	}

	/**
	 * @return name of the third cluster member
	 */
	public String getClusterName3()
	{
		return response.getClusterName3();
	}

	/**
	 * @return target ID of the first cluster member
	 */
	public String getClusterID1()
	{
		return Misc.formatTargetId(response.getClusterID1());
	}

	/**
	 * @return target ID of the second cluster member
	 */
	public String getClusterID2()
	{
		return Misc.formatTargetId(response.getClusterID2());
	}

	/**
	 * @return target ID of the third cluster member
	 */
	public String getClusterID3()
	{
		return Misc.formatTargetId(response.getClusterID3());
	}

	/**
	 * @return true if the server is ready to serve clients
	 */
	public boolean isReady()
	{
		// Ready when the low byte is exactly 1, or when both bits of 0xC0 are set whatever the
		// rest, e.g. 0xC1 or 0xFF. 0x80 alone is not ready.
		int serverStatus = response.getStatus() & 255;
		return serverStatus == 1 || (serverStatus & 192) == 192;
	}

	/**
	 * @return true if both cluster nodes are operational
	 */
	public boolean isFailoverFullConnected()
	{
		int statusVal = response.getStatus() & 255;
		// True only when both low bits are set: a low byte of 0x43 passes, 0x41 does not.
		return (statusVal & 3) == 3;
	}

	/**
	 * @return server uptime
	 */
	public long getUptime()
	{
		return response.getUptime();
	}

	/**
	 * @return true if a custom certificate is installed
	 */
	public boolean hasCustomCertificate()
	{
		return response.hasCustomCertificate();
	}

	/**
	 * @return true if the server is in cloud
	 */
	public boolean isInCloud()
	{
		return response.isInCloud();
	}

	private final String nlsPrefix;
	private final IConnect response;
	private final IAdminTransport transport;

	public ConnectActionResult(final String nlsPrefix, final IConnect response, final IAdminTransport transport)
	{
		this.nlsPrefix = nlsPrefix;
		this.response = response;
		this.transport = transport;
	}

	/**
	 * The key is prefixed with this result's prefix, e.g. prefix P and id
	 * ServerResponse.Failover.Text look up P.ServerResponse.Failover.Text.
	 */
	private String getNls(final String id, Object... args)
	{
		return AdminConsole.getNls(nlsPrefix + "." + id, args);
	}
}
