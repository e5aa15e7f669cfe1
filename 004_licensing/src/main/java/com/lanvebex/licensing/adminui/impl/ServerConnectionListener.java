package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.adminui.ServerConnection;

/**
 * The <code>ServerConnectionListener</code> listens for state changes in a license server this application can connect to.
 * 
 */

public interface ServerConnectionListener {

	/**
	 * DSLSCONFIG fires when a connect response changes the computer name, id or cloud flag. PROXY
	 * fires only on a real user-name change.
	 */
	public enum Change {
		SELECTION, DSLSCONFIG, PROXY, CONNECTIONPARAMETERS, COMMENT
	}
	
	/**
	 * This method is called when there is a change in the state of a license server.
	 * 
	 * @param serverConnection The ServerConnection whose state changed.
	 * @param change The kind of change.
	 */
	
	void stateChanged(ServerConnection serverConnection, Change change);
}
