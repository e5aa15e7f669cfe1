package com.lanvebex.licensing.authorization;

/**
 * An authorization list entry as a row of a rule table: every {@link AuthorizationListItem} is one.
 */
public interface AuthorizationListItemRow {

	/** @return the user, host, IP range or group of the entry */
	FilterItemAdminView getToken();
}
