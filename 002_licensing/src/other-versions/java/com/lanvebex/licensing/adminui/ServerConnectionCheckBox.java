/*
 * Shows one server as a check box and keeps the two in step both ways. A user click copies the
 * box's selection into the ServerConnection and asks AdminMain to refresh. State changes of the
 * server update the box's text, selection and enabled state. The box listens to the server only
 * while it is displayable.
 */
package com.lanvebex.licensing.adminui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JCheckBox;

/**
 * The ServerConnectionCheckBox is a check box control which represents and control a server on the user screen.
 */
@SuppressWarnings("serial")
public final class ServerConnectionCheckBox extends JCheckBox implements ActionListener, HierarchyListener, ServerConnectionListener 
{
    private ServerConnection serverConnection;
    private AdminMain adminMain;
    /**
     * True while this box is registered as a listener on the server, so hierarchy events never add
     * it twice or remove it when it is absent.
     */
    private boolean registered;

    /**
     * Creates a server connection check box for the specified server.
     * 
     * @param adminMain the main class of this application
     * @param serverConnection the server connection
     */
    public ServerConnectionCheckBox(AdminMain adminMain, ServerConnection serverConnection) 
    {
        super();
        this.serverConnection = serverConnection;
        this.adminMain = adminMain;
        this.setName(serverConnection.getConnectionName());
        this.setText(serverConnection.getText());
        this.setSelected(serverConnection.isSelected());
        this.setEnabled(serverConnection.isConnected());
        this.addActionListener(this);
        this.addHierarchyListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Swing fires action events only for user clicks, so the setSelected calls in stateChanged
        // do not loop back here.
        this.serverConnection.setSelected(this.isSelected());
        this.adminMain.refreshUI();
    }

    @Override
    public void stateChanged(ServerConnection serverConnection)
    {
        this.setText(serverConnection.getText());
        this.setSelected(serverConnection.isSelected());
        this.setEnabled(serverConnection.isConnected());
    }
    
    @Override
    public void hierarchyChanged(HierarchyEvent e)
    {
        // Once the box becomes displayable it registers and resyncs at once, because changes made
        // while it was not listening were missed. When it stops being displayable it unregisters.
        if (this.isDisplayable())
        {
            if (!this.registered)
            {
                this.serverConnection.addStateListener(this);
                this.registered = true;
                this.stateChanged(this.serverConnection);
            }
        }
        else if (this.registered)
        {
            this.serverConnection.removeStateListener(this);
            this.registered = false;
        }
    }
}
