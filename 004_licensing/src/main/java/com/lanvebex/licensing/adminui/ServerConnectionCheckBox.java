/*
 * A check box that mirrors one server connection: its label, selection and enabled state follow
 * the connection's text, selected flag and connected state. Clicking it copies the box's selection
 * back to the connection and refreshes the admin UI. It listens to the connection only while the
 * box is displayable: it subscribes when it becomes displayable and unsubscribes when it stops
 * being displayable.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.adminui.impl.ServerConnectionListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JCheckBox;

public final class ServerConnectionCheckBox extends JCheckBox implements ActionListener, HierarchyListener, ServerConnectionListener
{

   private ServerConnection serverConnection;
   private AdminMain adminMain;
   /**
    * Tracks whether this box is currently in the connection's listener list, so repeated hierarchy
    * events neither add it twice nor remove it when it is absent.
    */
   private boolean registered;

   public ServerConnectionCheckBox(final AdminMain adminMain, final ServerConnection serverConnection)
   {
      this.serverConnection = serverConnection;
      this.adminMain = adminMain;
      setName(serverConnection.getConnectionName());
      setText(serverConnection.getText(false));
      setSelected(serverConnection.isSelected());
      setEnabled(serverConnection.isConnected());
      addActionListener(this);
      addHierarchyListener(this);
   }

   public void actionPerformed(ActionEvent e)
   {
      serverConnection.setSelected(isSelected());
      adminMain.refreshUI();
   }

   // ServerConnectionListener
   @Override
   public void stateChanged(ServerConnection serverConnection, Change change)
   {
      setText(serverConnection.getText(false));
      setSelected(serverConnection.isSelected());
      setEnabled(serverConnection.isConnected());
   }

   @Override
   public void hierarchyChanged(HierarchyEvent e)
   {
      if (isDisplayable())
      {
         if (!registered)
         {
            serverConnection.addStateListener(this);
            registered = true;
            // A null change forces a resync, so any state changes missed while unsubscribed show
            // up as soon as the box is displayed again.
            stateChanged(serverConnection, null);
         }
      }
      else
      {
         if (registered)
         {
            serverConnection.removeStateListener(this);
            registered = false;
         }
      }
   }
}
