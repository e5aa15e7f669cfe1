package com.lanvebex.licensing.admin.interfaces;

import java.util.List;

/**
 * Asks the server to start or stop tracing a user; the answer carries the users traced.
 */
public interface IUserTracing extends IAdminMessage {

	void setUserTracing(String user, boolean tracing);

	List<String> getUsersTracing();
}
