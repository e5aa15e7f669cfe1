package com.lanvebex.licensing.adminui.impl;

/**
 * The <code>ServerCollectionListener</code> listens for state changes in the collection of license servers.
 * 
 */

public interface ServerCollectionListener {

	/**
	 * This method is called when there is a change in the collection of license servers.
	 * 
	 */
	
	void stateChanged();
}
