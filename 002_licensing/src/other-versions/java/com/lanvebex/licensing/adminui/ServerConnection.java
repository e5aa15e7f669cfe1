/*
 * Manages one entry of the admin UI's server list. An entry holds one host, or exactly three hosts
 * in failover mode. Connect and get-config responses from a host go to processConfiguration. It
 * compares the cluster the server reports with the hosts held here and reshapes the entry to
 * match. To do this it dissolves other entries in the shared server collection, which it reaches
 * through the static AdminMain, then reuses or creates hosts and stamps them with a fresh failover
 * UID. Access, readiness and ability queries go to connected hosts. The text, icon and tool-tip
 * methods render every host and map the hosts' combined statuses through the failoverCases table.
 * setAdminMain must be called before any response is examined.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IAdminExecuteMessage;
import com.lanvebex.licensing.admin.interfaces.IAdminMessage;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.data.ComputerId;
import com.lanvebex.licensing.data.ServerParametersStruct;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

/**
 * One server entry and its hosts. An entry holds one host, or three hosts in failover mode, which are connected to a
 * ServerConnection. ComboBoxListElement implements the methods used by the combobox.
 * 
 */
public final class ServerConnection extends ComboBoxListElement<Object> implements IAdminExecuteMessage
{
  /**
   * Placeholder shown in the target id column for a host whose ComputerId equals
   * ComputerId.notDefined.
   */
  private static final String UNKNOWNCOMPUTERID = "???-????????????????";   //$NON-NLS-1$
  /**
   * Hosts in display order; index 0 is the default host. Positions 0 to 2 are the ones combined by
   * getStatus in getIcon and getToolTip. addHostConnection stops adding at three, and
   * processConfiguration replaces the whole content.
   */
  private final List<HostConnection> hostConnections = new ArrayList<>();
  private final List<ServerConnectionListener> listeners = new ArrayList<>();
  /**
   * One AdminMain shared by every entry. processConfiguration and its helpers reach the server
   * collection only through it, so it must be set before any response is examined.
   */
  private static AdminMain adminMain;
  /** the status bytes as issued by the last connect response. */
  private int status;
  /**
   * Host picked by the caller. It is kept apart from the hosts' own selected flags and is changed
   * only by setSelectedHost and clearSelectedHost.
   */
  private HostConnection selectedHost;

  public static void setAdminMain(AdminMain mainParam)
  {
    adminMain = mainParam;
  }

  /**
   * The entry's label comes from the first host's name. The host is bound back to this entry
   * before it becomes host 0.
   */
  public ServerConnection(HostConnection HostConnectionParam)
  {
    super(HostConnectionParam.getHostName(), null);
    HostConnectionParam.setServerConnection(this);
    hostConnections.add(HostConnectionParam);
  }

  public void addHostConnection(HostConnection hostConnection)
  {
    // A fourth host is dropped without notice. Two hosts are accepted, but isFailoverMode needs
    // exactly three, so with two hosts the text and icon methods treat the entry as a single host
    // 0.
    if (hostConnections.size() < 3)
    {
      hostConnection.setServerConnection(this);
      hostConnections.add(hostConnection);
    }
  }

  public boolean isFullAccess()
  {
    // True when at least one connected host has full access; false when no host is connected.
    return is((HostConnection hostConnection) -> hostConnection.isFullAccess());
  }

  public boolean isReadOnlyMode()
  {
    // Plain negation of the full-access test, so an entry with no connected host also counts as
    // read-only.
    return !is((HostConnection hostConnection) -> hostConnection.isFullAccess());
  }

  public boolean isNomad()
  {
    return is((HostConnection hostConnection) -> hostConnection.isNomad());
  }

  public boolean isInCloud()
  {
    return is((HostConnection hostConnection) -> hostConnection.isInCloud());
  }

  private boolean is(Predicate<HostConnection> method)
  {
    // The predicate is applied only to connected hosts, and the search stops at the first match.
    // With no connected host the result is false, whatever the predicate.
    return hostConnections.stream().filter(HostConnection::isConnected).anyMatch(method);
  }

  public final synchronized void addStateListener(ServerConnectionListener listener)
  {
    listeners.add(listener);
  }

  public final synchronized void removeStateListener(ServerConnectionListener listener)
  {
    listeners.remove(listener);
  }

  public void fireStateChanged()
  {
    // Notifies listeners in registration order. It iterates the live list, so a listener that adds
    // or removes listeners inside stateChanged makes the ArrayList iterator throw
    // ConcurrentModificationException.
    for (ServerConnectionListener listener : listeners)
    {
      listener.stateChanged(this);
    }
  }

  public void disconnect()
  {
    // Every host is told to disconnect, connected or not. No listener is notified here.
    hostConnections.forEach(HostConnection::disconnect);
  }

  public final boolean isConnected()
  {
    // True as soon as any one host is connected, so a failover entry with two hosts down still
    // counts as connected.
    return hostConnections.stream().anyMatch(HostConnection::isConnected);
  }

  public final boolean isFailoverMode()
  {
    return hostConnections.size() == 3;
  }

  public final boolean isReady()
  {
    // Both bits must test true. With status 1 both pass, so such an entry counts as ready.
    return hasLicensingPort() && hasLicense();
  }

  public final boolean hasLicensingPort()
  {
    return testStatusByte(128);
  }

  public final boolean hasLicense()
  {
    return testStatusByte(64);
  }

  public final boolean canChangeServerType()
  {
    return testStatusByte(32);
  }

  /**
   * Reads a bit of the status stored by examineConnectResponse; 128 is the licensing port, 64 the
   * license and 32 the server type change. Until a connect response arrives the status is 0, and
   * only the exact value 1 skips the bit test.
   */
  private final boolean testStatusByte(int bit)
  {
    // a status of 1 carries no information: everything is then assumed available
    boolean ok = true;
    if (this.status != 1)
    {
      ok = Misc.bitsSet(this.status, bit);
    }
    return ok;
  }

  public final boolean isSelected()
  {
    // not considered relevant in behavior: if one is selected, the other(s) are.
    return hostConnections.stream().anyMatch(HostConnection::isSelected);
  }

  public final void setAdminPort(int port)
  {
    // ensure that an actual disconnection is performed before port change.
    for (HostConnection hostConnection : hostConnections)
    {
      hostConnection.disconnect();
      hostConnection.setAdminPort(port);
    }
    // One notification after all hosts have been switched, not one per host.
    fireStateChanged();
  }

  public final void setSelected(boolean selected)
  {
    // enforce valuation on all hosts.
    for (HostConnection hostConnection : hostConnections)
    {
      hostConnection.setSelected(selected);
    }
    // Listeners are told once, after every host carries the new flag.
    fireStateChanged();
  }

  /**
   * Appends one host's cell for a column: 0 host name, 1 target id, 2 server version, 3 generation
   * date, 4 OS name, 5 comment. A connected host's text is wrapped in <B> tags. Empty strings
   * become &nbsp; so each host keeps a visible line. Any other column number adds only the bold
   * tags, if any.
   */
  private final static void append(StringJoiner sj, HostConnection hostConnection, int column, boolean withUnselected)
  {
    boolean active = hostConnection.isConnected();
    if (active)
    {
      sj.add("<B>"); //$NON-NLS-1$
    }
    ComputerId computerId = ComputerId.notDefined;
    switch (column)
    {
      case 0:
        sj.add(hostConnection.getHostName());
        if (withUnselected)
        {
          // Padding used by toString, which places names side by side with no other separator.
          sj.add("&nbsp;"); //$NON-NLS-1$
        }
        break;
      case 1:
        computerId = hostConnection.getComputerId();
        // A notDefined id is shown as the fixed placeholder instead of its own text.
        sj.add((computerId.equals(ComputerId.notDefined)) ? UNKNOWNCOMPUTERID : computerId.toString());
        break;
      case 2:
        String serverVersion = hostConnection.getServerVersion();
        sj.add(serverVersion.isEmpty() ? "&nbsp;" : serverVersion); //$NON-NLS-1$
        break;
      case 3:
        String generationDate = hostConnection.getServerGenerationDate();
        sj.add(generationDate.isEmpty() ? "&nbsp;" : generationDate); //$NON-NLS-1$
        break;
      case 4:
        String osName = hostConnection.getServerOSName();
        sj.add(osName.isEmpty() ? "&nbsp;" : osName); //$NON-NLS-1$
        break;
      case 5:
        String comment = hostConnection.getComment();
        sj.add(comment.isEmpty() ? "&nbsp;" : comment); //$NON-NLS-1$
        break;
    }
    if (active)
    {
      sj.add("</B>"); //$NON-NLS-1$
    }
  }

  /** Returns proper HTML text for the servers' list cell rendering purposes. All possible servers are there. */
  public final String getText()
  {
    // The delimiter is empty, so all markup is added explicitly. For failover hosts a, b, c with
    // none connected the result is <html>a<BR>&nbsp;&nbsp;&nbsp;b<BR>c</html>; a connected host
    // gets bold tags around its name.
    StringJoiner sj = new StringJoiner("", "<html>", "</html>"); //$NON-NLS-1$//$NON-NLS-2$
    append(sj, hostConnections.get(0), 0, false);
    if (isFailoverMode())
    {
      sj.add("<BR>&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
      append(sj, hostConnections.get(1), 0, false);
      sj.add("<BR>"); //$NON-NLS-1$
      append(sj, hostConnections.get(2), 0, false);
    }
    return sj.toString();
  }

  /** Returns affected HTML text for the current servers' list cell. All possible servers are there. */
  @Override
  public final String toString()
  {
    StringJoiner sj = new StringJoiner("", "<html>", "</html>"); //$NON-NLS-1$//$NON-NLS-2$
    // Unlike getText, the hosts follow each other on one line, each name followed by &nbsp;. With
    // only b connected the result is <html>a&nbsp;<B>b&nbsp;</B>c&nbsp;</html>.
    for (int i = 0, max = isFailoverMode() ? 3 : 1; i < max; i++)
    {
      append(sj, hostConnections.get(i), 0, true);
    }
    return sj.toString();
  }

  private final String getText(int column)
  {
    // using white-space:nowrap to really disable word wrap as HTML ignores regular spaces
    final String prefix = "<html><body style=\"white-space:nowrap\">", //$NON-NLS-1$
                 suffix = "</html>", //$NON-NLS-1$
                 BR = "<BR>"; //$NON-NLS-1$
    StringJoiner sj = new StringJoiner("", prefix, suffix); //$NON-NLS-1$
    // One host per line in host order. Outside failover mode only host 0 is rendered.
    append(sj, hostConnections.get(0), column, false);
    if (isFailoverMode())
    {
      // sj.add returns the joiner itself, so the <BR> lands before the host's cell.
      append(sj.add(BR), hostConnections.get(1), column, false);
      append(sj.add(BR), hostConnections.get(2), column, false);
    }
    return sj.toString();
  }

  public final String getTargetIdText()
  {
    return getText(1);
  }

  public final String getVersionText()
  {
    return getText(2);
  }

  public final String getGenerationDateText()
  {
    return getText(3);
  }

  public final String getHostOSName()
  {
    return getText(4);
  }

  public final String getComment()
  {
    return getText(5);
  }

  /** Returns first connected HostConnection. */
  public HostConnection getHostConnection()
  {
    // Hosts are tried in list order. The result is null when none is connected, and callers below
    // must handle that.
    return hostConnections.stream().filter(HostConnection::isConnected).findFirst().orElse(null);
  }

  public boolean executeTask(IConnectionTask task)
  {
    // False when no host is connected; otherwise the result of the first connected host.
    boolean done = false;
    HostConnection hostConnection = getHostConnection();
    if (hostConnection != null)
    {
      done = hostConnection.executeTask(task);
    }
    return done;
  }

  /** Get the wanted host only if the server is in failover mode and the indice is between 0 and 2. Return the first
   * host connection element otherwise. */
  public HostConnection getHostConnection(int indiceServer)
  {
    // Outside failover mode every index gives host 0. In failover mode an index outside 0 to 2
    // also falls back to host 0; for example 5 gives host 0 and 2 gives host 2.
    int index = 0;
    if (isFailoverMode())
    {
      if ((indiceServer >= 0) && (indiceServer < hostConnections.size()))
      {
        index = indiceServer;
      }
    }
    return hostConnections.get(index);
  }

  final public HostConnection getSelectedHostConnection()
  {
    return selectedHost;
  }

  final public void clearSelectedHost()
  {
    selectedHost = null;
  }

  final public void setSelectedHost(HostConnection selectedHost)
  {
    this.selectedHost = selectedHost;
  }

  public boolean hasAbility(IAdminChannel.Abilities ability)
  {
    HostConnection host = getHostConnection();
    // Only the first connected host is asked; false when none is connected.
    return host == null ? false : host.hasAbility(ability);
  }

  public boolean hasAbility(Class<? extends IAdminMessage> clazz)
  {
    HostConnection host = getHostConnection();
    // Same rule as the ability check above: first connected host only, false with none.
    return host == null ? false : host.hasAbility(clazz);
  }

  public <T extends IAdminMessage> T executeMessage(T message) throws IOException
  {
    // Needs at least one connected host. Otherwise getHostConnection returns null and this call
    // throws NullPointerException.
    return getHostConnection().executeMessage(message);
  }

  public void forceConnectionCredentials(String secret, boolean proxy)
  {
    // Pushed to each host, connected or not.
    for (HostConnection hostConnection : hostConnections)
    {
      hostConnection.forceConnectionCredentials(secret, proxy);
    }
  }

  public String getConnectedServerName()
  {
    // Empty string when nothing is connected.
    return hostConnections.stream().filter(HostConnection::isConnected).map(HostConnection::getHostName).findFirst()
        .orElse(""); //$NON-NLS-1$
  }

  /** Build and return the comma-separated list of HostConnection names. */
  public String getNames()
  {
    // Includes unconnected hosts and keeps list order, for example "a,b,c".
    return hostConnections.stream().map(HostConnection::getHostName).collect(Collectors.joining(",")); //$NON-NLS-1$
  }

  public List<HostConnection> getHostConnections()
  {
    // Returns a copy of the list, so callers cannot reorder or resize this entry's hosts; the host
    // objects themselves are shared.
    return new ArrayList<>(hostConnections);
  }

  /** Build and return the list of active connected HostConnection. */
  public List<HostConnection> getActiveHostConnections()
  {
    // A new list on each call; empty when nothing is connected.
    return hostConnections.stream().filter(HostConnection::isConnected).collect(Collectors.toList());
  }

  public HostConnection getDefaultHostConnection()
  {
    // Null only if the list is empty, otherwise host 0 whatever its state.
    HostConnection host = null;
    if (!hostConnections.isEmpty())
    {
      host = hostConnections.get(0);
    }
    return host;
  }

  /** Get the target icon, generating a failover variant if necessary. */
  public ImageIcon getIcon()
  {
    if (!isFailoverMode())
    {
      // precedence: not connected, not ready, R/O, full access.
      if (!isConnected())
      {
        return IconManager.getNotConnectedIcon();
      }
      if (!isReady())
      {
        return IconManager.getNotAvailableIcon();
      }
      if (isReadOnlyMode())
      {
        return IconManager.getConnectedROIcon();
      }
      return IconManager.getConnectedIcon();
    }
    // In failover mode each host gets its own icon from its connection and access state. The count
    // of connected hosts becomes the caption, for example "2 connected".
    ImageIcon icons[] = new ImageIcon[3];
    int connectedCount = 0;
    for (int i = 0; i < icons.length; i++)
    {
      if (hostConnections.get(i).isConnected())
      {
        connectedCount++;
        icons[i] =
            hostConnections.get(i).isReadOnlyMode() ? IconManager.getConnectedROIcon() : IconManager.getConnectedIcon();
      }
      else
      {
        icons[i] = IconManager.getNotConnectedIcon();
      }
    }
    String text = Integer.toString(connectedCount) + " connected"; //$NON-NLS-1$
    // Each host supplies its status for its own position. The OR of the three feeds both this icon
    // and the failoverCases lookup in the tool tip.
    int status = hostConnections.get(0).getStatus(0) | hostConnections.get(1).getStatus(1) | hostConnections.get(2).getStatus(2);
    // A combined status of zero skips the readiness check, so the composed failover icon is shown.
    if ((status != 0) && !isReady())
    {
      // favour the not available icon
      return IconManager.getNotAvailableIcon();
    }
    return IconManager.generateFailoverIcon(status, icons, text);
  }

  /** @return ComputerID of first computer. */
  public ComputerId getClusterID1()
  {
    return getComputerId(0);
  }

  /** @return ComputerID of second computer. */
  public ComputerId getClusterID2()
  {
    return getComputerId(1);
  }

  /** @return ComputerID of third computer. */
  public ComputerId getClusterID3()
  {
    return getComputerId(2);
  }

  /** @return ComputerID of first computer. */
  public ComputerId getComputerID()
  {
    return getComputerId(0);
  }

  /**
   * No fallback on the index: indices 1 and 2 need at least two and three hosts, or the list
   * throws IndexOutOfBoundsException.
   */
  private ComputerId getComputerId(int indiceServer)
  {
    return hostConnections.get(indiceServer).getComputerId();
  }
  
  /** @return host name of the first computer. */
  public String getComputerName()
  {
    // Host 0's name, whether or not it is connected.
    return hostConnections.get(0).getHostName();
  }

  /** @return host name of the first computer. */
  public String getConnectionName()
  {
    return getComputerName();
  }

  /**
   * Empty argument array used when a tool-tip text takes no parameters.
   */
  private static final Object[] noParam = new Object[0];

  //States of a failover
  public static final byte NotConnected = 0b00000000;                      // 0
  /**
   * The low two bits give the overall state: 0 none, 1 partial, 2 up, 3 down. In a partial state
   * each following bit pair covers one host pair, low bit for partial and high bit for no
   * connection. The pairs come in the order H0H1, H0H2, H1H2, which is the order failoverToolTip
   * reads them.
   */
  public static final byte PartiallyConnected = (byte) 0b00000001;         // 1
  public static final byte FullyConnected = (byte) 0b00000010;             // 2

  public static final byte FailoverDown = (byte) 0b00000011;               // 3

  public static final byte PartialH0H1 = (byte) 0b00000100;                // 4
  public static final byte NoH0H1 = (byte) 0b00001000;                     // 8
  public static final byte PartialH0H2 = (byte) 0b00010000;                // 16
  public static final byte NoH0H2 = (byte) 0b00100000;                     // 32
  public static final byte PartialH1H2 = (byte) 0b01000000;                // 64
  /**
   * Bit 7 makes this byte negative. failoverToolTip still reads it correctly, because the
   * arithmetic shift keeps the low bit pattern.
   */
  public static final byte NoH1H2 = (byte) 0b10000000;                     // -128

  // Failover state for each combined status of the three hosts.
  // 0 means not connected, 2 means failover UP, 3 means failover DOWN.
  // When bit 0 is set, the next bit pairs (PartialH0H1->NoH1H2) describe the pairs of hosts.
  public static final byte failoverCases[] = new byte[512];
  /**
   * Filled once at class load. Indices are combined host statuses, and only the listed ones get a
   * state built from the constants above.
   */
  static
  {
    Arrays.fill(failoverCases, (byte) -1); // -1 for an unmanaged case
    failoverCases[0] = NotConnected;
    failoverCases[511] = FullyConnected;
    failoverCases[504] = FullyConnected;
    failoverCases[455] = FullyConnected;
    failoverCases[448] = FullyConnected;
    failoverCases[63] = FullyConnected;
    failoverCases[56] = FullyConnected;
    failoverCases[7] = FullyConnected;
    failoverCases[479] = (byte) (PartiallyConnected | PartialH0H1);
    failoverCases[472] = (byte) (PartiallyConnected | PartialH0H1);
    failoverCases[383] = (byte) (PartiallyConnected | PartialH0H1);
    failoverCases[376] = (byte) (PartiallyConnected | PartialH0H1);
    failoverCases[507] = (byte) (PartiallyConnected | PartialH0H2);
    failoverCases[451] = (byte) (PartiallyConnected | PartialH0H2);
    failoverCases[447] = (byte) (PartiallyConnected | PartialH0H2);
    failoverCases[391] = (byte) (PartiallyConnected | PartialH0H2);
    failoverCases[509] = (byte) (PartiallyConnected | PartialH1H2);
    failoverCases[503] = (byte) (PartiallyConnected | PartialH1H2);
    failoverCases[61] = (byte) (PartiallyConnected | PartialH1H2);
    failoverCases[55] = (byte) (PartiallyConnected | PartialH1H2);
    failoverCases[351] = (byte) (PartiallyConnected | NoH0H1);
    failoverCases[344] = (byte) (PartiallyConnected | NoH0H1);
    failoverCases[327] = (byte) (PartiallyConnected | NoH0H1);
    failoverCases[320] = (byte) (PartiallyConnected | NoH0H1);
    failoverCases[31] = (byte) (PartiallyConnected | NoH0H1);
    failoverCases[24] = (byte) (PartiallyConnected | NoH0H1);
    failoverCases[443] = (byte) (PartiallyConnected | NoH0H2);
    failoverCases[440] = (byte) (PartiallyConnected | NoH0H2);
    failoverCases[387] = (byte) (PartiallyConnected | NoH0H2);
    failoverCases[384] = (byte) (PartiallyConnected | NoH0H2);
    failoverCases[59] = (byte) (PartiallyConnected | NoH0H2);
    failoverCases[3] = (byte) (PartiallyConnected | NoH0H2);
    failoverCases[501] = (byte) (PartiallyConnected | NoH1H2);
    failoverCases[496] = (byte) (PartiallyConnected | NoH1H2);
    failoverCases[453] = (byte) (PartiallyConnected | NoH1H2);
    failoverCases[53] = (byte) (PartiallyConnected | NoH1H2);
    failoverCases[48] = (byte) (PartiallyConnected | NoH1H2);
    failoverCases[5] = (byte) (PartiallyConnected | NoH1H2);
    failoverCases[475] = (byte) (PartiallyConnected | PartialH0H1 | PartialH0H2);
    failoverCases[415] = (byte) (PartiallyConnected | PartialH0H1 | PartialH0H2);
    failoverCases[379] = (byte) (PartiallyConnected | PartialH0H1 | PartialH0H2);
    failoverCases[319] = (byte) (PartiallyConnected | PartialH0H1 | PartialH0H2);
    failoverCases[477] = (byte) (PartiallyConnected | PartialH0H1 | PartialH1H2);
    failoverCases[471] = (byte) (PartiallyConnected | PartialH0H1 | PartialH1H2);
    failoverCases[381] = (byte) (PartiallyConnected | PartialH0H1 | PartialH1H2);
    failoverCases[375] = (byte) (PartiallyConnected | PartialH0H1 | PartialH1H2);
    failoverCases[505] = (byte) (PartiallyConnected | PartialH0H2 | PartialH1H2);
    failoverCases[499] = (byte) (PartiallyConnected | PartialH0H2 | PartialH1H2);
    failoverCases[445] = (byte) (PartiallyConnected | PartialH0H2 | PartialH1H2);
    failoverCases[439] = (byte) (PartiallyConnected | PartialH0H2 | PartialH1H2);
    failoverCases[411] = (byte) (PartiallyConnected | PartialH0H1 | NoH0H2);
    failoverCases[408] = (byte) (PartiallyConnected | PartialH0H1 | NoH0H2);
    failoverCases[315] = (byte) (PartiallyConnected | PartialH0H1 | NoH0H2);
    failoverCases[312] = (byte) (PartiallyConnected | PartialH0H1 | NoH0H2);
    failoverCases[469] = (byte) (PartiallyConnected | PartialH0H1 | NoH1H2);
    failoverCases[464] = (byte) (PartiallyConnected | PartialH0H1 | NoH1H2);
    failoverCases[373] = (byte) (PartiallyConnected | PartialH0H1 | NoH1H2);
    failoverCases[368] = (byte) (PartiallyConnected | PartialH0H1 | NoH1H2);
    failoverCases[347] = (byte) (PartiallyConnected | NoH0H1 | PartialH0H2);
    failoverCases[323] = (byte) (PartiallyConnected | NoH0H1 | PartialH0H2);
    failoverCases[287] = (byte) (PartiallyConnected | NoH0H1 | PartialH0H2);
    failoverCases[263] = (byte) (PartiallyConnected | NoH0H1 | PartialH0H2);
    failoverCases[497] = (byte) (PartiallyConnected | PartialH0H2 | NoH1H2);
    failoverCases[449] = (byte) (PartiallyConnected | PartialH0H2 | NoH1H2);
    failoverCases[437] = (byte) (PartiallyConnected | PartialH0H2 | NoH1H2);
    failoverCases[389] = (byte) (PartiallyConnected | PartialH0H2 | NoH1H2);
    failoverCases[349] = (byte) (PartiallyConnected | NoH0H1 | PartialH1H2);
    failoverCases[343] = (byte) (PartiallyConnected | NoH0H1 | PartialH1H2);
    failoverCases[29] = (byte) (PartiallyConnected | NoH0H1 | PartialH1H2);
    failoverCases[23] = (byte) (PartiallyConnected | NoH0H1 | PartialH1H2);
    failoverCases[441] = (byte) (PartiallyConnected | NoH0H2 | PartialH1H2);
    failoverCases[435] = (byte) (PartiallyConnected | NoH0H2 | PartialH1H2);
    failoverCases[57] = (byte) (PartiallyConnected | NoH0H2 | PartialH1H2);
    failoverCases[51] = (byte) (PartiallyConnected | NoH0H2 | PartialH1H2);
    failoverCases[283] = (byte) (PartiallyConnected | NoH0H1 | NoH0H2);
    failoverCases[280] = (byte) (PartiallyConnected | NoH0H1 | NoH0H2);
    failoverCases[259] = (byte) (PartiallyConnected | NoH0H1 | NoH0H2);
    failoverCases[27] = (byte) (PartiallyConnected | NoH0H1 | NoH0H2);
    failoverCases[341] = (byte) (PartiallyConnected | NoH0H1 | NoH1H2);
    failoverCases[336] = (byte) (PartiallyConnected | NoH0H1 | NoH1H2);
    failoverCases[325] = (byte) (PartiallyConnected | NoH0H1 | NoH1H2);
    failoverCases[21] = (byte) (PartiallyConnected | NoH0H1 | NoH1H2);
    failoverCases[433] = (byte) (PartiallyConnected | NoH0H2 | NoH1H2);
    failoverCases[432] = (byte) (PartiallyConnected | NoH0H2 | NoH1H2);
    failoverCases[385] = (byte) (PartiallyConnected | NoH0H2 | NoH1H2);
    failoverCases[49] = (byte) (PartiallyConnected | NoH0H2 | NoH1H2);
    failoverCases[473] = FailoverDown;
    failoverCases[467] = FailoverDown;
    failoverCases[465] = FailoverDown;
    failoverCases[413] = FailoverDown;
    failoverCases[409] = FailoverDown;
    failoverCases[407] = FailoverDown;
    failoverCases[405] = FailoverDown;
    failoverCases[403] = FailoverDown;
    failoverCases[401] = FailoverDown;
    failoverCases[400] = FailoverDown;
    failoverCases[377] = FailoverDown;
    failoverCases[371] = FailoverDown;
    failoverCases[369] = FailoverDown;
    failoverCases[345] = FailoverDown;
    failoverCases[339] = FailoverDown;
    failoverCases[337] = FailoverDown;
    failoverCases[321] = FailoverDown;
    failoverCases[317] = FailoverDown;
    failoverCases[313] = FailoverDown;
    failoverCases[311] = FailoverDown;
    failoverCases[309] = FailoverDown;
    failoverCases[307] = FailoverDown;
    failoverCases[305] = FailoverDown;
    failoverCases[304] = FailoverDown;
    failoverCases[285] = FailoverDown;
    failoverCases[281] = FailoverDown;
    failoverCases[279] = FailoverDown;
    failoverCases[277] = FailoverDown;
    failoverCases[275] = FailoverDown;
    failoverCases[273] = FailoverDown;
    failoverCases[272] = FailoverDown;
    failoverCases[261] = FailoverDown;
    failoverCases[257] = FailoverDown;
    failoverCases[256] = FailoverDown;
    failoverCases[25] = FailoverDown;
    failoverCases[19] = FailoverDown;
    failoverCases[17] = FailoverDown;
    failoverCases[16] = FailoverDown;
    failoverCases[1] = FailoverDown;
  }

  /**
   * Gets the default text of a tool tip relative to the current Server status or the given argument.
   * 
   * @param key - the key for resource bundle.
   * @return the text to use with current locale.
   * @see AdminMain#getNls(String, Object...)
   */
  private static String getNlsToolTip(String key)
  {
    return getNlsToolTip(key, noParam);
  }

  /**
   * Gets the text of a tool tip relative to the current Server status or the given argument.
   * 
   * @param key - the key for resource bundle.
   * @param parameters - any parameter to fill the resource text.
   * @return the text to use with current locale.
   * @see AdminMain#getNls(String, Object...)
   */
  private static String getNlsToolTip(String key, Object... parameters)
  {
    // The key is wrapped into a resource name; for example "NoLicense" reads
    // Servers.Table.NoLicense.ShortHelp. The parameters fill the placeholders of that text.
    return AdminMain.getNls("Servers.Table." + key + ".ShortHelp", parameters); //$NON-NLS-1$//$NON-NLS-2$
  }

  /**
   * Gets the text of an hostConnection as a part of global tool tip of the combobox item.
   * 
   * @return the HTML text.
   */
  public String getToolTip(HostConnection hostConnection)
  {
    String text;
    // Lines are joined with <BR>. A connected entry that is not ready gets only its first missing
    // item, licensing port before license, and no failover part. A connected, ready entry gets one
    // line for the given host. A disconnected single host gets a NotConnected line, while a
    // disconnected failover entry gets only the failover part.
    StringJoiner sj = new StringJoiner("<BR>", "<html>", "</html>"); //$NON-NLS-1$//$NON-NLS-2$
    boolean failover = isFailoverMode();
    if (isConnected())
    {
      if (!isReady())
      {
        if (!hasLicensingPort())
        {
          sj.add(getNlsToolTip("NoLicensingPort")); //$NON-NLS-1$
        }
        else if (!hasLicense())
        {
          sj.add(getNlsToolTip("NoLicense")); //$NON-NLS-1$
        }
        // Readiness problems replace the failover details.
        failover = false;
      }
      else
      {
        String hostName = hostConnection.getHostName();
        // Resolved on every tool-tip build, which can wait on a name lookup.
        String ip = getIpAddress(hostName);
        // The entry may be connected through another host; then the given host still gets
        // NotConnected, and otherwise it gets ConnectedRO or Connected. Each is filled with the
        // host's name and address.
        String key = "NotConnected"; //$NON-NLS-1$
        if (hostConnection.isConnected())
        {
          key = "ConnectedRO"; //$NON-NLS-1$
          if (hostConnection.isFullAccess())
          {
            key = "Connected"; //$NON-NLS-1$
          }
        }
        sj.add(getNlsToolTip(key, hostName, ip));
      }
    }
    else if (!isFailoverMode())
    {
      sj.add(getNlsToolTip("NotConnected", hostConnection.getHostName())); //$NON-NLS-1$
    }
    if (failover)
    {
      // Same combined status as in getIcon.
      int status = hostConnections.get(0).getStatus(0) | hostConnections.get(1).getStatus(1) | hostConnections.get(2).getStatus(2);
      failoverToolTip(sj, status, hostConnections.get(0).getHostName(), hostConnections.get(1).getHostName(), hostConnections.get(2).getHostName());
    }
    text = sj.toString();
    return text;
  }

  /**
   * Provides the tool tip for failover according to the connection statuses
   * 
   * @param text - where to put the text
   * @param statusSum0 - the combined statuses of the three hosts
   */
  private static void failoverToolTip(StringJoiner text, int statusSum0, String name0, String name1, String name2)
  {
    // Looks the state up in failoverCases. For 0, 2 or 3 it adds one summary line. For a partial
    // state it adds one line per affected host pair; for example 5 (partial with PartialH0H1) adds
    // a PartialHostConnection line for name0 and name1. The combined status must lie within 0 to
    // 511 to index the table.
    String toolTip = null;
    byte failoverMap = failoverCases[statusSum0];
    if (failoverMap == 0)
    {
      toolTip = getNlsToolTip("FailoverNotConnected"); //$NON-NLS-1$
    }
    else if (failoverMap == 2)
    {
      toolTip = getNlsToolTip("FailoverUp"); //$NON-NLS-1$
    }
    else if (failoverMap == 3)
    {
      toolTip = getNlsToolTip("FailoverDown"); //$NON-NLS-1$
    }
    else if ((failoverMap & 0b01) == 1)
    {
      // Drops the two overall bits so that the low pair is H0H1. Trace for 33 (partial with
      // NoH0H2): shiftMap is 8, so pair H0H1 reads 0 and adds nothing. After one shift it is 2, so
      // pair H0H2 gets a NoHostConnection line, and then H1H2 reads 0.
      byte shiftMap = (byte) (failoverMap >> 2);
      Object[][] parameters = new Object[][] { { name0, name1 }, { name0, name2 }, { name1, name2 } };
      for (int i = 0; i < parameters.length; i++)
      {
        if ((shiftMap & 0b0011) != 0)
        {
          String key = "PartialHostConnection"; //$NON-NLS-1$
          if ((shiftMap & 0b0010) != 0)
          {
            key = "NoHostConnection"; //$NON-NLS-1$
          }
          text.add(getNlsToolTip(key, parameters[i]));
        }
        // The arithmetic shift of a negative byte brings in ones only above the pairs still to be
        // read. For example NoH1H2 is still read as 2 on the third pass.
        shiftMap = (byte) (shiftMap >> 2);
      }
    }
    if (toolTip != null)
    {
      // Partial states leave toolTip null, so only their pair lines appear.
      text.add(toolTip);
    }
  }

  /** Returns the IP address of the server or an unknown one symbol as this could be in no access. */
  private static String getIpAddress(String hostName)
  {
    String text;
    try
    {
      // On UnknownHostException the localised unknown-address text is returned instead, so the
      // tool tip is still built.
      text = InetAddress.getByName(hostName).getHostAddress();
    }
    catch (UnknownHostException ignore)
    {
      text = AdminMain.getNls("Servers.Table.UnknownIP.Text"); //$NON-NLS-1$ // no way to know
    }
    return text;
  }

  public void examineGetConfigResponse(HostConnection connectedHost, IGetConfig response)
  {
    // Unlike examineConnectResponse, this leaves status untouched.
    ServerParametersStruct serverParameters = response.getServerParameters();
    processConfiguration(connectedHost, serverParameters.isFailoverMode(), serverParameters.getClusterNames(),
        serverParameters.getClusterIDs());
  }

  public void examineConnectResponse(HostConnection connectedHost, IConnect connect)
  {
    // Stored before processConfiguration, so readiness is already current when that method
    // notifies listeners.
    status = connect.getStatus();
    // The arrays are built in cluster order 1, 2, 3, so names[i] and computerIds[i] describe the
    // same member.
    processConfiguration(connectedHost, connect.isFailoverMode(), new String[] { connect.getClusterName1(), connect.getClusterName2(), connect.getClusterName3() },
        new ComputerId[] { connect.getClusterID1(), connect.getClusterID2(), connect.getClusterID3() });
  }

  private boolean hostConnectionFound(HostConnection hostConnection, String computerName, ComputerId otherComputerId, boolean isNomad)
  {
    // Identity test. For a nomad lookup only cloud hosts match, by computer name. Otherwise only
    // non-cloud hosts match, by ComputerId, so a cloud host never matches a non-nomad lookup or
    // the reverse.
    if (isNomad)
    {
      return hostConnection.isCloud() ? hostConnection.getComputerName().equals(computerName) : false;
    }
    else
    {
      return hostConnection.isCloud() ? false : hostConnection.getComputerId().equals(otherComputerId);
    }
  }

  private List<ServerConnection> getOtherServerConnections(String computerName, ComputerId otherComputerId, boolean isNomad)
  {
    List<ServerConnection> serverConnections = new ArrayList<>();
    // Scans every host in the shared collection and collects the entries that own a matching host,
    // except this entry. An entry is added once for each of its matching hosts.
    for (HostConnection hostConnection : adminMain.getServerCollection().getHostConnections())
    {
      if ((hostConnectionFound(hostConnection, computerName, otherComputerId, isNomad)) && (hostConnection.getServerConnection() != this))
      {
        serverConnections.add(hostConnection.getServerConnection());
      }
    }
    return serverConnections;
  }

  private void explode(String computerName, ComputerId computerId, boolean isNomad)
  {
    // Dissolves this entry. Every host is disconnected and loses its failover id. Only hosts whose
    // name was entered and that do not match the given identity go back to the collection as
    // standalone entries; the matching host is left for the caller to take over. This entry's own
    // host list is not cleared.
    adminMain.getServerCollection().removeConnection(this);
    for (HostConnection hostConnection : hostConnections)
    {
      hostConnection.disconnect();
      hostConnection.setFailoverId(UID.nullUID);
      // give back to the collection every entered host other than the searched one
      if (!hostConnectionFound(hostConnection, computerName, computerId, isNomad))
      {
        if (hostConnection.isHostNameEntered())
        {
          adminMain.getServerCollection().addConnection(hostConnection);
        }
      }
    }
  }

  private <V> List<HostConnection> reorder(V[] values, Function<HostConnection, V> function)
  {
    // Returns the hosts in the order of values when their keys equal values once both are sorted;
    // otherwise null. Keys must be Comparable for sort(null) and non-null for equals. Example:
    // host keys [B, A, C] and values [A, B, C] sort alike, so the result holds the hosts keyed A,
    // B, C; values [A, B, D] or a different count give null.
    List<V> ids = hostConnections.stream().map(function).collect(Collectors.toList());
    List<V> targetIds = new ArrayList<>(Arrays.asList(values));
    ids.sort(null);
    targetIds.sort(null);
    List<HostConnection> sortedHostConnections = null;
    if (ids.equals(targetIds))
    {
      sortedHostConnections = new ArrayList<>(values.length);
      for (V id : values)
      {
        for (HostConnection hostConnection : hostConnections)
        {
          V connected = function.apply(hostConnection);
          if (connected.equals(id))
          {
            sortedHostConnections.add(hostConnection);
          }
        }
      }
    }
    return sortedHostConnections;
  }

  private void processConfiguration(HostConnection connectedHost, boolean isFailoverMode, String[] names, final ComputerId[] computerIds)
  {
    // Shared by both response handlers. Any other entry holding the reporting host is dissolved
    // first. Then one of three cases runs, chosen by the server's reported mode and this entry's
    // shape, and each case that reshapes the entry ends by notifying listeners.
    List<ComboBoxListElement<HostConnection>> hostConnectionList = adminMain.getServerCollection().getHostConnectionList();
    String computerName = connectedHost.getComputerName();
    ComputerId computerId = connectedHost.getComputerId();
    boolean isNomad = connectedHost.isCloud();
    List<ServerConnection> otherServerConnections = getOtherServerConnections(computerName, computerId, isNomad);

    // Dissolving other entries that hold the same machine keeps it from being listed twice.
    explodeConnections(otherServerConnections, computerName, computerId, isNomad);

    /** The case where the server is in standalone mode. */
    if (!isFailoverMode)
    {
      if (!isFailoverMode())
      {
        return; // not severed: no need to dig in this case
      }
      // the entry is no longer a failover: keep only the connected host and give the others back to the collection.
      for (final Iterator<HostConnection> iterator = hostConnections.iterator(); iterator.hasNext();)
      {
        HostConnection aHostConnection = iterator.next();
        // Every host loses the failover id, including the connected host that stays.
        aHostConnection.setFailoverId(UID.nullUID);
        if (aHostConnection != connectedHost)
        {
          iterator.remove(); // don't forget to re-add it
          aHostConnection.disconnect();
          adminMain.getServerCollection().addConnection(aHostConnection);
        }
      }
      fireStateChanged();
      return;
    }

    if (!isFailoverMode())
    {
      // True when the connected host was reached under its computer name; each created host
      // receives this flag.
      boolean wasDefaultProxied = connectedHost.getComputerName().equals(connectedHost.getHostName());
      List<HostConnection> newHostConnections = new ArrayList<>();
      for (int i = 0; i < computerIds.length; i++)
      {
        String name = names[i];
        final ComputerId id = computerIds[i];
        // reuse connectedHost or a ServerSelect to get the host name of this Cluster ID
        if ((hostConnectionFound(connectedHost, name, id, isNomad)))
        {
          newHostConnections.add(connectedHost);
          continue;
        }
        // Another entry may already hold this member. The first such entry supplies the host, and
        // restitute dissolves the rest.
        otherServerConnections = getOtherServerConnections(name, id, isNomad);
        // try to restitute an existing connection which may exist with an already normal configuration
        if (otherServerConnections.isEmpty())
        {
          // Behind a reverse proxy the member's address is not known, so a placeholder host name
          // is used; otherwise the member's computer name becomes the host name.
          String host = "ProxyToDefine"; //$NON-NLS-1$
          if (!connectedHost.viaReverseProxy())
          {
            host = name;
          }
          HostConnection hostConnection =
              DSLSConnection.createHostConnection(host, connectedHost.getHostPort(), connectedHost.getProxy(), name, id, wasDefaultProxied, ""); //$NON-NLS-1$
          hostConnectionList.add(hostConnection);
          hostConnection.setServerConnection(this);
          hostConnection.setCloud(isNomad);
          newHostConnections.add(hostConnection);
        }
        else
        {
          ServerConnection serverConnection = otherServerConnections.remove(0);
          restitute(otherServerConnections, serverConnection, name, id, isNomad, newHostConnections);
        }
      }
      // at this point we are ready to reribbon
      UID failoverId = UID.generateUID();
      for (HostConnection aHostConnection : newHostConnections)
      {
        aHostConnection.setFailoverId(failoverId);
      }
      hostConnections.clear();
      hostConnections.addAll(newHostConnections);
      // The collection is refreshed only after the list swap, so it sees the new members.
      adminMain.getServerCollection().updateConnections();
      fireStateChanged();
      return;
    }

    /** The case where the server has a failover configured. */
    boolean mustChange = true;
    for (int i = 0; i < hostConnections.size(); i++)
    {
      HostConnection aHostConnection = hostConnections.get(i);
      for (int j = 0; j < names.length; j++)
      {
        if (hostConnectionFound(aHostConnection, names[j], computerIds[j], isNomad))
        {
          mustChange = false;
          break;
        }
      }
    }
    if (!mustChange)
    {
      // the hosts may not be in the required order: try to reorder them.
      List<HostConnection> sortedHostConnections = isNomad ? reorder(names, HostConnection::getComputerName) : reorder(computerIds, HostConnection::getComputerId);
      if (sortedHostConnections != null)
      {
        hostConnections.clear();
        hostConnections.addAll(sortedHostConnections);
        adminMain.getServerCollection().updateConnections();
        fireStateChanged();
        return;
      }
      // the hosts do not match the expected ones: build the expected list.
      boolean wasDefaultProxied = connectedHost.getComputerName().equals(connectedHost.getHostName());

      // Built per reported member, in reported order. The source is tried in turn: the connected
      // host, a host already in this entry, a host taken from another entry, and only then a new
      // host. A new host copies its selected and cloud state from the connected host.
      List<HostConnection> newHostConnections = new ArrayList<>(); // to be the new ribbon
      for (int i = 0; i < computerIds.length; i++)
      {
        String name = names[i];
        final ComputerId id = computerIds[i];
        // reuse connectedHost or a ServerSelect to get the host name of this Cluster ID
        if ((hostConnectionFound(connectedHost, name, id, isNomad)))
        {
          newHostConnections.add(connectedHost);
          continue;
        }
        else
        {
          HostConnection hostConnection = find(hostConnections, name, id, isNomad); // first search in ribbon
          if (hostConnection != null)
          {
            newHostConnections.add(hostConnection);
          }
          else
          {
            otherServerConnections = getOtherServerConnections(name, id, isNomad);
            ServerConnection serverConnection = otherServerConnections.isEmpty() ? null : otherServerConnections.remove(0);
            // try to restitute an existing connection which may exist with an already normal configuration
            if (serverConnection == null)
            {
              // Unlike the standalone case, the member's name is always used as host name here.
              hostConnection = DSLSConnection.createHostConnection(name, connectedHost.getHostPort(), connectedHost.getProxy(), name, id, wasDefaultProxied, ""); //$NON-NLS-1$
              hostConnectionList.add(hostConnection);
              hostConnection.setServerConnection(this);
              hostConnection.setSelected(connectedHost.isSelected());
              hostConnection.setCloud(connectedHost.isCloud());
              newHostConnections.add(hostConnection);
            }
            else
            {
              restitute(otherServerConnections, serverConnection, name, id, isNomad, newHostConnections);
            }
          }
        }
      }

      // at this point we are ready to reribbon
      UID failoverId = UID.generateUID();
      for (HostConnection aHostConnection : newHostConnections)
      {
        aHostConnection.setFailoverId(failoverId);
      }
      // disconnect from server excluded from the new failover ("loser")
      List<HostConnection> loserHostConnections = new ArrayList<>();
      // Hosts held before but absent from the new list are disconnected, lose the failover id and
      // go back to the collection as standalone entries.
      for (HostConnection hostConnection : hostConnections)
      {
        if (!newHostConnections.contains(hostConnection))
        {
          loserHostConnections.add(hostConnection);
        }
      }
      for (HostConnection aHostConnection : loserHostConnections)
      {
        aHostConnection.disconnect();
        aHostConnection.setFailoverId(UID.nullUID);
        adminMain.getServerCollection().addConnection(aHostConnection);
      }
      hostConnections.clear();
      hostConnections.addAll(newHostConnections);
      adminMain.getServerCollection().updateConnections();
      fireStateChanged();
    }
  }

  private HostConnection find(List<HostConnection> hostConnections, String computerName, ComputerId id, boolean nomad)
  {
    // Returns the first host in the given list that passes hostConnectionFound, or null.
    return hostConnections.stream().filter(hostConnection -> hostConnectionFound(hostConnection, computerName, id, nomad)).findFirst().orElse(null);
  }

  /** Called when a ServerConnection entry was found. Look for a registered connection and register it to this
   * ServerConnection. */
  private void restitute(List<ServerConnection> serverConnections, ServerConnection serverConnection, String computerName, ComputerId id, boolean isNomad,
      List<HostConnection> newHostConnections)
  {
    // Read from the other entry's own list, which explode leaves intact.
    HostConnection hostConnection = find(serverConnection.hostConnections, computerName, id, isNomad);
    explodeConnections(Arrays.asList(serverConnection), computerName, id, isNomad);
    if (hostConnection != null)
    {
      // Added to the collection's host list here, because explode does not hand the matching host
      // back.
      adminMain.getServerCollection().getHostConnectionList().add(hostConnection);
      hostConnection.setServerConnection(this);
      newHostConnections.add(hostConnection);
    }
    // Any remaining entries that hold the same member are dissolved as well.
    explodeConnections(serverConnections, computerName, id, isNomad);
  }

  private static void explodeConnections(List<ServerConnection> serverConnections, String computerName, ComputerId id, boolean isNomad)
  {
    // Each listed entry is dissolved against the same identity, so none of them returns the
    // matching host to the collection.
    for (ServerConnection serverConnection : serverConnections)
    {
      serverConnection.explode(computerName, id, isNomad);
    }
  }
}
