/*
 * Declares one host entry as the admin UI sees it: the ServerConnection it holds and the details
 * read from that server, the host name and port, computer name and id, a failover id, a proxy user
 * name, a comment, and selection, cloud and entered-name flags. serialize returns the entry as a
 * String. executeTask hands an IConnectionTask to the implementation and reports a boolean result.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.data.ComputerId;
import com.lanvebex.licensing.data.UID;

/**
 * This interface gives access to HostConnection data and methods.
 */
public interface IHostConnection {

  public ServerConnection getServerConnection();

  public void setServerConnection(ServerConnection con);

  public String getServerGenerationDate();

  public String getServerVersion();

  public String getServerOSName();

  public int getStatus(int i);

  public String getHostName();

  public void setHostName(String host);

  public int getHostPort();

  public void setHostPort(int port);

  public String getComputerName();

  public ComputerId getComputerId();

  public void setComputerName(String name);

  public void setComputerId(ComputerId id);

  public UID getFailoverId();

  public void setFailoverId(UID id);

  public String getProxyUserName();

  public void setProxyUserName(String value);

  public boolean isSelected();

  public void setSelected(boolean value);

  public String serialize();

  public void setHostNameEntered(boolean hostNameEntered);

  public boolean isHostNameEntered();

  public void setComment(String text);

  public String getComment();

  public void setCloud(boolean value);

  public boolean isCloud();

  public boolean isFullAccess();

  public boolean executeTask(IConnectionTask task);
}
