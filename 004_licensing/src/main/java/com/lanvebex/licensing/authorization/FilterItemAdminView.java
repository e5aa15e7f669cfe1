package com.lanvebex.licensing.authorization;

/**
 * An authorization object an authorization list can name: a user, a host, an IP range or a group
 * of one of those.
 */
public abstract class FilterItemAdminView extends TokenAdminView {

	private static final long serialVersionUID = 1L;
}
