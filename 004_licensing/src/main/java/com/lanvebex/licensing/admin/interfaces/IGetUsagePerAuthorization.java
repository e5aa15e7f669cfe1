package com.lanvebex.licensing.admin.interfaces;

import com.lanvebex.licensing.data.UID;

import java.util.Map;

/**
 * Asks the server for the usage of an authorization list; the answer carries the count in use per
 * item id.
 */
public interface IGetUsagePerAuthorization extends IAdminMessage {

	void setListUID(UID listId);

	Map<UID, Integer> getUsage();
}
