package com.lanvebex.licensing.authorization;

import java.io.Serializable;

/**
 * One entry of an authorization list: a user, host, IP range or group, with the number of
 * licenses for advanced and composite rules (-1 when the rule takes none) and, in composite lists,
 * the entry's own rule (null otherwise).
 */
public class AuthorizationListItem implements Serializable, AuthorizationListItemRow {

	private static final long serialVersionUID = 1L;

	private final FilterItemAdminView token;
	private final int number;
	private final RuleType ruleType;

	public AuthorizationListItem(FilterItemAdminView token) {
		this(token, -1, null);
	}

	public AuthorizationListItem(FilterItemAdminView token, int number) {
		this(token, number, null);
	}

	public AuthorizationListItem(FilterItemAdminView token, long quantity) {
		this(token, (int) quantity, null);
	}

	public AuthorizationListItem(FilterItemAdminView token, int number, RuleType ruleType) {
		this.token = token;
		this.number = number;
		this.ruleType = ruleType;
	}

	@Override
	public FilterItemAdminView getToken() {
		return token;
	}

	public int getNumber() {
		return number;
	}

	public RuleType getRuleType() {
		return ruleType;
	}
}
