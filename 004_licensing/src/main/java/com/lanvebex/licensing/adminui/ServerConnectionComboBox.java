package com.lanvebex.licensing.adminui;

import javax.swing.JComboBox;

/**
 * A combo-box for listing the currently-connected server connections.
 */
public class ServerConnectionComboBox extends JComboBox<ServerConnection>
{

    /**
     * Constructor for the ServerConnectionComboBox.
     * 
     * @param adminMain
     *            A reference to the parent AdminMain.
     * @param connArray
     *            A list of all the current <code>ServerConnection</code>s.
     */
    public ServerConnectionComboBox(AdminMain adminMain,
            ServerConnection[] connArray)
    {
        // -------------------------------------------------
        // Adds all the fully "connected" servers to the
        // connection list.
        // -------------------------------------------------
        for (int i = 0; i < connArray.length; i++)
        {
            // Entries whose isConnected() is false are left out, so the box can be empty. A null
            // array or null element throws NullPointerException.
            if (connArray[i].isConnected())
                addItem(connArray[i]);
        }
    }
}
