/*
 * Groups up to three HostConnection objects into one combo-box entry that stands for either a
 * single license server or a three-member failover cluster, and forwards admin messages and
 * queries to the first connected member. Display text, tooltips and icons are built by combining
 * per-host values, and the status word kept from the last connect response drives the readiness
 * checks. When a connect or get-config response arrives, processConfiguration regroups hosts
 * across the shared server collection: other entries that hold the same machine are dissolved
 * through explode, missing cluster members are taken from other entries or newly created, and
 * listeners receive a DSLSCONFIG change. setAdminMain must be called before any response is
 * processed, because every regrouping step reaches the server collection through that static
 * field.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.ICleanupExpiredLicenses;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IDeleteLicense;
import com.lanvebex.licensing.admin.interfaces.IEnrollLicenses;
import com.lanvebex.licensing.admin.interfaces.IGetActiveConcurrentFeatures;
import com.lanvebex.licensing.admin.interfaces.IGetActiveLicenses;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.IGetConfig;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseData;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsagePerUser;
import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.admin.interfaces.IGetLicensesUsageStats;
import com.lanvebex.licensing.admin.interfaces.IGetNamedUserInternalIds;
import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.admin.interfaces.ISetAuthorizations;
import com.lanvebex.licensing.admin.interfaces.IUserTracing;
import com.lanvebex.licensing.adminui.impl.DSLSConnection;
import com.lanvebex.licensing.adminui.impl.ServerConnectionListener;
import com.lanvebex.licensing.adminui.impl.ServerConnectionListener.Change;
import com.lanvebex.licensing.adminui.util.IconManager;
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

import javax.swing.ImageIcon;

public final class ServerConnection extends ComboBoxListElement
{
    /**
     * All four icons are built once when the class loads and are shared by every instance; getIcon
     * returns them directly for a single host and composes them per member for a failover cluster.
     */
    private static final ImageIcon notConnectedIcon = IconManager
            .toGray(AdminMain.createImageIcon("computer.gif"), "not_connected");

    private static final ImageIcon connectedIcon = AdminMain.createImageIcon("computer.gif", "connected");

    private static final ImageIcon connectedROIcon = AdminMain.createImageIcon("computerRO.gif", "connected_restricted");

    private static final ImageIcon notAvailableIcon = IconManager.toRed(AdminMain.createImageIcon("computer.gif"),
            AdminMain.createImageIcon("redcross.gif"), "not available");

    /**
     * Appended in the target-id column in place of a formatted id whenever a host reports computer
     * id -1.
     */
    private static final String UNKNOWNCOMPUTERID = "???-????????????????";

    // ----------------------------------------------------------------------------------------

    private final List<HostConnection> hostConnections = new ArrayList<>();

    /**
     * Listeners are called in registration order by fireStateChanged.
     */
    private final List<ServerConnectionListener> listeners = new ArrayList<>();

    /**
     * Static and shared by every instance; explode, getOtherServerConnections and
     * processConfiguration all read the global server collection through it.
     */
    private static AdminMain adminMain;

    /**
     * Copied from the last connect response and zero before that, so hasLicensingPort and
     * hasLicense both return false until a connect has been processed. The value 1 passes every
     * status check at once.
     */
    private int status;

    /**
     * Changed only by setSelectedHost and clearSelectedHost, and independent of the per-host
     * selected flags that setSelected and isSelected use.
     */
    private HostConnection selectedHost;
    /**
     * Overwritten on every call to getHostConnection(), including each executeMessage and
     * hasAbility call, and read back by getContactedServerName.
     */
    private HostConnection contactedHost;

    // ----------------------------------------------------------------------------------------

    public static void setAdminMain(AdminMain mn)
    {
        adminMain = mn;
    }

    public ServerConnection(HostConnection hostConnection)
    {
        // The entry's label is taken from the first host, which is the one given to the
        // constructor.
        super(hostConnection.getHostName(), null);

        // Each host keeps a back-link to the entry that owns it; getOtherServerConnections relies
        // on this link to find which entry currently holds a matching machine.
        hostConnection.setServerConnection(this);

        hostConnections.add(hostConnection);
    }

    public void addHostConnection(HostConnection hostConnection)
    {
        // The list never grows beyond three hosts; a fourth call is ignored without any signal.
        // Three members is exactly what isFailoverMode tests for.
        if (hostConnections.size() < 3)
        {
            hostConnection.setServerConnection(this);

            hostConnections.add(hostConnection);
        }
    }

    public boolean isReadOnlyMode()
    {
        // The entry is writable only when at least one connected host is not read-only, so with no
        // host connected the result is true. Example: one connected read-only host and one
        // disconnected writable host gives true.
        boolean rw = false;

        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection.isConnected() && (!hostConnection.isReadOnlyMode()))
            {
                rw = true;
            }
        }

        return !rw;
    }

    public boolean isNomad()
    {
        // True when any connected host reports nomad; disconnected or null entries are skipped,
        // and the loop does not stop early.
        boolean isNomad = false;

        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection != null && hostConnection.isConnected() && hostConnection.isNomad())
            {
                isNomad = true;
            }
        }

        return isNomad;
    }

    public boolean isInCloud()
    {
        // Same scan as isNomad, but for the cloud flag; only connected hosts count.
        boolean isInCloud = false;

        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection != null && hostConnection.isConnected() && hostConnection.isInCloud())
            {
                isInCloud = true;
            }
        }

        return isInCloud;
    }

    public String getReadWriteHost()
    {
        // Delegates to the first connected host in list order, and returns null when none is
        // connected.
        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection != null && hostConnection.isConnected())
            {
                return hostConnection.getReadWriteHost();
            }
        }

        return null;
    }

    // ----------------------------------------------------------------------------------------

    public final synchronized void addStateListener(ServerConnectionListener stateListener)
    {
        listeners.add(stateListener);
    }

    public final synchronized void removeStateListener(ServerConnectionListener stateListener)
    {
        listeners.remove(stateListener);
    }

    public void fireStateChanged(Change what)
    {
        // Listeners are called on the caller's thread, each with this entry and the change kind.
        for (ServerConnectionListener serverConnectionListener : listeners)
        {
            serverConnectionListener.stateChanged(this, what);
        }
    }

    public void disconnect()
    {
        // Disconnects every member but fires no state change, unlike setAdminPort.
        for (HostConnection hostConnection : hostConnections)
        {
            hostConnection.disconnect();
        }
    }

    // ----------------------------------------------------------------------------------------

    public final boolean isConnected()
    {
        // A cluster counts as connected as soon as any one member is connected.
        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection.isConnected())
            {
                return true;
            }
        }

        return false;
    }

    public final boolean isFailoverMode()
    {
        // Failover mode is inferred only from holding exactly three hosts, so an entry with one or
        // two hosts is treated as a single server by every display and icon method.
        return hostConnections.size() == 3;
    }

    public final boolean isReady()
    {
        // Both flags are needed; both are true when status is exactly 1.
        return hasLicensingPort() && hasLicense();
    }

    public final boolean hasLicensingPort()
    {
        // Status 1 counts as fully set; otherwise bit 7 (value 128) must be set. Example: status
        // 192 sets bits 7 and 6, so both this and hasLicense are true, while status 128 passes
        // here but fails hasLicense.
        return status == 1 || ((status & (1 << 7)) == 128);
    }

    public final boolean hasLicense()
    {
        // Same scheme as hasLicensingPort, but with bit 6 (value 64).
        return status == 1 || ((status & (1 << 6)) == 64);
    }

    public final boolean canChangeServerType()
    {
        // In the cloud only bit 5 (value 32) decides, and the special value 1 is not honored:
        // status 1 gives false because 1 & 32 is 0. Outside the cloud the result is simply the
        // negation of hasLicense.
        if (isInCloud())
        {
            return ((status & (1 << 5)) == 32 ? true : false);
        }

        return !hasLicense();

    }

    public final boolean isFailoverWorking()
    {
        // True for status 1, or when either of the two lowest bits is set, e.g. status 2 or 3.
        return status == 1 || (status & 0x03) != 0;
    }

    public final boolean isSelected()
    {
        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection.isSelected())
            {
                return true;
            }
        }

        return false;
    }

    public final void setAdminPort(int port)
    {
        // Each host is disconnected before its port changes, so no member stays connected on the
        // old port; listeners are notified once, after all members are updated.
        for (HostConnection hostConnection : hostConnections)
        {
            hostConnection.disconnect();
            hostConnection.setAdminPort(port);
        }

        fireStateChanged(Change.CONNECTIONPARAMETERS);
    }

    public final void setSelected(boolean selected)
    {
        // The flag is pushed to every member, and a single SELECTION event follows.
        for (HostConnection hostConnection : hostConnections)
        {
            hostConnection.setSelected(selected);
        }

        fireStateChanged(Change.SELECTION);
    }

    // ----------------------------------------------------------------------------------------

    private static final StringBuilder append(StringBuilder sb, HostConnection hostConnection, int which, boolean toolTip,
            boolean unformatted)
    {
        // The connection state is read once, so the opening and closing bold tags always pair up
        // even if the host changes state while the text is being built.
        boolean isConnected = hostConnection.isConnected();

        if (!unformatted && isConnected)
        {
            sb.append("<B>");
        }

        long computerId = -1;
        String computerName = null;

        // The selector picks the column: 0 host name, 1 formatted computer id, 2 server version, 3
        // generation date, 4 OS name, 5 comment. Any other value appends nothing but the optional
        // bold tags.
        switch (which)
        {
            case 0:
                sb.append(hostConnection.getHostName());

                if (!unformatted)
                {
                    if (toolTip)
                    {
                        // A trailing non-breaking space is added only for formatted tooltip text,
                        // which separates the names that toString places on one line.
                        sb.append("&nbsp;");
                    }
                }
                break;

            case 1:
                computerId = hostConnection.getComputerId();
                // A computer id of -1 marks an unknown id and is shown as the placeholder instead
                // of being formatted.
                sb.append(computerId == -1 ? UNKNOWNCOMPUTERID : Misc.formatTargetId(computerId));
                break;

            case 2:
                computerName = hostConnection.getServerVersion();
                // In HTML output an empty value becomes a non-breaking space so the line is not
                // empty; unformatted output keeps the empty string.
                sb.append(!unformatted && computerName.isEmpty() ? "&nbsp;" : computerName);
                break;

            case 3:
                computerName = hostConnection.getServerGenerationDate();
                sb.append(!unformatted && computerName.isEmpty() ? "&nbsp;" : computerName);
                break;

            case 4:
                computerName = hostConnection.getServerOSName();
                sb.append(!unformatted && computerName.isEmpty() ? "&nbsp;" : computerName);
                break;

            case 5:
                computerName = hostConnection.getComment();
                sb.append(!unformatted && computerName.isEmpty() ? "&nbsp;" : computerName);
                break;
        }

        if (!unformatted && isConnected)
        {
            sb.append("</B>");
        }

        return sb;
    }

    /**
     * Builds the host-name label: the first host, then in failover mode the second and third
     * separated by "|" when unformatted (e.g. "a|b|c"), or by line breaks in HTML, with the second
     * name indented by three non-breaking spaces.
     */
    public final String getText(boolean unformatted)
    {
        StringBuilder sb = new StringBuilder();

        if (!unformatted)
        {
            sb.append("<html>");
        }

        append(sb, hostConnections.get(0), 0, false, unformatted);

        if (isFailoverMode())
        {
            sb.append(unformatted ? "|" : "<BR>&nbsp;&nbsp;&nbsp;");

            append(sb, hostConnections.get(1), 0, false, unformatted);

            sb.append(unformatted ? "|" : "<BR>");

            append(sb, hostConnections.get(2), 0, false, unformatted);
        }

        if (!unformatted)
        {
            sb.append("</html>");
        }

        return sb.toString();
    }

    /**
     * Tooltip-style rendering: the host names are joined on one line, each followed by a
     * non-breaking space, with no line breaks.
     */
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder("<html>");

        append(sb, hostConnections.get(0), 0, true, false);

        if (isFailoverMode())
        {
            append(sb, hostConnections.get(1), 0, true, false);
            append(sb, hostConnections.get(2), 0, true, false);
        }

        sb.append("</html>");

        return sb.toString();
    }

    /**
     * Shared builder for the column getters: one value per host, placed on separate lines in HTML
     * (the nowrap style keeps each value on its own line) or joined with "|" when unformatted.
     */
    private final String getText(int which, boolean unformatted)
    {
        StringBuilder sb = new StringBuilder();

        if (!unformatted)
        {
            sb.append("<html><body style=\"white-space:nowrap\">");
        }

        append(sb, hostConnections.get(0), which, false, unformatted);

        if (isFailoverMode())
        {
            sb.append(unformatted ? "|" : "<BR>");
            append(sb, hostConnections.get(1), which, false, unformatted);

            sb.append(unformatted ? "|" : "<BR>");
            append(sb, hostConnections.get(2), which, false, unformatted);

        }

        if (!unformatted)
        {
            sb.append("</html>");
        }

        return sb.toString();
    }

    public final String getTargetIdText(boolean unformatted)
    {
        // The column getters below only fix the selector that is passed to getText(int, boolean).
        return getText(1, unformatted);
    }

    public final String getVersionText(boolean unformatted)
    {
        return getText(2, unformatted);
    }

    public final String getGenerationDateText(boolean unformatted)
    {
        return getText(3, unformatted);
    }

    public final String getHostOSName(boolean unformatted)
    {
        return getText(4, unformatted);
    }

    public final String getComment(boolean unformatted)
    {
        return getText(5, unformatted);
    }

    // ----------------------------------------------------------------------------------------

    public HostConnection getHostConnection()
    {
        // Scans hosts in list order and keeps the first connected one in contactedHost; when none
        // is connected, contactedHost is cleared to null and null is returned.
        contactedHost = null;

        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection.isConnected())
            {
                contactedHost = hostConnection;
                break;
            }
        }

        return contactedHost;
    }

    public HostConnection getHostConnection(int n)
    {
        // An index out of range, or any index when not in failover mode, falls back to 0. Example:
        // a single-host entry asked for n=2 returns host 0.
        n = (isFailoverMode() && n >= 0 && n < hostConnections.size()) ? n : 0;

        return hostConnections.get(n);
    }

    public final HostConnection getSelectedHostConnection()
    {
        return selectedHost;
    }

    public final void clearSelectedHost()
    {
        selectedHost = null;
    }

    public final void setSelectedHost(HostConnection hostConnection)
    {
        selectedHost = hostConnection;
    }

    // ----------------------------------------------------------------------------------------

    public boolean hasAbility(IAdminTransport.Abilities ability)
    {
        HostConnection hostConnection = getHostConnection();

        // With no connected host, every ability reports false.
        return hostConnection == null ? false : hostConnection.hasAbility(ability);
    }

    // ----------------------------------------------------------------------------------------

    public IDeleteLicense executeMessage(IDeleteLicense msg) throws IOException
    {
        // Each executeMessage overload sends through the first connected host found by
        // getHostConnection(), which also updates contactedHost. The overloads differ only in
        // message type, so the matching host overload is chosen at compile time.
        return getHostConnection().executeMessage(msg);
    }

    public IEnrollLicenses executeMessage(IEnrollLicenses msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetLicenseUsage executeMessage(IGetLicenseUsage msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetLicenses executeMessage(IGetLicenses msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetLicenseData executeMessage(IGetLicenseData msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetLicensesUsageStats executeMessage(IGetLicensesUsageStats msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IRecycle executeMessage(IRecycle msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public ICleanupExpiredLicenses executeMessage(ICleanupExpiredLicenses msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetAuthorizations executeMessage(IGetAuthorizations msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public ISetAuthorizations executeMessage(ISetAuthorizations msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetActiveConcurrentFeatures executeMessage(IGetActiveConcurrentFeatures msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetNamedUserInternalIds executeMessage(IGetNamedUserInternalIds msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetLicenseUsagePerUser executeMessage(IGetLicenseUsagePerUser msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetActiveLicenses executeMessage(IGetActiveLicenses msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IUserTracing executeMessage(IUserTracing msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    public IGetConfig executeMessage(IGetConfig msg) throws IOException
    {
        return getHostConnection().executeMessage(msg);
    }

    // ----------------------------------------------------------------------------------------

    public void setConnectionCredentials(String credentials)
    {
        for (HostConnection hostConnection : hostConnections)
        {
            // Credentials are pushed to every member, whether it is connected or not.
            hostConnection.setConnectionCredentials(credentials);
        }
    }

    public void setReadOnlyMode(boolean readOnly)
    {
        for (HostConnection hostConnection : hostConnections)
        {
            // Sets the flag on every member; isReadOnlyMode still looks only at connected members
            // when it reports the result.
            hostConnection.setReadOnlyMode(readOnly);
        }
    }

    public String getConnectedServerName()
    {
        // Returns the first connected host name in list order, or an empty string when none is
        // connected, whereas getReadWriteHost returns null in that case.
        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection.isConnected())
            {
                return hostConnection.getHostName();
            }
        }

        return "";
    }

    public String getNames()
    {
        // Comma-joined names of all members in list order, connected or not, e.g. "a,b,c"; an
        // empty list gives an empty string.
        StringBuilder sb = new StringBuilder();

        boolean isFirst = true;

        for (HostConnection hostConnection : hostConnections)
        {
            if (isFirst == false)
            {
                sb.append(',');
            }

            isFirst = false;
            sb.append(hostConnection.getHostName());
        }

        return sb.toString();
    }

    public List<HostConnection> getHostConnections()
    {
        // A new list is returned, so callers can change it without affecting this entry's
        // membership.
        List<HostConnection> result = new ArrayList<>();

        result.addAll(hostConnections);

        return result;
    }

    public List<HostConnection> getActiveHostConnections()
    {
        // Keeps only connected members, preserving list order.
        List<HostConnection> result = new ArrayList<>();

        for (HostConnection hostConnection : hostConnections)
        {
            if (hostConnection.isConnected())
            {
                result.add(hostConnection);
            }
        }

        return result;
    }

    public HostConnection getDefaultHostConnection()
    {
        // Returns null only when the list is empty; otherwise the first member, whether it is
        // connected or not.
        return hostConnections.isEmpty() ? null : hostConnections.get(0);
    }

    public ImageIcon getIcon()
    {
        // For a single host the checks are ordered: not connected wins over not ready, and not
        // ready wins over read-only.
        if (!isFailoverMode()) // 1 host
        {
            if (!isConnected())
            {
                return notConnectedIcon;
            }
            else if (!isReady())
            {
                return notAvailableIcon;
            }
            else if (isReadOnlyMode())
            {
                return connectedROIcon;
            }
            else
            {
                return connectedIcon;
            }
        }
        else
        {
            // For a cluster, each member gets its own icon from its connection state and read-only
            // flag, and the icons are then combined with each member's status row into one
            // composite icon.
            ImageIcon icons[] = new ImageIcon[3];

            int ix, ub = icons.length, connected = 0;

            for (ix = 0; ix < ub; ++ix)
            {
                if (hostConnections.get(ix).isConnected())
                {
                    ++connected;
                    icons[ix] = (hostConnections.get(ix).isReadOnlyMode()) ? connectedROIcon
                            : connectedIcon;
                }
                else
                {
                    icons[ix] = notConnectedIcon;
                }
            }

            // The label text is the number of connected members, e.g. two connected members give
            // "2_connected".
            String text = String.valueOf(connected).concat("_connected");

            // Each member is asked for its status with its own position as the argument; the rows
            // are passed on in member order.
            boolean status[][] = new boolean[][]
            {
                    hostConnections.get(0).getStatus(0),
                    hostConnections.get(1).getStatus(1),
                    hostConnections.get(2).getStatus(2) };

            // The disconnected branch and the ready branch both build the composite icon; only a
            // connected but not ready cluster shows the shared red icon.
            if (!isConnected())
            {
                return IconManager.generateFailoverIcon(status, icons, text);
            }
            else if (!isReady())
            {
                return notAvailableIcon;
            }
            else
            {
                return IconManager.generateFailoverIcon(status, icons, text);
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    public String getContactedServerName()
    {
        // Reflects the host recorded by the most recent getHostConnection() call, so it is null
        // until a lookup has found a connected member.
        return contactedHost == null ? null : contactedHost.getHostName();
    }

    /**
     * These getters read members by position; the second and third throw IndexOutOfBoundsException
     * when the entry holds fewer hosts.
     */
    public long getClusterID1()
    {
        return getComputerId(0);
    }

    public long getClusterID2()
    {
        return getComputerId(1);
    }

    public long getClusterID3()
    {
        return getComputerId(2);
    }

    /**
     * Returns the same value as getClusterID1, namely the id of the first member.
     */
    public long getComputerID()
    {
        return getComputerId(0);
    }

    private long getComputerId(int n)
    {
        return hostConnections.get(n).getComputerId();
    }

    public String getComputerName()
    {
        // Returns the first member's name regardless of its connection state.
        return hostConnections.get(0).getHostName();
    }

    public String getConnectionName()
    {
        return getComputerName();
    }

    public String getToolTip(HostConnection hostConnection)
    {
        // The message is chosen in a fixed order: a disconnected entry first, then a missing port
        // or license, then connected text for the given host. In failover mode the cluster health
        // lines from failoverToolTip are added after that.
        String hostName = hostConnection.getHostName();
        StringBuilder sb = new StringBuilder();

        if (!isConnected())
        {
            if (isFailoverMode())
            {
                appendToolTip(sb, "FailoverNotConnected");
            }
            else
            {
                appendToolTip(sb, "NotConnected", hostName);
            }
        }
        else
        {
            if (!isReady())
            {
                if (!hasLicensingPort())
                {
                    appendToolTip(sb, "NoLicensingPort");
                }
                else if (!hasLicense())
                {
                    appendToolTip(sb, "NoLicense");
                }
            }
            else
            {
                if (!isFailoverMode())
                {
                    // The IP address is resolved again on every tooltip request, and
                    // InetAddress.getByName may block while it looks the name up.
                    appendToolTip(sb, isReadOnlyMode() ? "ConnectedRO" : "Connected", hostName, getIpAddress(hostName));
                }
                else
                {
                    // The hovered member may be disconnected even while the cluster as a whole
                    // counts as connected.
                    if (hostConnection.isConnected())
                    {
                        appendToolTip(sb, isReadOnlyMode() ? "ConnectedRO" : "Connected", hostName, getIpAddress(hostName));
                    }
                    else
                    {
                        appendToolTip(sb, "NotConnected", hostName);
                    }

                    failoverToolTip(sb, hostConnections.get(0).getStatus(0), hostConnections.get(1).getStatus(1),
                            hostConnections.get(2).getStatus(2), hostConnections.get(0).getHostName(),
                            hostConnections.get(1).getHostName(), hostConnections.get(2).getHostName());
                }
            }
        }

        return finishToolTip(sb);
    }

    private static void failoverToolTip(StringBuilder sb, boolean[] status0, boolean[] status1,
            boolean[] status2, String hostName0, String hostName1, String hostName2)
    {
        // The diagonal flags status0[0], status1[1] and status2[2] decide which members count as
        // active. With one active member only its own row is used; with two or three, a link
        // counts when both ends report it, e.g. members 0 and 1 give status0[1] && status1[0].
        // When no diagonal flag is set, nothing is appended.
        if (status0[0] && !status1[1] && !status2[2])
        {
            oneConnectedToolTip(sb, status0[1], status0[2], hostName0, hostName1, hostName2);
        }
        else if (!status0[0] && status1[1] && !status2[2])
        {
            oneConnectedToolTip(sb, status1[0], status1[2], hostName1, hostName0, hostName2);
        }
        else if (!status0[0] && !status1[1] && status2[2])
        {
            oneConnectedToolTip(sb, status2[0], status2[1], hostName2, hostName0, hostName1);
        }
        else if (status0[0] && status1[1] && !status2[2])
        {
            multiConnectedToolTip(sb, status0[1] && status1[0], status0[2], status1[2], hostName0,
                    hostName1, hostName2);
        }
        else if (status0[0] && !status1[1] && status2[2])
        {
            // With members 0 and 2 active, the links involving member 1 use a single flag each:
            // status0[1] for the first pair and status2[1] for the last pair.
            multiConnectedToolTip(sb, status0[1], status0[2] && status2[0], status2[1], hostName0,
                    hostName1, hostName2);
        }
        else if (!status0[0] && status1[1] && status2[2])
        {
            multiConnectedToolTip(sb, status1[0], status2[0], status1[2] && status2[1], hostName0,
                    hostName1, hostName2);
        }
        else if (status0[0] && status1[1] && status2[2])
        {
            multiConnectedToolTip(sb, status0[1] && status1[0], status0[2] && status2[0],
                    status1[2] && status2[1], hostName0, hostName1, hostName2);
        }
    }

    private static void oneConnectedToolTip(StringBuilder sb, boolean status, boolean status2,
            String hostName, String hostName2, String hostName3)
    {
        // Both flags set gives FailoverUp and neither gives FailoverDown; otherwise one
        // NoHostConnection line names the member together with the peer whose flag is clear, where
        // status pairs with hostName2 and status2 pairs with hostName3.
        if (status && status2)
        {
            appendToolTip(sb, "FailoverUp");
        }
        else if (!status && !status2)
        {
            appendToolTip(sb, "FailoverDown");
        }
        else if (!status)
        {
            appendToolTip(sb, "NoHostConnection", hostName, hostName2);
        }
        else
        {
            appendToolTip(sb, "NoHostConnection", hostName, hostName3);
        }
    }

    private static void multiConnectedToolTip(StringBuilder sb, boolean status, boolean status2,
            boolean status3, String hostName, String hostName2, String hostName3)
    {
        // The three flags belong to the pairs (hostName, hostName2), (hostName, hostName3) and
        // (hostName2, hostName3). Because all three clear already gives FailoverDown, a mixed
        // result produces one or two NoHostConnection lines.
        if (status && status2 && status3)
        {
            appendToolTip(sb, "FailoverUp");
        }
        else if (!status && !status2 && !status3)
        {
            appendToolTip(sb, "FailoverDown");
        }
        else
        {
            if (!status)
            {
                appendToolTip(sb, "NoHostConnection", hostName, hostName2);
            }

            if (!status2)
            {
                appendToolTip(sb, "NoHostConnection", hostName, hostName3);
            }

            if (!status3)
            {
                appendToolTip(sb, "NoHostConnection", hostName2, hostName3);
            }
        }
    }

    private static void appendToolTip(StringBuilder sb, String message, Object... args)
    {
        // The first message opens the html tag and later ones are separated by line breaks, so any
        // number of lines can be stacked in one tooltip.
        if (sb.length() == 0)
        {
            sb.append("<html>");
        }
        else
        {
            sb.append("<BR>");
        }

        // The text comes from the localized key "Servers.Table.<message>.ShortHelp", formatted
        // with the given arguments.
        sb.append(AdminMain.getNls("Servers.Table." + message + ".ShortHelp", args));
    }

    private static String finishToolTip(StringBuilder sb)
    {
        // An empty builder stays empty, so the caller gets an empty string without tags.
        if (sb.length() > 0)
        {
            sb.append("</html>");
        }

        return sb.toString();
    }

    private static String getIpAddress(String hostName)
    {
        try
        {
            return InetAddress.getByName(hostName).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // A name that cannot be resolved shows the localized unknown-IP text instead of an
            // address.
            return AdminMain.getNls("Servers.Table.UnknownIP.Text");
        }
    }

    // ----------------------------------------------------------------------------------------

    public void examineGetConfigResponse(HostConnection hostConnection, IGetConfig msg)
    {
        // Only the failover flag, cluster names and cluster ids are used; unlike
        // examineConnectResponse, the status word is left unchanged.
        ServerParametersStruct params = msg.getServerParameters();

        processConfiguration(hostConnection, params.isFailoverMode(), params.getClusterNames(),
                params.getClusterIDs());
    }

    public void examineConnectResponse(HostConnection hostConnection, IConnect msg)
    {
        // The status is stored before regrouping, so readiness checks made by listeners during
        // fireStateChanged already see the new value.
        status = msg.getStatus();

        // The cluster names and ids are packed into three-element arrays in member order, matching
        // the arrays that the get-config path supplies.
        processConfiguration(hostConnection, msg.isFailoverMode(), new String[]
        { msg.getClusterName1(), msg.getClusterName2(), msg.getClusterName3() }, new long[]
        { msg.getClusterID1(), msg.getClusterID2(), msg.getClusterID3() });
    }

    private static boolean isSearchedHostConnection(HostConnection hostConnection, String computerName,
            long computerId, boolean inCloud)
    {
        // Cloud hosts are matched by host name, all others by computer id, and a cloud host never
        // matches a non-cloud search or the reverse. The name argument is ignored for non-cloud
        // hosts and the id for cloud hosts.
        if (inCloud)
        {
            if (!hostConnection.isCloud())
            {
                return false;
            }

            return hostConnection.getHostName().equals(computerName);
        }

        if (hostConnection.isCloud())
        {
            return false;
        }

        return hostConnection.getComputerId() == computerId;
    }

    private List<ServerConnection> getOtherServerConnections(String computerName, long computerId, boolean inCloud)
    {
        List<ServerConnection> result = new ArrayList<>();

        // Scans every host in the global collection and collects the owning entries other than
        // this one; an entry is added once per matching host, so the result can hold repeats.
        List<HostConnection> hostConnections = adminMain.getServerCollection().getHostConnectionList();

        for (HostConnection hostConnection : hostConnections)
        {
            if (isSearchedHostConnection(hostConnection, computerName, computerId, inCloud))
            {
                if (hostConnection.getServerConnection() != this)
                {
                    result.add(hostConnection.getServerConnection());
                }
            }
        }

        return result;
    }

    private void explode(String computerName, long computerId, boolean inCloud)
    {
        // Dissolves this entry: it is removed from the collection, and each member is
        // disconnected, its failover id cleared and re-added as a standalone connection. Members
        // that match the given machine are not re-added, which leaves them for the caller to take
        // over; this entry's own list is left as it was.
        adminMain.getServerCollection().removeConnection(this);

        for (HostConnection hostConnection : hostConnections)
        {
            hostConnection.disconnect();
            hostConnection.setFailoverId(UID.nullUID);

            if (!isSearchedHostConnection(hostConnection, computerName, computerId, inCloud))
            {
                adminMain.getServerCollection().addConnection(hostConnection);
            }
        }
    }

    private void processConfiguration(HostConnection hostConnection, boolean failoverMode,
            String[] clusterNames, long[] clusterIDs)
    {
        // The identity of the responding host decides all later matches: its host name when in the
        // cloud, its computer id otherwise.
        String computerName = hostConnection.getComputerName();
        long computerId = hostConnection.getComputerId();
        boolean inCloud = hostConnection.isCloud();

        // Every other entry that already holds this machine is dissolved first, so afterwards the
        // machine is owned only through this entry.
        List<ServerConnection> otherServerConnections = getOtherServerConnections(computerName, computerId,
                inCloud);

        // "explode" other servers
        for (ServerConnection serverConnection : otherServerConnections)
        {
            serverConnection.explode(computerName, computerId, inCloud);
        }

        // In non-failover mode, a three-host entry is reduced to the responding host. Every
        // member's failover id is cleared, including the kept one, and the others are disconnected
        // and re-added as standalone connections. Listeners are notified only when this reduction
        // happens.
        if (!failoverMode) // not failover mode, make sure only 1 host connection remains
        {
            if (isFailoverMode()) // this connection still holds a failover cluster
            {
                for (Iterator<HostConnection> it = hostConnections.iterator(); it.hasNext();)
                {
                    HostConnection it_hostConnection = it.next();

                    it_hostConnection.setFailoverId(UID.nullUID);

                    if (it_hostConnection != hostConnection)
                    {
                        it.remove();

                        it_hostConnection.disconnect();
                        adminMain.getServerCollection().addConnection(it_hostConnection);
                    }
                }

                fireStateChanged(Change.DSLSCONFIG);
            }
        }
        else // failover mode
        {
            if (!isFailoverMode()) // this connection not yet in failover mode
            {
                // Hosts created for missing members are flagged as locally reachable when the
                // responding host's own computer name equals the name used to reach it.
                boolean localReachable = hostConnection.getComputerName().equals(hostConnection.getHostName());

                List<HostConnection> remaining = new ArrayList<>();

                // Builds the membership in server order: the responding host fills its own slot,
                // and every other slot is filled from another entry holding that machine or by a
                // newly created host.
                for (int n = 0, ub = clusterIDs.length; n < ub; ++n)
                {
                    if (isSearchedHostConnection(hostConnection, clusterNames[n], clusterIDs[n], inCloud))
                    {
                        remaining.add(hostConnection);
                    }
                    else
                    {
                        List<ServerConnection> candidates = getOtherServerConnections(clusterNames[n],
                                clusterIDs[n], inCloud);

                        if (candidates.isEmpty()) // no candidate
                        {
                            // The new host uses the cluster name as both host name and computer
                            // name, copies port and proxy from the responding host, and is added
                            // to the global host list and linked to this entry.
                            HostConnection candidate = DSLSConnection.createHostConnection(
                                    clusterNames[n], hostConnection.getHostPort(), hostConnection.getProxy(),
                                    clusterNames[n], clusterIDs[n], localReachable, "");

                            adminMain.getServerCollection().getHostConnectionList().add(candidate);
                            candidate.setServerConnection(this);
                            candidate.setCloud(inCloud);

                            remaining.add(candidate); // and add to current
                        }
                        else // at least one candidate
                        {
                            HostConnection target = null;

                            // Only the first candidate entry supplies a host, and the last
                            // matching host in its list wins. That entry and every other candidate
                            // are dissolved; explode skips re-adding the matching host, so it is
                            // put back into the global list directly here.
                            ServerConnection it_serverConnection = candidates.remove(0);

                            for (HostConnection it_candidate : it_serverConnection.hostConnections)
                            {
                                if (isSearchedHostConnection(it_candidate, clusterNames[n], clusterIDs[n], inCloud))
                                {
                                    target = it_candidate;
                                }
                            }

                            it_serverConnection.explode(clusterNames[n], clusterIDs[n], inCloud);

                            if (target != null)
                            {
                                target.setServerConnection(this);

                                remaining.add(target);
                                adminMain.getServerCollection().getHostConnectionList().add(target);
                            }

                            for (ServerConnection it_serverConnection_ : candidates)
                            {
                                it_serverConnection_.explode(clusterNames[n], clusterIDs[n], inCloud);
                            }
                        }
                    }
                }

                // A fresh UID shared by all kept members marks them as one cluster.
                UID clusterId = UID.generateUID();

                for (HostConnection preservedConnection : remaining)
                {
                    preservedConnection.setFailoverId(clusterId);
                }

                // Membership is replaced in server order, after which the collection is refreshed
                // and listeners are notified.
                hostConnections.clear();
                hostConnections.addAll(remaining);

                adminMain.getServerCollection().updateConnections();
                fireStateChanged(Change.DSLSCONFIG);
            }
            else // we connected to server in failover mode
            {
                boolean ok = false;

                // check host names of hostConnections vs. clusterNames
                {
                    // The existing grouping is examined further only if at least one member sits
                    // at the same position as its matching cluster entry; the loop runs over this
                    // entry's hosts and uses the same index into the server arrays.
                    for (int n = 0; n < hostConnections.size(); ++n)
                    {
                        HostConnection candidate = hostConnections.get(n);

                        if (isSearchedHostConnection(candidate, clusterNames[n], clusterIDs[n], inCloud))
                        {
                            ok = true;
                            break;
                        }
                    }
                }

                if (ok)
                {
                    // a host matches at its position, check if cluster names match those of hostConnections
                    List<HostConnection> newConnections = new ArrayList<>();

                    // The sorted values are compared so that the same members in a different order
                    // still count as a match: cloud entries compare computer names, others compare
                    // computer ids. Example: ours holds ids 30, 10, 20 and the server lists 10,
                    // 20, 30; the sorted arrays are equal, so the members are reordered to 10, 20,
                    // 30.
                    if (inCloud)
                    {
                        String[] sortedHostNames = new String[]
                                {
                                        hostConnections.get(0).getComputerName(),
                                        hostConnections.get(1).getComputerName(),
                                        hostConnections.get(2).getComputerName() };

                        String[] sortedClusterNames = clusterNames.clone();

                        Arrays.sort(sortedHostNames);
                        Arrays.sort(sortedClusterNames);

                        ok = Arrays.equals(sortedHostNames, sortedClusterNames);

                        if (ok) // cluster names match host names
                        {
                            // Rebuilds the list in server order; a host is appended once for each
                            // slot whose name it matches.
                            for (int n = 0, ub = clusterNames.length; n < ub; ++n)
                            {
                                for (HostConnection it_candidate : hostConnections)
                                {
                                    if (it_candidate.getComputerName().equals(clusterNames[n]))
                                    {
                                        newConnections.add(it_candidate);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        long[] sortedHostIds = new long[]
                                {
                                        hostConnections.get(0).getComputerId(),
                                        hostConnections.get(1).getComputerId(),
                                        hostConnections.get(2).getComputerId() };

                        long[] sortedClusterIDs = clusterIDs.clone();

                        Arrays.sort(sortedHostIds);
                        Arrays.sort(sortedClusterIDs);

                        ok = Arrays.equals(sortedHostIds, sortedClusterIDs);

                        if (ok) // cluster ids match host ids
                        {
                            for (int n = 0, ub = clusterIDs.length; n < ub; ++n)
                            {
                                for (HostConnection it_candidate : hostConnections)
                                {
                                    if (it_candidate.getComputerId() == clusterIDs[n])
                                    {
                                        newConnections.add(it_candidate);
                                    }
                                }
                            }
                        }
                    }

                    // When the members are the same, only their order changes and their failover
                    // ids are kept.
                    if (ok)
                    {
                        // just rearrange connections
                        hostConnections.clear();
                        hostConnections.addAll(newConnections);
                        adminMain.getServerCollection().updateConnections();
                        fireStateChanged(Change.DSLSCONFIG);
                    }
                    else // cluster members differ from our host connections
                    {
                        // When the members differ, the membership is rebuilt as in the first-join
                        // case, except that hosts already in this entry are reused before other
                        // entries are searched.
                        boolean localReachable = hostConnection.getComputerName().equals(hostConnection.getHostName());

                        List<HostConnection> remaining = new ArrayList<>();

                        for (int n = 0, ub = clusterIDs.length; n < ub; ++n)
                        {
                            if (!isSearchedHostConnection(hostConnection, clusterNames[n], clusterIDs[n], inCloud))
                            {
                                HostConnection ourHostConnection = null;

                                for (HostConnection it_candidate : hostConnections)
                                {
                                    if (isSearchedHostConnection(it_candidate, clusterNames[n], clusterIDs[n], inCloud))
                                    {
                                        ourHostConnection = it_candidate; // preserve from ourselves
                                        break;
                                    }
                                }

                                if (ourHostConnection != null) // preserved from ourselves
                                {
                                    remaining.add(ourHostConnection);
                                }
                                else
                                {
                                    List<ServerConnection> candidates = getOtherServerConnections(
                                            clusterNames[n], clusterIDs[n], inCloud);

                                    if (candidates.isEmpty()) // no candidate
                                    {
                                        HostConnection candidate = DSLSConnection.createHostConnection(
                                                clusterNames[n], hostConnection.getHostPort(), hostConnection.getProxy(),
                                                clusterNames[n], clusterIDs[n], localReachable, "");

                                        adminMain.getServerCollection().getHostConnectionList().add(candidate);

                                        candidate.setServerConnection(this);
                                        // A newly created member copies the selection flag and
                                        // cloud flag of the responding host.
                                        candidate.setSelected(hostConnection.isSelected());
                                        candidate.setCloud(hostConnection.isCloud());

                                        remaining.add(candidate);
                                    }
                                    else // possibly some candidates
                                    {
                                        HostConnection target = null;

                                        ServerConnection it_serverConnection = candidates.remove(0);

                                        for (HostConnection it_candidate : it_serverConnection.hostConnections)
                                        {
                                            if (isSearchedHostConnection(it_candidate, clusterNames[n], clusterIDs[n], inCloud))
                                            {
                                                target = it_candidate;
                                            }
                                        }

                                        it_serverConnection.explode(clusterNames[n], clusterIDs[n], inCloud);

                                        if (target != null)
                                        {
                                            target.setServerConnection(this);

                                            remaining.add(target);
                                            adminMain.getServerCollection().getHostConnectionList().add(target);
                                        }

                                        for (ServerConnection it_serverConnection_ : candidates)
                                        {
                                            it_serverConnection_.explode(clusterNames[n], clusterIDs[n], inCloud);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // add the one in use to the preserved ones
                                // it will modify the failover id
                                remaining.add(hostConnection);
                            }
                        }

                        // Every kept member, reused or new, gets a new shared cluster UID.
                        UID clusterId = UID.generateUID();

                        for (HostConnection preservedConnection : remaining)
                        {
                            preservedConnection.setFailoverId(clusterId);
                        }

                        // The members of this entry that are not part of the new membership are
                        // collected before the list is cleared; each is then disconnected, has its
                        // failover id cleared and is returned to the collection as a standalone
                        // connection.
                        List<HostConnection> increment = new ArrayList<>();

                        for (HostConnection it_candidate : hostConnections)
                        {
                            if (!remaining.contains(it_candidate))
                            {
                                increment.add(it_candidate);
                            }
                        }

                        for (HostConnection it_candidate : increment)
                        {
                            it_candidate.disconnect();
                            it_candidate.setFailoverId(UID.nullUID);
                            adminMain.getServerCollection().addConnection(it_candidate);
                        }

                        // The new membership replaces the old in server order, after which the
                        // collection is refreshed and listeners are notified.
                        hostConnections.clear();
                        hostConnections.addAll(remaining);

                        adminMain.getServerCollection().updateConnections();
                        fireStateChanged(Change.DSLSCONFIG);
                    }
                }
            }
        }
    }
}
