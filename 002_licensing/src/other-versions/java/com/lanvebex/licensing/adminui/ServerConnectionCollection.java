/*
 * Keeps the user's list of license servers, loading it from a preference when constructed and
 * writing it back after each change. A HostConnection is one host, and a ServerConnection groups
 * the hosts that share a failover id, so one visible server can stand for several hosts. The host
 * list is what gets saved, while the server list drives the UI. Code that edits servers must
 * therefore rebuild the host list before saving. The collection listens to its servers and passes
 * their changes on to its own listeners.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.data.ComputerId;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.Misc;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The ServerConnectionCollection is the collection containing the list of connected servers for a user.
 */
public class ServerConnectionCollection implements ServerConnectionListener 
{
    /**
     * This is the key for the current format. The older key is read only when this one is absent,
     * and its data is then written back under this key.
     */
    private final static String propertyKeyName = "DSLSConnections";
    private final static String oldPropertyKeyName = "Connections";
    /**
     * This is the flat list of hosts that serialize writes, so its order is the saved order.
     */
    private final List<HostConnection> hostConnections = new ArrayList<HostConnection>();
    /**
     * Holds one entry per visible server, each possibly wrapping several hosts of a failover
     * group.
     */
    private final List<ServerConnection> serverConnections = new ArrayList<ServerConnection>();
    private final List<ServerCollectionListener> collectionListeners = new ArrayList<ServerCollectionListener>();
    private final AdminMain adminMain;
    
    /**
     * Creates the collection of servers to which the user is connected. 
     * 
     * @param adminMain the main class of this application.
     */
    public ServerConnectionCollection(AdminMain adminMain)
    {
        this.adminMain = adminMain;
        // The static setters run first, so they are in place before any connection below is read
        // back or created.
        DSLSConnection.setAdminMain(this.adminMain);
        ServerConnection.setAdminMain(this.adminMain);
        // When the current key exists it is used alone, and the legacy key is tried only when it
        // is missing.
        String preferenceValue = this.adminMain.getPreference(ServerConnectionCollection.propertyKeyName);
        if (preferenceValue != null)
        {
            int startIndex = 0;
            // Each saved entry ends with ';', as serialize writes it, so the loop takes every
            // piece up to a ';' and ignores any text after the last one. For "a;b;" it reads "a"
            // then "b". Entries that unserialize answers with null are dropped.
            int endIndex = preferenceValue.indexOf(';');
            while (endIndex != -1)
            {
                HostConnection hostConnection = DSLSConnection.unserialize(preferenceValue.substring(startIndex, endIndex));
                if (hostConnection != null)
                {
                    this.hostConnections.add(hostConnection);
                }
                // goto next
                startIndex = endIndex + 1;
                endIndex = preferenceValue.indexOf(';', startIndex);
            }
        }
        else
        {
            // The legacy format is ';'-separated records of ','-separated fields, and each record
            // is converted here into the current form.
            String oldPreferenceValue = this.adminMain.getPreference(ServerConnectionCollection.oldPropertyKeyName);
            if (oldPreferenceValue != null)
            {
                String[] rawPreferences = oldPreferenceValue.split(";");
                for (String preferences : rawPreferences) 
                {
                    String[] parts = preferences.split(",");
                    // Twelve fields (indexes 0 to 11) are required. A 13th and a 14th, when
                    // present, hold proxy info and the proxy user name.
                    if (parts.length < 12)
                    {
                        // Invalid or not server entry
                        continue;
                    }
                    // the first field is an unused alias
                    int index = 1;
                    String hostName = parts[index++];
                    String alias2 = hostName;
                    String idValue4 = parts[index++];
                    // Each id is stored as a decimal long and turned into a ComputerId through its
                    // byte form. A non-numeric value makes parseLong throw out of the constructor.
                    ComputerId id4 = ComputerId.fromBytes(Misc.longToBytes(Long.parseLong(idValue4)));
                    int portNumber = Integer.parseInt(parts[index++]);
                    boolean failover = Boolean.parseBoolean(parts[index++]);
                    String alias3 = parts[index++];
                    String alias4 = parts[index++];
                    String alias5 = parts[index++];
                    String idValue1 = parts[index++];
                    ComputerId id1 = ComputerId.fromBytes(Misc.longToBytes(Long.parseLong(idValue1)));
                    String idValue2 = parts[index++];
                    ComputerId id2 = ComputerId.fromBytes(Misc.longToBytes(Long.parseLong(idValue2)));
                    String idValue3 = parts[index++];
                    ComputerId id3 = ComputerId.fromBytes(Misc.longToBytes(Long.parseLong(idValue3)));
                    boolean selected = Boolean.parseBoolean(parts[index++]);
                    Proxy proxy = null;
                    String proxyUserName = "";
                    String proxyInfo = null;
                    if (index < parts.length)
                    {
                        proxyInfo = parts[index++];
                    }
                    if (index < parts.length)
                    {
                        proxyUserName = parts[index++];
                    }
                    
                    // Checks for proxy info
                    if (proxyInfo != null)
                    {
                        String proxyTypeTag = " @ ";
                        // Only the text after " @ " is used, and it must be host:port. For "x @
                        // proxy:1080" this gives a SOCKS proxy at host proxy, port 1080. Without
                        // the tag or the colon, no proxy is set.
                        int index1 = proxyInfo.indexOf(proxyTypeTag);
                        if (index1 != -1)
                        {
                            String proxyAddress = proxyInfo.substring(index1 + proxyTypeTag.length());
                            int index2 = proxyAddress.indexOf(':');
                            if (index2 != -1)
                            {
                                String proxyHost = proxyAddress.substring(0, index2);
                                int proxyPort = Integer.parseInt(proxyAddress.substring(index2 + 1));
                                proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));
                            }
                        }
                    }
                    
                    // Records without failover keep the null UID, so each later becomes its own
                    // server. The fixed id below is compared with each host id to mark cloud
                    // hosts.
                    UID id = UID.nullUID;
                    ComputerId cloudId = ComputerId.parse("EEEEEEEEEEEEEEEE", false);
                    String[] hostNames = new String[]{ alias3, alias4, alias5 };
                    ComputerId[] ids = new ComputerId[] { id1, id2, id3 };
                    // All hosts of a failover group share one new UID. The primary id4 is added as
                    // a host on its own, so its slot among the alternates is cleared. If it is not
                    // among them, every alternate is cleared and only the primary is kept.
                    if (failover)
                    {
                        id = UID.generateUID();
                        int indexPrimary = Arrays.asList(ids).indexOf(id4);
                        if (indexPrimary == -1)
                        {
                            Arrays.fill(ids, null);
                        }
                        else
                        {
                            ids[indexPrimary] = null;
                        }
                    }
                    
                    // The primary host uses the record's second field as both alias and host name,
                    // and it is added before its alternates.
                    HostConnection hostConnection = DSLSConnection.createHostConnection(alias2, portNumber, proxy, hostName, id4, true, "");
                    hostConnection.setFailoverId(id);
                    hostConnection.setProxyUserName(proxyUserName);
                    hostConnection.setSelected(selected);
                    hostConnection.setCloud(id4.equals(cloudId));
                    
                    this.hostConnections.add(hostConnection);
                    if (failover)
                    {
                        // Alternates take the port, proxy, proxy user name and selection of the
                        // primary, and slots cleared above are skipped.
                        for (int i = 0; i < ids.length; ++i)
                        {
                            if (ids[i] == null)
                            {
                                continue;
                            }
                            hostConnection = DSLSConnection.createHostConnection(hostNames[i] , portNumber, proxy, hostNames[i], ids[i], true, "");
                            hostConnection.setFailoverId(id);
                            hostConnection.setProxyUserName(proxyUserName);
                            hostConnection.setSelected(selected);
                            hostConnection.setCloud(ids[i].equals(cloudId));
                            this.hostConnections.add(hostConnection);
                        }
                    }
                }
                
                // Writes the converted hosts under the current key, which the next construction
                // checks first.
                this.savePreference();
            }
        }
        // Builds the server list from the hosts. Each host with the null UID becomes a server of
        // its own. Hosts sharing a failover id are folded into the server made for the first of
        // them, so server order follows each group's first host. For example, hosts A(null), B(g)
        // and C(g) give two servers: A, and one holding B and C.
        Map<UID, ServerConnection> mapFailoverId2ServerConnection = new HashMap<UID, ServerConnection>();
        for (HostConnection hostConnection : this.hostConnections)
        {
            UID failoverId = hostConnection.getFailoverId();
            if (failoverId == UID.nullUID)
            {
                ServerConnection serverConnection = new ServerConnection(hostConnection);
                serverConnection.addStateListener(this);
                this.serverConnections.add(serverConnection);
            }
            else
            {
                ServerConnection serverConnection = mapFailoverId2ServerConnection.get(failoverId);
                if (serverConnection == null)
                {
                    serverConnection = new ServerConnection(hostConnection);
                    serverConnection.addStateListener(this);
                    this.serverConnections.add(serverConnection);
                    mapFailoverId2ServerConnection.put(failoverId, serverConnection);
                }                
                else
                {
                    serverConnection.addHostConnection(hostConnection);
                }
            }
        }
    }
    
    /**
     * Adds a listener to be notified of collection changes.
     * 
     * @param listener the listener to add
     */
    public void addCollectionListener(ServerCollectionListener listener)
    {
        this.collectionListeners.add(listener);
    }
    
    /**
     * Gets the list of connected server.
     * 
     * @return the server connection list.
     */
    public final List<ServerConnection> getServerConnectionList()
    {
        // Returns the internal list itself, so changes made by callers alter this collection
        // without saving it.
        return this.serverConnections;
    }

    /**
     * Gets the host connection list.
     * 
     * @return the host connection list
     */
    protected final List<HostConnection> getHostConnectionList()
    {
        return this.hostConnections;
    }
    
    /**
     * Saves the collection into the user preference.
     */
    public void savePreference()
    {
        // Called after every change. The stored text is rebuilt from the host list, so that list
        // must be current first.
        this.adminMain.setPreference(ServerConnectionCollection.propertyKeyName, this.serialize());
    }
    
    /**
     * Appends each host's own serialized form followed by ';', the terminator the constructor's
     * parser relies on.
     */
    private synchronized String serialize()
    {
        StringBuilder serializationBuffer = new StringBuilder();
        for (HostConnection hostConnection : this.hostConnections)
        {
            serializationBuffer.append(hostConnection.serialize()).append(';');
        }
        return serializationBuffer.toString();
    }
    
    /**
     * Adds a new connection with the specified server name and port and proxy info.
     * 
     * @param serverName the server name
     * @param port the port number
     * @param proxy the proxy info or null if not applicable or required
     * @return the newly created server connection
     * @throws UnknownHostException thrown if the DNS lookup could not be performed
     */
    public synchronized ServerConnection addConnection(String serverName, int port, Proxy proxy) throws UnknownHostException, IllegalStateException
    {
        // Without a proxy, the name is resolved first, so an unknown host throws
        // UnknownHostException before anything is added. With a proxy, no lookup is made here.
        if (proxy == null)
        {
            InetAddress.getByName(serverName);
        }
        // checks for duplicate
        for (HostConnection hostConnection : this.hostConnections)
        {
            // Host names are compared with exact, case-sensitive equality. A match throws
            // IllegalStateException and leaves both lists unchanged.
            if (serverName.equals(hostConnection.getHostName()))
            {
                throw new IllegalStateException("DuplicateEntry");
            }
        }
        // A new host starts with ComputerId.notDefined, so the private overload always puts it at
        // the front of both lists.
        HostConnection hostConnection = DSLSConnection.createHostConnection(serverName, port, proxy, serverName, ComputerId.notDefined, true, "");
        return this.addConnection(hostConnection, true);
    }

    /**
     * Adds the a prepared connection.
     * 
     * @param hostConnection the connection to add
     */
    public synchronized ServerConnection addConnection(HostConnection hostConnection)
    {
        // A prepared connection goes through the same path but is appended at the end.
        return this.addConnection(hostConnection, false);
    }
    private ServerConnection addConnection(HostConnection hostConnection, boolean highPri)
    {
        ComputerId computerId = hostConnection.getComputerId();
        // Suppose the host has a defined id, is not in the cloud, and an existing host has the
        // same id. Then a new server for it is appended to the server list only, and the method
        // returns at once. In every other case the host goes into both lists.
        if (!computerId.equals(ComputerId.notDefined) && !hostConnection.isInCloud())
        {
            for (HostConnection hostConnection2 : this.hostConnections)
            {
                if (hostConnection2.getComputerId().equals(computerId))
                {
                    ServerConnection serverConnection = new ServerConnection(hostConnection);
                    this.serverConnections.add(serverConnection);
                    serverConnection.addStateListener(this);
                    this.savePreference();
                    return serverConnection;
                }
            }
        }
        ServerConnection serverConnection = new ServerConnection(hostConnection);
        if (highPri)
        {
            this.hostConnections.add(0, hostConnection);
            this.serverConnections.add(0, serverConnection);
        }
        else
        {
            this.hostConnections.add(hostConnection);
            this.serverConnections.add(serverConnection);
        }
        // The collection listens to the new server, so its later state changes are forwarded and
        // saved.
        serverConnection.addStateListener(this);
        this.savePreference();
        return serverConnection;
    }
    
    /**
     * Removes the specified server from the list to which the user is connected.
     * 
     * @param serverConnection the server connection to remove
     */
    public synchronized void removeConnection(ServerConnection serverConnection)
    {
        // A server not in the list is ignored. Otherwise each of its hosts is dropped from the
        // host list before the server itself, so the saved text no longer holds any of them.
        if (this.serverConnections.indexOf(serverConnection) != -1)
        {
            for (HostConnection hostConnection : serverConnection.getHostConnections())
            {
                this.hostConnections.remove(hostConnection);
            }
            this.serverConnections.remove(serverConnection);
            this.savePreference();
        }
    }
    
    /**
     * Gets the list of host connections.
     * 
     * @return the array representing the host connections
     */
    public synchronized HostConnection[] getHostConnections()
    {
        // Both array getters return new arrays, so changing an array does not change the lists.
        return this.hostConnections.toArray(new HostConnection[this.hostConnections.size()]);
    }
    
    /**
     * Gets the list of connected servers.
     * 
     * @return the array of server connections
     */
    public synchronized ServerConnection[] getConnections()
    {
        return this.serverConnections.toArray(new ServerConnection[this.serverConnections.size()]);
    }
    
    /**
     * Updates the list.
     * 
     * @param serverConnections the new list of server connections
     */
    public synchronized void updateConnections(ServerConnection[] serverConnections)
    {
        // Replaces the server list in the given order, then rebuilds the host list from it before
        // saving, since only the host list is saved.
        List<ServerConnection> serverConnectionList = Arrays.asList(serverConnections);
        this.serverConnections.clear();
        this.serverConnections.addAll(serverConnectionList);
        this.updateConnections();
        this.savePreference();
    }
    
    /**
     * Updates the host connection list from the server connection list.
     */
    public synchronized void updateConnections()
    {
        // Host order becomes server order, with each server's hosts kept together in the order
        // getHostConnections returns them.
        this.hostConnections.clear();
        for (ServerConnection serverConnection : this.serverConnections)
        {
            this.hostConnections.addAll(serverConnection.getHostConnections());
        }
    }
    
    /**
     * Gets the list of checkboxes representing the list of server.
     * 
     * @return the list of check box for the list of servers
     */
    public synchronized JScrollPane getServerCheckBoxes()
    {
        JPanel panel = new JPanel();
        panel.setName("ServersChoice");
        FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
        panel.setLayout(flowLayout);
        for (ServerConnection serverConnection : this.serverConnections)
        {
            // Connects each active host of the server through AdminMain while the check boxes are
            // built, passing the host's read-only mode.
            for (HostConnection hostConnection : serverConnection.getActiveHostConnections())
            {
                this.adminMain.connectServer(hostConnection, hostConnection.isReadOnlyMode(), false);
            }
            ServerConnectionCheckBox checkBox = new ServerConnectionCheckBox(this.adminMain, serverConnection);
            panel.add(checkBox);
        }
        final JScrollPane serverChoiceScrollPane = new JScrollPane(panel);
        // With more than five servers, the pane's preferred size is measured while the horizontal
        // bar is forced on, so the size includes the bar's height. The policy is then relaxed and
        // that size fixed, leaving room for the bar when it appears. With five or fewer, no
        // horizontal bar is shown.
        if (this.serverConnections.size() > 5)
        {
            serverChoiceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            Dimension paneSize = serverChoiceScrollPane.getPreferredSize();
            serverChoiceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            serverChoiceScrollPane.setPreferredSize(paneSize);
        }
        else
        {
            serverChoiceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }    
        return serverChoiceScrollPane;
    }
    
    /**
     * Gets the list of choice for servers.
     * 
     * @return the combo box listing the servers
     */
    public synchronized JComboBox<HostConnection> getServerCombo()
    {
        JComboBox<HostConnection> serverCombo = new JComboBox<HostConnection>();
        serverCombo.setName("ServerCombo");
        // Lists only the hosts connected at the time of the call, and nothing here updates the
        // combo box afterwards.
        for (HostConnection hostConnection : this.hostConnections)
        {
            if (hostConnection.isConnected())
            {
                serverCombo.addItem(hostConnection);
            }
        }        
        return serverCombo;
    }

    @Override
    public void stateChanged(ServerConnection serverConnection)
    {
        // Collection listeners are told first and the list is saved after, so each state change of
        // a server this collection listens to, such as a check box selection, is kept.
        for (ServerCollectionListener listener : this.collectionListeners)
        {
            listener.stateChanged();
        }
        this.savePreference();
    }
}
