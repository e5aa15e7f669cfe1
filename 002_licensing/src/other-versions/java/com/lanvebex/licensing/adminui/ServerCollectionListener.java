package com.lanvebex.licensing.adminui;

/**
 * The Interface ServerCollectionListener allows to be notified of change in the collection of servers.
 */
public interface ServerCollectionListener
{
    /**
     * <code>stateChanged</code> is called when there is a change in the collection.
     */
    public void stateChanged();
}
