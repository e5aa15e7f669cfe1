/*
 * Holds the admin UI's saved server connections in two linked lists: a flat list of host
 * connections, which is what gets persisted, and a list of server connections, each grouping the
 * hosts that share a failover id. The constructor loads hosts from the current preference, or
 * converts the older preference format and saves it in the new one. It then groups the hosts and
 * starts a daemon heartbeat thread. The add, remove and reorder methods keep both lists in step
 * and save the preference after each change. A state change in any server connection is passed to
 * the collection listeners and also triggers a save.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.adminui.impl.DSLSConnection;
import com.lanvebex.licensing.adminui.impl.ServerCollectionListener;
import com.lanvebex.licensing.adminui.impl.ServerConnectionListener;
import com.lanvebex.licensing.data.UID;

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
import javax.swing.SwingUtilities;

/**
 * Collection of server connections between the AdminUI and the DSLS servers.
 */
public class ServerConnectionCollection implements ServerConnectionListener, Runnable 
{

   private final static String propertyKeyName = "DSLSConnections";
   private final static String oldPropertyKeyName = "Connections";

   /**
    * Flat list in saved order; serialize writes it one entry per host.
    */
   private final List<HostConnection> hostConnections = new ArrayList<HostConnection>();
   /**
    * Order here is the order shown in the UI; updateConnections rebuilds hostConnections from it.
    */
   private final List<ServerConnection> serverConnections = new ArrayList<ServerConnection>();
   private final List<ServerCollectionListener> collectionListeners = new ArrayList<ServerCollectionListener>();
   private final AdminMain adminMain;

   public ServerConnectionCollection(AdminMain adminMain)
   {
      this.adminMain = adminMain;
      // The static AdminMain references are set before any host connection is unserialized or
      // created below.
      DSLSConnection.setAdminMain(this.adminMain);
      ServerConnection.setAdminMain(this.adminMain);
      String prefs = adminMain.getPreference(propertyKeyName);

      // Check for old preferences value if new preference value is missing
      if (prefs != null) 
      {
         // The char ';' is stored as an int and used with indexOf(int). Only entries terminated by
         // ';' are read, so for "a;b;" both a and b are parsed, and any text after the last ';' is
         // ignored.
         final int delimIndex = ';';
         int first = 0;
         int index = prefs.indexOf(delimIndex);
         HostConnection connection;
         while (index != -1) 
         {
            connection = DSLSConnection.unserialize(prefs.substring(first, index));
            // Entries that fail to unserialize are dropped without affecting the rest.
            if (connection != null)
               hostConnections.add(connection);
            first = index + 1;
            index = prefs.indexOf(delimIndex, first);
         }
      }
      else 
      {
         prefs = adminMain.getPreference(oldPropertyKeyName);
         if (prefs != null) 
         {
            // Imports of old Connection preferences
            String[] allConnections = prefs.split(";");
            for (String connection : allConnections) 
            {
               String[] allParts = connection.split(",");
               // Old entries need at least twelve comma-separated fields; shorter entries are
               // skipped, while a non-numeric id or port throws NumberFormatException out of the
               // constructor.
               if (allParts.length >= 12) 
               {
                  int index = 0;
                  String cloudHost = allParts[index++];
                  String localHost = allParts[index++];
                  long cloudId = Long.parseLong(allParts[index++]);
                  int port = Integer.parseInt(allParts[index++]);
                  boolean useTSL = Boolean.parseBoolean(allParts[index++]);
                  String server1 = allParts[index++];
                  String server2 = allParts[index++];
                  String server3 = allParts[index++];
                  long id1 = Long.parseLong(allParts[index++]);
                  long id2 = Long.parseLong(allParts[index++]);
                  long id3 = Long.parseLong(allParts[index++]);
                  boolean selected = Boolean.parseBoolean(allParts[index++]);
                  // Read optional field
                  String proxyName = null;
                  Proxy proxy = null;
                  String proxyUserName = "";
                  // The thirteenth field is the proxy name and the fourteenth the proxy user name;
                  // when absent, proxy stays null and the user name stays empty.
                  if (index < allParts.length)
                     proxyName = allParts[index++];
                  if (index < allParts.length)
                     proxyUserName = allParts[index++];
                  if (proxyName != null) 
                  {
                     final String proxyKeySeparator = " @ ";
                     // Format of socks proxy name : ... @ serverAddress:port
                     index = proxyName.indexOf(proxyKeySeparator);
                     if (index != -1) 
                     {
                        // For "x @ host:1080" this leaves "host:1080", giving a SOCKS proxy to
                        // host on port 1080. Without the separator or the colon, no proxy is set.
                        proxyName = proxyName.substring(index + proxyKeySeparator.length());
                        index = proxyName.indexOf(':');
                        if (index != -1) 
                        {
                           String serverName = proxyName.substring(0, index);
                           int serverPort = Integer.parseInt(proxyName.substring(index + 1));
                           proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(serverName, serverPort));
                        }
                     }
                  }
                  // Only entries with useTSL get a fresh failover id. The failover servers are the
                  // two whose ids differ from cloudId, so cloudId equal to id2 gives server1 and
                  // server3. If cloudId matches none of the ids, the main host still gets the new
                  // id but has no failover hosts.
                  UID failoverId = UID.nullUID;
                  String[] failoverNames = null;
                  long[] failoverIds = null;
                  if (useTSL) 
                  {
                     failoverId = UID.generateUID();
                     if (cloudId == id1) 
                     {
                        failoverNames = new String[] { server2, server3 };
                        failoverIds = new long[] { id2, id3 };
                     }
                     else if (cloudId == id2) 
                     {
                        failoverNames = new String[] { server1, server3 };
                        failoverIds = new long[] { id1, id3 };
                     }
                     else if (cloudId == id3) 
                     {
                        failoverNames = new String[] { server1, server2 };
                        failoverIds = new long[] { id1, id2 };
                     }
                  }
                  // Create main connection
                  HostConnection mainConnection = DSLSConnection.createHostConnection(localHost, port, proxy, localHost, cloudId, true, "");
                  mainConnection.setFailoverId(failoverId);
                  mainConnection.setProxyUserName(proxyUserName);
                  mainConnection.setSelected(selected);
                  hostConnections.add(mainConnection);
                  if (failoverNames != null && failoverIds != null) 
                  {
                     // Create both failover connections
                     HostConnection failConnection = DSLSConnection.createHostConnection(failoverNames[0], port, proxy, failoverNames[0], failoverIds[0], true, "");
                     failConnection.setFailoverId(failoverId);
                     failConnection.setProxyUserName(proxyUserName);
                     failConnection.setSelected(selected);
                     failConnection.setCloud((failoverIds[0] == -1229782938247303442L));
                     hostConnections.add(failConnection);
                     failConnection = DSLSConnection.createHostConnection(failoverNames[1], port, proxy, failoverNames[1], failoverIds[1], true, "");
                     failConnection.setFailoverId(failoverId);
                     failConnection.setProxyUserName(proxyUserName);
                     failConnection.setSelected(selected);
                     failConnection.setCloud((failoverIds[1] == -1229782938247303442L));
                     hostConnections.add(failConnection);
                  }
               }
            }
            // Save connection at the new format
            savePreference();
         }
      }

      // Group host connections sharing a failover id into one server connection
      Map<UID, ServerConnection> failoverConnections = new HashMap<UID, ServerConnection>();
      UID failoverId;
      ServerConnection failoverConnection;
      for (HostConnection h : hostConnections) 
      {
         failoverId = h.getFailoverId();
         // The check is by identity, so only the shared nullUID instance marks a host as
         // ungrouped, and each such host gets its own server connection.
         if (failoverId == UID.nullUID) 
         {
            failoverConnection = new ServerConnection(h);
            failoverConnection.addStateListener(this);
            serverConnections.add(failoverConnection);
         }
         else 
         {
            // The first host with a given failover id creates the group, and later hosts join it;
            // groups keep the order in which their first host appears.
            failoverConnection = failoverConnections.get(failoverId);
            if (failoverConnection == null) 
            {
               failoverConnection = new ServerConnection(h);
               failoverConnection.addStateListener(this);
               serverConnections.add(failoverConnection);
               failoverConnections.put(failoverId, failoverConnection);
            }
            else 
            {
               failoverConnection.addHostConnection(h);
            }
         }
      }
      // Start keepalive messages
      Thread t = new Thread(this);
      t.setName("heartbeat");
      // Daemon, so the endless heartbeat loop does not keep the JVM running.
      t.setDaemon(true);
      t.start();

   }

   public void addCollectionListener(ServerCollectionListener listener) 
   {
      collectionListeners.add(listener);
   }

   /**
    * Returns the live internal list without synchronization, so changes made by callers affect
    * this collection directly.
    */
   protected final List<ServerConnection> getServerConnectionList() 
   {
      return serverConnections;
   }

   protected final List<HostConnection> getHostConnectionList() 
   {
      return hostConnections;
   }

   public void savePreference() 
   {
      adminMain.setPreference(propertyKeyName, serialize());
   }

   /**
    * Each host is followed by ';', so two hosts give "A;B;", the form the constructor's parser
    * requires.
    */
   private synchronized String serialize() 
   {
      StringBuilder buffer = new StringBuilder();
      for (HostConnection h : hostConnections) 
      {
         buffer.append(h.serialize());
         buffer.append(';');
      }
      return buffer.toString();
   }

   /**
    * Without a proxy, the name is resolved first, so an unknown host throws UnknownHostException
    * before anything changes. A host name already in the list throws IllegalStateException. The
    * new host starts with computer id -1.
    */
   public synchronized ServerConnection addConnection(String host, int port, Proxy proxy)
       throws UnknownHostException, IllegalStateException 
   {
      // Resolve host name
      if (proxy == null) 
      {
         // Try to resolve only if no proxy is requested.
         InetAddress.getByName(host);
      }
      for (HostConnection h : hostConnections) 
      {
         if (host.equals(h.getHostName())) 
         {
            throw new IllegalStateException("DuplicateEntry");
         }
      }
      HostConnection hostConnection = DSLSConnection.createHostConnection(host, port, proxy, host, -1, true, "");
      return addConnection(hostConnection);
   }

   public synchronized ServerConnection addConnection(HostConnection hostConnection) 
   {
      long computerId = hostConnection.getComputerId();
      // When a known, non-cloud computer id matches an existing host, the new host gets its own
      // server connection but is not added to hostConnections, so it is left out of the saved
      // preference.
      if (computerId != -1 && !hostConnection.isInCloud()) 
      {
         // Try to find a host connection with same computer Id to avoid double entry in the savedserver list
         for (HostConnection h : hostConnections) 
         {
            if (h.getComputerId() == computerId) 
            {
               ServerConnection failoverConnection = new ServerConnection(hostConnection);
               serverConnections.add(failoverConnection);
               failoverConnection.addStateListener(this);
               savePreference();
               return failoverConnection;
            }
         }
      }
      ServerConnection serverConnection = new ServerConnection(hostConnection);
      hostConnections.add(hostConnection);
      serverConnections.add(serverConnection);
      serverConnection.addStateListener(this);
      savePreference();
      return serverConnection;
   }

   /**
    * A connection not in the list is ignored. Otherwise all its hosts are removed from the flat
    * list before the preference is saved.
    */
   public synchronized void removeConnection(ServerConnection serverConnection) 
   {
      if (serverConnections.indexOf(serverConnection) != -1) 
      {
         for (HostConnection h : serverConnection.getHostConnections()) 
         {
            hostConnections.remove(h);
         }
         serverConnections.remove(serverConnection);
         savePreference();
      }
   }

   public synchronized HostConnection[] getHostConnections() 
   {
      // Both getters return array copies taken under the lock, so callers such as the heartbeat
      // can iterate them while the lists change.
      HostConnection[] array = new HostConnection[hostConnections.size()];
      return hostConnections.toArray(array);
   }

   public synchronized ServerConnection[] getConnections() 
   {
      ServerConnection[] array = new ServerConnection[serverConnections.size()];
      return serverConnections.toArray(array);
   }

   public synchronized void updateConnections(ServerConnection[] arr) 
   {
      // The array must be a reordering of the current list: same length and every element present.
      // A duplicate leaves a slot unmarked, so [A,A] against [A,B] gives flags [true,false] and
      // throws.
      if (arr.length != serverConnections.size()) 
      {
         throw new RuntimeException();
      }
      boolean[] flags = new boolean[arr.length];
      for (ServerConnection serverConnection : arr) 
      {
         int index = serverConnections.indexOf(serverConnection);
         if (index == -1) 
         {
            throw new RuntimeException();
         }
         flags[index] = true;
      }
      for (int i = 0; i < flags.length; i++) 
      {
         if (!flags[i]) 
         {
            throw new RuntimeException();
         }
      }
      serverConnections.clear();
      serverConnections.addAll(Arrays.asList(arr));
      // The flat host list is rebuilt in the new order before saving, so the saved order follows
      // the UI order.
      updateConnections();
      savePreference();
   }

   public synchronized void updateConnections() 
   {
      // Rebuilds the flat list from each server connection's hosts, in server order.
      hostConnections.clear();
      for (ServerConnection serverConnection : serverConnections) 
      {
         hostConnections.addAll(serverConnection.getHostConnections());
      }
   }

   /**
    * Get check boxes to select active servers
    * @return scroll pane holding the check boxes
    */
   public synchronized JScrollPane getServerCheckBoxes() 
   {
      JPanel panel = new JPanel();
      panel.setName("ServersChoice");
      panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      for (ServerConnection serverConnection : serverConnections) 
      {
         for (HostConnection hostConnection : serverConnection.getActiveHostConnections()) 
         {
            // Each active host of every server is connected before that server's check box is
            // added.
            adminMain.connectServer(hostConnection, false, false, hostConnection.isReadOnlyMode());
         }
         panel.add(new ServerConnectionCheckBox(adminMain, serverConnection));
      }
      JScrollPane scroll = new JScrollPane(panel);
      // With more than five servers, the preferred size is measured with the horizontal bar forced
      // on, so the height leaves room for it. That size is kept after switching back to as-needed.
      if (serverConnections.size() > 5) 
      {
         scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
         Dimension dim = scroll.getPreferredSize();
         scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         scroll.setPreferredSize(dim);
      }
      else 
      {
         scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      }
      return scroll;
   }

   /**
    * Get combo box to select an active server
    * @return combo box of the connected hosts
    */
   public synchronized JComboBox<HostConnection> getServerCombo() 
   {
      // Lists only the hosts connected at the time of the call.
      JComboBox<HostConnection> combo = new JComboBox<HostConnection>();
      combo.setName("ServerCombo");
      for (HostConnection hostConnection : hostConnections) 
      {
         if (hostConnection.isConnected()) 
         {
            combo.addItem(hostConnection);
         }
      }
      return combo;
   }

   // ServerConnectionListener
   public void stateChanged(ServerConnection serverConnection, Change change) 
   {
      // Every state change, including a selection change, is saved right after the listeners are
      // notified.
      for (ServerCollectionListener collectionListener : collectionListeners) 
      {
         collectionListener.stateChanged();
      }
      savePreference();
   }

   // Runnable
   public void run() 
   {
      while (true) 
      {
         try 
         {
            // An interrupt only cuts the wait short; the loop never ends.
            Thread.sleep(3480000); // 58 minutes
         }
         catch (InterruptedException e) 
         {
         }
         // The keepalive pass runs on the Swing event thread, so disconnects and the UI refresh
         // happen there.
         SwingUtilities.invokeLater(new Runnable() 
         {

            public void run() 
            {
               try 
               {
                  boolean somethingHasChanded = false;
                  HostConnection[] arr = getHostConnections();
                  for (HostConnection connection : arr) 
                  {
                     if (connection.isConnected()) 
                     {
                        try 
                        {
                           // A host whose connect message fails is disconnected, and the UI is
                           // refreshed once after all hosts are checked; any other exception is
                           // dropped.
                           connection.executeMessage(adminMain.getMessageFactory().createConnectMessage());
                        }
                        catch (Exception e) 
                        {
                           connection.disconnect();
                           somethingHasChanded = true;
                        }
                     }
                  }
                  if (somethingHasChanded) 
                  {
                     adminMain.refreshUI();
                  }
               }
               catch (Exception e) 
               {
               }
            }
         });
      }
   }
}
