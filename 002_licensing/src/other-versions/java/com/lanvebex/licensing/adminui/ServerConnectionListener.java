package com.lanvebex.licensing.adminui;

/**
 * The Interface ServerConnectionListener allows to be notified of server connection changes.
 */
public interface ServerConnectionListener
{
    /**
     * The <code>stateChanged</code> method is called when there is a change in the server connection.
     * 
     * @param serverConnection the server connection that was changed
     */
    public void stateChanged(ServerConnection serverConnection);
}
