/*
 * Declares the operations a host connection proxy forwards to its handler: server details for
 * display, connection parameters, user-facing flags and a one-line persisted form.
 * DSLSConnection.invoke dispatches to the handler exactly the methods declared here and on Object.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.UID;

public interface IHostConnection {

	ServerConnection getServerConnection();
	void setServerConnection(final ServerConnection serverConnection);
	
	String getServerGenerationDate();
	String getServerVersion();
	String getServerOSName();
	/**
	 * category selects which of the three returned slots holds the connected flag.
	 */
	boolean[] getStatus(final int category);
	
	String getHostName();
	void setHostName(String name);
	
	int getHostPort();
	void setHostPort(int port);
	
	String getComputerName();
	long getComputerId();
	
	void setComputerName(final String computerName);
	void setComputerId(final long computerId);
	
	UID getFailoverId();
	void setFailoverId(UID failoverUID);
	
	String getProxyUserName();
	void setProxyUserName(final String userName);
	
	boolean isSelected();
	void setSelected(final boolean selected);
	
	String serialize();
	
	void setHostNameEntered(final boolean hostNameEntered);
	boolean isHostNameEntered();
	
	void setComment(String comment);
	String getComment();
	
	void setCloud(boolean cloud);
	boolean isCloud();
}
